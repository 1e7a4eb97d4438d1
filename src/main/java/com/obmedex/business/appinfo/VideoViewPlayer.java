/*
 * Adapts Android's stock VideoView to the VideoPlayer interface. attachTo creates the view once
 * and places it behind the container's existing children, and the playback calls reach it only
 * while it exists. Orientation is fixed to portrait, and the refresh and transform hooks do
 * nothing, so this player gets no layout or matrix handling. release stops playback and detaches
 * the view, so a new one can be attached later.
 */
package com.obmedex.business.appinfo;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class VideoViewPlayer implements com.component.video.VideoPlayer {
    /**
     * Null before attachTo and after release; any call made then is ignored and the getters return
     * 0.
     */
    private VideoView videoView;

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
        }
    }

    @Override
    public void resume() {
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    public void start() {
        if (videoView != null) {
            videoView.start();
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
        return videoView == null ? 0 : videoView.getDuration();
    }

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
     * @param path 视频源文件
     */
    @Override
    public void setVideoPath(String path) {
        // Unlike the texture player, no fixed size is set, so the view keeps its MATCH_PARENT
        // layout.
        if (videoView != null) {
            videoView.setVideoPath(path);
        }
    }

    @Override
    public void attachTo(RelativeLayout container) {
        if (videoView == null) {
            videoView = new VideoView(container.getContext());
            // Transparent background; inserted at index 0 so it fills the container beneath any
            // controls already added.
            videoView.setBackgroundColor(Color.TRANSPARENT);
            container.addView(videoView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public boolean isLandscape() {
        // Fixed at false whatever the video's dimensions, so isPortrait is always true for this
        // player.
        return false;
    }

    @Override
    public boolean isPortrait() {
        return true;
    }

    @Override
    public void invalidateView() {

    }

    @Override
    public void applyTransform() {

    }

    @Override
    public void release() {
        // Playback is stopped and the view is removed from its container. A later attachTo adds a new
        // view.
        if (videoView != null) {
            videoView.stopPlayback();
            if (videoView.getParent() instanceof ViewGroup) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
        }
        videoView = null;
    }
}
