/*
 * Checks how the download button of an app row draws each status: its text, the colour of its
 * GradientDrawable background and that background's bounds. setUp inflates an AppItemView, takes
 * its button, and measures and lays it out at 200 x 60 px, because the drawn shape depends on the
 * laid-out size. The first test sets statuses without animation. The second advances the main
 * looper's clock through the morph animations.
 */
package com.norretro.circular.progress.button;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;

import com.game.store.modulation.view.AppItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The download button of a card's app row, inflated with its attributes, 200 x 60 px. */
@RunWith(RobolectricTestRunner.class)
public class CircularProgressButtonTest {

    private Context context;
    private CircularProgressButton button;
    private GradientDrawable background;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppItemView row = new AppItemView(context);
        button = (CircularProgressButton) row.findViewById(com.game.store.R.id.card_item_button);
        button.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 200, 60);
        // getCurrent picks the drawable the background shows in the button's present state; later
        // asserts read colour and bounds from this object.
        background = (GradientDrawable) button.getBackground().getCurrent();
    }

    private int color(int res) {
        return context.getResources().getColor(res);
    }

    private void assertState(String text, int colorRes) {
        assertEquals(text, button.getText().toString());
        // Compares the default colour of the background's colour state list with the resolved
        // colour resource.
        assertEquals(color(colorRes), background.getColor().getDefaultColor());
    }

    @Test
    public void eachStatusDrawsItsTextAndColour() {
        // laid out: the reset status is drawn as idle
        assertState("Download", com.game.store.R.color.cpb_blue);
        // Each row is {status, text resource, colour resource}; the last row is STATUS_RESET,
        // which brings the button back to the blue Download look it started with.
        int[][] states = {
                {CircularProgressButton.STATUS_WAITING, com.game.store.R.string.btn_text_pending, com.game.store.R.color.cpb_grey},
                {CircularProgressButton.STATUS_PAUSE, com.game.store.R.string.btn_text_continue, com.game.store.R.color.cpb_grey},
                {CircularProgressButton.STATUS_COMPLETE, com.game.store.R.string.btn_text_complete, com.game.store.R.color.cpb_green},
                {CircularProgressButton.STATUS_INSTALLING, com.game.store.R.string.btn_text_installing, com.game.store.R.color.cpb_grey},
                {CircularProgressButton.STATUS_INSTALLED, com.game.store.R.string.btn_text_installed, com.game.store.R.color.cpb_green_dark},
                {CircularProgressButton.STATUS_OPEN, com.game.store.R.string.btn_text_open, com.game.store.R.color.cpb_green_dark},
                {CircularProgressButton.STATUS_ERROR, com.game.store.R.string.btn_text_error, com.game.store.R.color.cpb_red},
                {CircularProgressButton.STATUS_RESET, com.game.store.R.string.btn_text_download, com.game.store.R.color.cpb_blue},
        };
        for (int[] state : states) {
            button.setProgressNoAnimation(state[0], 0);
            assertState(context.getString(state[1]), state[2]);
        }
        // progress: a white circle of the button's height, centred, with no text
        button.setProgressNoAnimation(40, CircularProgressButton.STATUS_LOADING);
        assertState("", com.game.store.R.color.cpb_white);
        // The circle's side is the 60 px height, centred in the 200 px width: left = (200 - 60) /
        // 2 = 70, right = 70 + 60 = 130.
        assertEquals(new Rect(70, 0, 130, 60), background.getBounds());
    }

    @Test
    public void morphsToProgressThenReplaysAStatusThatCameDuringTheMorph() {
        // setProgress, unlike setProgressNoAnimation, starts a morph from the full button to the
        // progress circle.
        button.setProgress(10, CircularProgressButton.STATUS_LOADING);
        // the 200 ms morph is running: a new status is only stored
        button.setProgress(CircularProgressButton.STATUS_COMPLETE, 0);
        // The text is already empty and the stored COMPLETE status is not drawn yet.
        assertEquals("", button.getText().toString());
        // 250 ms covers the 200 ms morph, after which the stored status starts its own morph; the
        // second 250 ms lets that morph end too.
        shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
        // the progress morph ended, the stored status was replayed as a second morph
        shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
        // The complete status shows Install in green here, and the background is back to the full
        // 200 x 60 button.
        assertState("Install", com.game.store.R.color.cpb_green);
        assertEquals(new Rect(0, 0, 200, 60), background.getBounds());
    }
}
