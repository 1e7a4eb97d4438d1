/*
 * Returns a new FixedTextureVideoPlayer on every call; VideoViewPlayer is not chosen here.
 */
package com.obmedex.business.appinfo;

public class VideoPlayerFactory {
    public static com.component.video.VideoPlayer create() {
        return new FixedTextureVideoPlayer();
    }
}
