/*
 * Adapts a FixedTextureVideoView to the VideoPlayer interface. attachTo builds the view once
 * inside a RelativeLayout container, and every other call forwards to that view only while it
 * exists. Without a view, the getters report 0, and orientation reports landscape. Callers must
 * attach before setting listeners, a path or starting playback, because calls made earlier are
 * silently dropped. release stops playback, detaches the view and nulls the field, so the next
 * attachTo builds a fresh view.
 */
package com.obmedex.business.appinfo;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qihoo.utils.DensityUtils;

/**
 * 对FixedTextureVideoView的封装，每次操作时都对videoView控件做了非空的处理来防止NPE的出现
 **/
public class FixedTextureVideoPlayer implements com.component.video.VideoPlayer {
    private static final String TAG = "AppinfoFixedVideo";
    /**
     * Set by pause, cleared by start, resume and release; stop leaves it unchanged.
     */
    private boolean paused;
    /**
     * Null until attachTo and again after release; every forwarding method checks it, so calls
     * outside that window have no effect.
     */
    private FixedTextureVideoView videoView;

    public FixedTextureVideoPlayer() {
    }

    /**
     * A listener passed before attachTo is not stored anywhere, so it is lost; attach first.
     */
    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        if (videoView != null) {
            videoView.setOnCompletionListener(onCompletionListener);
        }
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        if (videoView != null) {
            videoView.setOnPreparedListener(onPreparedListener);
        }
    }

    @Override
    public void pause() {
        if (videoView != null) {
            videoView.pause();
            paused = true;
        }
    }

    @Override
    public void resume() {
        if (videoView != null) {
            videoView.resumePlayback();
            paused = false;
        }
    }

    @Override
    public void start() {
        if (videoView != null) {
            videoView.start();
            paused = false;
        }
    }

    @Override
    public void stop() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public int getDuration() {
        // Returns 0 when no view is attached, the same as getCurrentPosition.
        return videoView == null ? 0 : videoView.getDuration();
    }

    /**
     * 获得当前播放的进度
     */
    @Override
    public int getCurrentPosition() {
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }

    @Override
    public void seekTo(int position) {
        if (videoView != null) {
            videoView.seekTo(position);
        }
    }

    /**
     * 设置VideoView需要播放的文件（本地，URL）
     *
     * @param videoUrl 视频源文件
     */
    @Override
    public void setVideoPath(String videoUrl) {
        if (videoView != null) {
            // The video surface is fixed at the full screen width in pixels and at 180 dp
            // converted to pixels, set before the source; on a 1080 px wide screen the requested
            // width is 1080.
            videoView.setFixedSize(videoView.getResources().getDisplayMetrics().widthPixels, DensityUtils.dip2px(180.0F));
            // Requests a redraw so the new fixed size takes effect.
            videoView.invalidate();
            videoView.setVideoPath(videoUrl);
        }
    }

    @Override
    public void attachTo(RelativeLayout container) {
        // While a view exists, further calls do nothing, even with a different container.
        if (videoView == null) {
            videoView = new FixedTextureVideoView(container.getContext());
            // addView without an index appends the view, so it fills the container with
            // MATCH_PARENT and draws above the children already there.
            container.addView(videoView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The view's own listener is captured and wrapped; each of the four callbacks forwards
            // to it unchanged, so the view's surface handling keeps working.
            final TextureView.SurfaceTextureListener originalListener = videoView.getSurfaceTextureListener();
            videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    originalListener.onSurfaceTextureSizeChanged(surface, width, height);
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    originalListener.onSurfaceTextureUpdated(surface);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Passes back the original listener's answer, which tells TextureView whether
                    // it should release the SurfaceTexture itself.
                    return originalListener.onSurfaceTextureDestroyed(surface);
                }

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    originalListener.onSurfaceTextureAvailable(surface, width, height);
                }
            });
        }
    }

    @Override
    public boolean isLandscape() {
        // With no view this is true. Otherwise it is true only when width exceeds height, so a
        // 720x720 video, or a 0x0 size before the video is prepared, counts as portrait.
        return videoView == null || videoView.getVideoWidth() > videoView.getVideoHeight();
    }

    @Override
    public boolean isPortrait() {
        return !isLandscape();
    }

    @Override
    public void invalidateView() {
        if (videoView != null) {
            videoView.refreshLayout();
        }
    }

    @Override
    public void applyTransform() {
        if (videoView != null) {
            try {
                // The view's own View-level matrix is copied into a new Matrix and applied as the
                // content transform. postInvalidate may be called from any thread, and any
                // exception is printed and swallowed.
                Matrix matrix=new Matrix();
                matrix.set(videoView.getMatrix());
                videoView.setTransform(matrix);
                videoView.postInvalidate();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops playback, frees the player and removes the view from its container; the next attachTo
     * creates a new view.
     */
    @Override
    public void release() {
        // paused is reset and the field is nulled even when no view was attached.
        paused = false;
        if (videoView != null) {
            videoView.stopPlayback();
            // The view is removed only when its parent is a ViewGroup; a detached view is simply
            // dropped.
            if (videoView.getParent() instanceof ViewGroup) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
        }
        videoView = null;
    }
}
