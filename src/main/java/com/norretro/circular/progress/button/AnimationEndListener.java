package com.norretro.circular.progress.button;

/** Told when a ButtonMorphAnimator finishes (not when it is cancelled). */
interface AnimationEndListener {
    void onAnimationEnd();
}
