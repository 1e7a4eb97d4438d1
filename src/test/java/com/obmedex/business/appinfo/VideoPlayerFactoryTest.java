/*
 * Exercises both VideoPlayer implementations against Robolectric's media shadows. The factory's
 * player plays a file that ShadowMediaPlayer is told is 10 s long. The test then advances the main
 * looper's clock to check that the position follows play, pause, seek and resume, and that the
 * attached view is measured at 180 dp high. The VideoViewPlayer test checks that each call reaches
 * the VideoView the player adds to the container, through ShadowVideoView's recorded path, state
 * and duration.
 */
package com.obmedex.business.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.component.video.VideoPlayer;
import com.qihoo.utils.DensityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerFactoryTest {

    /**
     * Writes a few bytes to clip.mp4 in the app's files directory so that a real path exists; the
     * shadow player's timing comes from the MediaInfo registered for that path.
     */
    private static String localVideo(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        return file.getAbsolutePath();
    }

    private static void idle(long ms) {
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void factoryPlayerPlaysLocalFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = localVideo(context);
        // Registers a 10000 ms duration and a 0 ms preparation delay for this path's data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        RelativeLayout container = new RelativeLayout(context);
        VideoPlayer player = VideoPlayerFactory.create();
        player.attachTo(container);
        // A one-element array, so the listener lambda can set the flag.
        boolean[] prepared = {false};
        player.setOnPreparedListener(mp -> prepared[0] = true);

        player.setVideoPath(path);
        player.start();
        // Idling the main looper delivers the prepare callback, after which the duration is known.
        shadowMainLooper().idle();
        assertTrue(prepared[0]);
        assertEquals(10000, player.getDuration());
        // The position moves with the looper's clock: 1000 ms of idle gives 1000.
        idle(1000);
        assertEquals(1000, player.getCurrentPosition());

        player.pause();
        idle(500);
        // While paused, another 500 ms leaves the position at 1000.
        assertEquals(1000, player.getCurrentPosition());
        player.seekTo(4000);
        shadowMainLooper().idle();
        assertEquals(4000, player.getCurrentPosition());
        player.resume();
        idle(1000);
        // 4000 from the seek plus 1000 ms after resume gives 5000.
        assertEquals(5000, player.getCurrentPosition());

        View view = container.getChildAt(0);
        // The box offered is 2000 x 2000 exactly, yet the height must come out at 180 dp, so it
        // comes from the view's own settings and not from the space offered.
        container.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        assertEquals(DensityUtils.dip2px(180f), view.getMeasuredHeight());
    }

    @Test
    public void videoViewPlayerDrivesVideoView() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = localVideo(context);
        RelativeLayout container = new RelativeLayout(context);
        VideoPlayer player = new VideoViewPlayer();
        player.attachTo(container);
        // The VideoView is the container's first child after attachTo, and its shadow records what
        // the player asked of it.
        ShadowVideoView video = shadowOf((VideoView) container.getChildAt(0));
        // The duration is set only on the shadow, so getDuration reading 10000 shows the player
        // asks the VideoView.
        video.setDuration(10000);

        player.setVideoPath(path);
        player.start();
        assertEquals(path, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(10000, player.getDuration());
        player.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        player.seekTo(3000);
        assertEquals(3000, player.getCurrentPosition());
        player.resume();
        assertEquals(ShadowVideoView.RESUME, video.getCurrentVideoState());
    }
}
