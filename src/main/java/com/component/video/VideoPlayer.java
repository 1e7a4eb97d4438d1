package com.component.video;

import android.media.MediaPlayer;
import android.widget.RelativeLayout;

/**
 * A video player shown inside a caller's layout: attach it, give it a path, then drive playback.
 */
public interface VideoPlayer {

    void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener);

    void pause();

    void resume();

    void start();

    void stop();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int position);

    void setVideoPath(String path);

    void attachTo(RelativeLayout container);

    boolean isLandscape();

    boolean isPortrait();

    void invalidateView();

    void applyTransform();

    void release();
}
