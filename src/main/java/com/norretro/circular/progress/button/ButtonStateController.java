package com.norretro.circular.progress.button;

/**
 * Remembers the last progress the button acted on; after a morph, replays a progress that arrived
 * while the morph was running.
 */
class ButtonStateController {
    private int progress;

    ButtonStateController(CircularProgressButton button) {
        progress = button.getProgress();
    }

    void onProgressChanged(CircularProgressButton button) {
        progress = button.getProgress();
    }

    void onStateChanged(CircularProgressButton button) {
        if (button.getProgress() != progress) {
            button.setProgress(button.getProgress(), button.getRunningProgressStatus());
        }
    }
}
