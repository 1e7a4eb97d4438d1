/*
 * Lets callers start, pause, seek and stop a video whether or not its player has finished
 * preparing. setVideoPath discards any previous player and prepares a new one asynchronously.
 * Requests made before preparing are recorded in playWhenPrepared and seekWhenPrepared and applied
 * in the prepared callback. The surface callbacks attach the view's Surface when it appears and
 * detach it when it is destroyed, so the surface and the player may come into being in either
 * order. stopPlayback releases the player, and resumePlayback reopens the stored path.
 */
package com.obmedex.business.appinfo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.qihoo.utils.LogUtils;

/**
 * A TextureView that plays one video through its own MediaPlayer. The player is opened as soon as
 * a path is set and draws into the view's surface once that surface exists. setFixedSize gives the
 * view its size.
 */
public class FixedTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "FixedTextureVideoView";

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String videoPath;
    /**
     * True only between the prepared callback and releasePlayer; start, seekTo, getDuration and
     * getCurrentPosition call the player directly only while it is set, otherwise they record the
     * request or return 0.
     */
    private boolean prepared;
    /**
     * The wish to play: start and resumePlayback set it, and pause, stopPlayback and completion
     * clear it; onPrepared starts playback only if it is still set.
     */
    private boolean playWhenPrepared;
    /**
     * 0 means no pending seek, so onPrepared skips seeking when it holds 0.
     */
    private int seekWhenPrepared;
    private int fixedWidth;
    private int fixedHeight;
    private int videoWidth;
    private int videoHeight;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public FixedTextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setFixedSize(int width, int height) {
        fixedWidth = width;
        fixedHeight = height;
        requestLayout();
    }

    public void setVideoPath(String path) {
        videoPath = path;
        // Reset so that a seek pending for the previous video is not applied to the new one.
        seekWhenPrepared = 0;
        openVideo();
    }

    private void openVideo() {
        // Releasing first keeps at most one player alive and clears prepared before the new one
        // exists.
        releasePlayer();
        if (videoPath == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(videoPath);
        } catch (Exception e) {
            LogUtils.e(TAG, "cannot open " + videoPath, e);
            // mediaPlayer is already null here, so later start or seekTo calls only record their
            // request.
            player.release();
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                // Seeking before the listener runs and before start makes playback begin at the
                // requested position.
                if (seekWhenPrepared != 0) {
                    mp.seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                if (playWhenPrepared) {
                    mp.start();
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Cleared so that reopening the video after completion does not start playing by
                // itself.
                playWhenPrepared = false;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        // If the surface does not exist yet, onSurfaceTextureAvailable attaches it later.
        if (surface != null) {
            player.setSurface(surface);
        }
        mediaPlayer = player;
        // Returns at once; the prepared listener above runs when preparation finishes.
        player.prepareAsync();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    public void start() {
        playWhenPrepared = true;
        if (prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        playWhenPrepared = false;
        // Pause is only sent to a player that is prepared and actually playing.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Continues after pause; after stopPlayback the video is opened again and plays once prepared.
     */
    public void resumePlayback() {
        // mediaPlayer is null after stopPlayback or a failed open. Reopening with the play flag
        // set plays once prepared, and a seekTo made while stopped is kept and applied then.
        if (mediaPlayer == null) {
            playWhenPrepared = true;
            openVideo();
        } else {
            start();
        }
    }

    public void stopPlayback() {
        playWhenPrepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        releasePlayer();
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        } else {
            seekWhenPrepared = position;
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void refreshLayout() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both fixed sizes must be positive; setFixedSize(640, 0), for example, falls back to
        // normal measuring.
        if (fixedWidth > 0 && fixedHeight > 0) {
            setMeasuredDimension(fixedWidth, fixedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            // Detach before releasing the Surface so the player does not draw into a released one.
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // True tells TextureView that it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
