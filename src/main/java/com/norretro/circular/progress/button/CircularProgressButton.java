/*
 * Renders a status-driven button whose look is chosen by setProgress(int, int), which takes either
 * a progress value from 0 to 99 or one of the STATUS_* codes. Given the current State, setProgress
 * picks a target color and text and hands them to one of three routines: animateToState grows a
 * height-wide circle back into the full button, animateToStateWithProgress crossfades colors at
 * full width, and applyState sets the result at once. animateProgress shrinks the button into a
 * circle, and onDraw then draws a spinner or a ring on it while mState is PROGRESS and no
 * animation runs. mState, mAnimating, progress and the one-shot skipAnimation flag are shared by
 * all of these paths, and layout, draw and state-restore callbacks replay the stored progress when
 * it could not be applied earlier.
 */
package com.norretro.circular.progress.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;

import com.norretro.R;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.hideapi.ReflectUtils;

/**
 * Button that morphs between text states and a circular progress indicator.
 */
public class CircularProgressButton extends Button {

    /**
     * Negative codes and 100 to 106 are routed to named states by setProgress. STATUS_INSTALLED
     * through STATUS_INSTALLING are tested before the generic i >= 100 branch, so 100 and any
     * value of 107 or more end in COMPLETE. Values 0 to 3 (STATUS_NONE through STATUS_UNUSED_3)
     * fall in the 0..99 range that setProgress treats as plain progress.
     */
    public static final int STATUS_PROGRESS_IDLE = -5;
    public static final int STATUS_WAIT_WIFI = -4;
    public static final int STATUS_WAITING = -3;
    public static final int STATUS_ERROR = -2;
    public static final int STATUS_RESET = -1;
    public static final int STATUS_COMPLETE = 100;
    public static final int STATUS_INSTALLING = 101;
    public static final int STATUS_OPEN = 102;
    public static final int STATUS_PROCESS = 103;
    public static final int STATUS_PAUSE = 104;
    public static final int STATUS_MERGE = 105;
    public static final int STATUS_INSTALLED = 106;
    public static final int STATUS_NONE = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_UNUSED_2 = 2;
    public static final int STATUS_UNUSED_3 = 3;

    private static final String LOG_TAG = "CircularProgressButton";

    /**
     * End callback for the morph that animateProgress starts from the full button to the circle.
     * Only when this runs does mState become PROGRESS, so onDraw begins drawing the indicator
     * after the shape has finished shrinking.
     */
    private AnimationEndListener animationEndListener = new AnimationEndListener() {
        @Override
        public void onAnimationEnd() {
            // In hollow mode the circle's outline takes the indicator background color at the
            // thinner progress stroke width.
            if (hollow)
                mButtonBackground.setStroke(indicatorBackgroundColor, mStrokeWidth);

            // Clearing the flag here lets later setProgress calls through again and allows onDraw
            // to draw the indicator.
            mAnimating = false;
            mState = State.PROGRESS;
            mProgressController.onStateChanged(CircularProgressButton.this);
        }
    };

    /**
     * Stroke width for the spinner, the ring and the circle outline; it is read from a dimension
     * resource in initView before the attributes are read.
     */
    private int mStrokeWidth;
    /**
     * Outline width of the full-size button shape in hollow mode. createTransitionAnimator
     * switches between this and mStrokeWidth according to whether the shape shrinks or grows.
     */
    private int buttonStrokeWidth;
    /**
     * Corner radius of the full-width shape. The circle shape uses getHeight() as its radius
     * instead.
     */
    private float mCornerRadius;
    /**
     * Inset in pixels between the circle's edge and the spinner or ring bounds.
     */
    private int mPaddingProgress;
    /**
     * Per-state fill colors. In hollow mode they serve as outline and text colors, and the fill is
     * set to 0, which is transparent in ARGB.
     */
    private int idleColor;
    private int completeColor;
    private int errorColor;
    private int openColor;
    private int waitColor;
    private int installingColor;
    private int progressColor;
    private int indicatorColor;
    private int indicatorBackgroundColor;
    private int processColor;
    private int pauseColor;
    private int waitWifiColor;
    private int mergeColor;
    /**
     * Set as the view background. Its single wildcard entry wraps the same GradientDrawable that
     * mButtonBackground and the animators mutate.
     */
    private StateListDrawable mStateBackground;

    /**
     * Per-state label texts. Each one is null when its attribute is missing.
     */
    private String idleText;
    private String completeText;
    private String errorText;
    private String openText;
    private String waitText;
    private String installingText;
    private String processText;
    private String pauseText;
    private String waitWifiText;
    /**
     * Text shown while in PROGRESS and for STATUS_PROGRESS_IDLE. It is the empty string when
     * progressEnable is true, and otherwise comes from an attribute.
     */
    private String progressText;
    private String mergeText;
    private String installedText;
    /**
     * Chooses a spinner (true) or a sweep ring (false) in onDraw. It is kept across instance-state
     * saves.
     */
    private boolean indeterminate;
    /**
     * Outline-only drawing: the fill stays transparent, and the stroke and text color carry the
     * state color.
     */
    private boolean hollow;

    /**
     * Fixed at 100 by initView. drawRing turns progress into degrees as 360 / maxProgress *
     * progress.
     */
    private int maxProgress;
    /**
     * Last value passed to setProgress, which may be a progress value or a status code. It starts
     * at STATUS_RESET and is stored even when setProgress returns early, so onDraw and onLayout
     * can replay it.
     */
    private int progress;
    /**
     * Passed unchanged to ProgressRingDrawable.setStatus on each ring draw.
     */
    private int progressStatus;
    /**
     * Set to true when an animator is created. It is cleared by the end listeners, by applyState
     * and by showProgressShape. While it is true, setProgress only records its arguments, and
     * onDraw skips the indicator.
     */
    private boolean mAnimating;

    /**
     * Current visual state. setProgress reads it to decide which color a transition starts from
     * and whether the shape must grow back from the circle.
     */
    private State mState;

    /**
     * Notified on every setProgress call that passes the early-return guard, and again when a
     * morph animation ends.
     */
    private ButtonStateController mProgressController;

    /**
     * Set by showProgressShape when the background had empty bounds, so that the next onDraw
     * reapplies a 0..99 progress without animation, one time.
     */
    private boolean pendingDraw;

    private boolean skipAnimation;
    /**
     * The first onDraw replays a 0..99 progress, because setProgress returns early while
     * getWidth() is still 0.
     */
    private boolean firstDraw;

    /**
     * Read from the cpb_progress_enable attribute, default true. It also decides whether
     * progressText is empty.
     */
    private boolean progressEnable;

    public boolean getProgressEnable() {
        return progressEnable;
    }

    /**
     * Each constructor ends in initView, so stroke sizes, attributes, the initial state and the
     * background are set up the same way for all three.
     */
    public CircularProgressButton(Context context) {
        super(context);
        initView(context, null);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CircularProgressButton(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Owns the GradientDrawable used as the background. Animators, applyState and
     * showProgressShape change its color, bounds, radius and stroke in place.
     */
    private ButtonBackgroundDrawable mButtonBackground;

    /**
     * Created lazily on the first spinner draw and never rebuilt, so its bounds reflect the view
     * size at that moment.
     */
    private SpinnerDrawable mSpinnerDrawable;

    /**
     * Ring drawn when indeterminate is false. It is created lazily with the size at first use.
     */
    private ProgressRingDrawable mIndeterminateDrawable;

    /**
     * Transition animator started by animateToState or animateToStateWithProgress, cancelled
     * before the next one starts. animateProgress keeps its animator local, so that one is not
     * reached through this field.
     */
    private ButtonMorphAnimator mMorphAnimator;

    /**
     * Order matters here: mStrokeWidth and the attributes must be known before initBackground,
     * because createBackground uses mCornerRadius and buttonStrokeWidth.
     */
    private void initView(Context context, AttributeSet attrs) {
        firstDraw = true;
        mStrokeWidth = (int) getContext().getResources().getDimension(R.dimen.cpb_stroke_width);
        readAttributes(context, attrs);
        maxProgress = 100;
        mState = State.INIT;
        // Starting at STATUS_RESET with mState INIT means the first changed layout calls
        // setProgressNoAnimation(-1). The INIT branch then calls
        // animateIdleWithProgress(idleColor), which sees skipAnimation and applies the idle color
        // and text directly.
        progress = STATUS_RESET;
        progressStatus = 0;

        // The controller is given this view, so it must be created after the fields it may read
        // are set.
        mProgressController = new ButtonStateController(this);

        initBackground();

        // Padding is reset to zero here. setIcon and clearIcon later change only the left padding.
        setBackgroundCompat(mStateBackground);
        setPadding(0, 0, 0, 0);
    }

    /**
     * The background drawable is created only once, but each call builds a new StateListDrawable
     * around the same GradientDrawable.
     */
    private void initBackground() {
        if (mButtonBackground == null) {
            mButtonBackground = createBackground(0);
        }
        mStateBackground = new StateListDrawable();
        // WILD_CARD matches every view state, so pressed or focused states show the same drawable
        // that the animations change.
        mStateBackground.addState(StateSet.WILD_CARD,
                mButtonBackground.getGradientDrawable());
    }

    /**
     * mutate() gives this button its own drawable state, so the color and radius changes here and
     * later do not alter other drawables loaded from cpb_background. initBackground passes 0,
     * which starts the button transparent.
     */
    private ButtonBackgroundDrawable createBackground(int color) {
        GradientDrawable gradientDrawable = (GradientDrawable) getResources()
                .getDrawable(R.drawable.cpb_background).mutate();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(mCornerRadius);
        ButtonBackgroundDrawable
                backgroundDrawable = new ButtonBackgroundDrawable(
                gradientDrawable);
        backgroundDrawable.setFillColor(color);
        backgroundDrawable.setStrokeWidth(buttonStrokeWidth);
        return backgroundDrawable;
    }

    /**
     * Reads texts, sizes, colors and flags from the layout attributes. If obtainAttributes returns
     * null, nothing is read, and the fields keep Java defaults: null texts, zero colors and sizes,
     * and false flags, including progressEnable.
     */
    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray attributes = obtainAttributes(context, attributeSet, R.styleable.CircularProgressButton);
        if (attributes == null) {
            return;
        }
        try {
            idleText = attributes.getString(R.styleable.CircularProgressButton_cpb_textIdle);
            completeText = attributes.getString(R.styleable.CircularProgressButton_cpb_textComplete);
            errorText = attributes.getString(R.styleable.CircularProgressButton_cpb_textError);
            openText = attributes.getString(R.styleable.CircularProgressButton_cpb_textOpen);
            waitText = attributes.getString(R.styleable.CircularProgressButton_cpb_textWait);
            installingText = attributes.getString(R.styleable.CircularProgressButton_cpb_textInstalling);
            processText = attributes.getString(R.styleable.CircularProgressButton_cpb_textProcess);
            pauseText = attributes.getString(R.styleable.CircularProgressButton_cpb_textPause);

            waitWifiText = attributes.getString(R.styleable.CircularProgressButton_cpb_textWaitWifi);
            mergeText = attributes.getString(R.styleable.CircularProgressButton_cpb_textMerge);
            installedText = attributes.getString(R.styleable.CircularProgressButton_cpb_textInstalled);

            mCornerRadius = attributes.getDimension(R.styleable.CircularProgressButton_cpb_cornerRadius, 0f);
            mPaddingProgress = attributes.getDimensionPixelSize(R.styleable.CircularProgressButton_cpb_paddingProgress, 0);
            // The outline width falls back to the cpb_btn_stroke_width dimension when the
            // attribute is absent.
            buttonStrokeWidth = (int) attributes.getDimension(R.styleable.CircularProgressButton_cpb_btn_stroke_width, getContext().getResources().getDimension(R.dimen.cpb_btn_stroke_width));

            // Defaults: blue for idle, complete, error, open and the indicator; grey for wait,
            // installing, process, pause, merge, wait-wifi and the indicator background; white for
            // the progress fill.
            int defaultBlueColor = resolveColor(R.color.cpb_blue);
            int defaultWhiteColor = resolveColor(R.color.cpb_white);
            int defaultGreyColor = resolveColor(R.color.cpb_grey);

            idleColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorIdle, defaultBlueColor);
            completeColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorComplete, defaultBlueColor);
            errorColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorError, defaultBlueColor);
            openColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorOpen, defaultBlueColor);
            waitColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorWait, defaultGreyColor);
            installingColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorInstalling, defaultGreyColor);
            processColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorProcess, defaultGreyColor);
            pauseColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorPause, defaultGreyColor);
            mergeColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorMerge, defaultGreyColor);

            waitWifiColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorWaitWifi, defaultGreyColor);
            progressColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorProgress, defaultWhiteColor);

            indicatorColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorIndicator, defaultBlueColor);
            indicatorBackgroundColor = attributes.getColor(R.styleable.CircularProgressButton_cpb_colorIndicatorBackground, defaultGreyColor);
            progressEnable = attributes.getBoolean(R.styleable.CircularProgressButton_cpb_progress_enable, true);

            // With progress enabled, the circle shows no label. Otherwise the cpb_textProgress
            // attribute is used, which may be null.
            progressText = progressEnable ? "" : attributes.getString(R.styleable.CircularProgressButton_cpb_textProgress);

            hollow = attributes.getBoolean(R.styleable.CircularProgressButton_cpb_hollow, false);
        } finally {
            // Recycled in finally so the TypedArray is returned even if a read throws.
            attributes.recycle();
        }
    }

    /**
     * Protected hook for resolving a color resource. It uses Resources.getColor(int) without a
     * theme.
     */
    protected int resolveColor(int colorResource) {
        return getResources().getColor(colorResource);
    }

    /**
     * Protected hook for obtaining the attribute array, with no default style attribute and no
     * default style resource.
     */
    protected TypedArray obtainAttributes(Context context, AttributeSet attrs, int[] styleable) {
        return context.obtainStyledAttributes(attrs, styleable, 0, 0);
    }

    /**
     * super.onDraw runs first so the text is drawn, then the indicator is drawn over the
     * background.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the first draw replays 0..99 progress without animation. This turns the full button
        // straight into the circle when progress was set before the view had a width.
        if (firstDraw) {
            firstDraw = false;
            if (progress > STATUS_RESET && progress < 100)
                setProgressNoAnimation(progress, progressStatus);
        } else if (progress > STATUS_RESET && progress < 100 && pendingDraw) {
            pendingDraw = false;

            setProgressNoAnimation(progress, progressStatus);
        }

        // The indicator needs progress of 0 or more, mState PROGRESS and no animation running. A
        // value of 100 or more passes the first test, but mState is then a non-progress state, so
        // nothing is drawn.
        if (progress > STATUS_RESET) {
            if (mState == State.PROGRESS && !mAnimating) {
                if (indeterminate) {
                    drawSpinner(canvas);
                } else {
                    drawRing(canvas);
                }
            }
        }
    }

    /**
     * The first call builds the spinner, sets its bounds, registers the callback and starts it,
     * but draws nothing that frame. Later calls draw it. The bounds are a centered square inset by
     * mPaddingProgress: for width 200, height 60 and padding 5, w = 70, giving (75, 5, 125, 55).
     */
    private void drawSpinner(Canvas canvas) {
        if (mSpinnerDrawable == null) {
            int w = (int) ((getWidth() - getHeight()) / 2);
            mSpinnerDrawable = new SpinnerDrawable(indicatorColor, mStrokeWidth);
            mSpinnerDrawable.setBounds(w + mPaddingProgress, mPaddingProgress,
                    getWidth() - w - mPaddingProgress,
                    getHeight() - mPaddingProgress);
            // The callback, together with verifyDrawable, lets the running spinner invalidate this
            // view so that it keeps redrawing.
            mSpinnerDrawable.setCallback(this);
            mSpinnerDrawable.start();
        } else {
            mSpinnerDrawable.draw(canvas);
        }
    }

    /**
     * Builds the ring once and redraws it each frame with the current status and sweep. For width
     * 200, height 60 and padding 5: w = 70, the size passed in is 60 - 10 = 50, and the bounds are
     * (75, 5, 135, 65).
     */
    private void drawRing(Canvas canvas) {
        if (mIndeterminateDrawable == null) {
            int w = (int) ((getWidth() - getHeight()) / 2);
            int inset = getHeight() - mPaddingProgress * 2;
            mIndeterminateDrawable = new ProgressRingDrawable(
                    inset, mStrokeWidth, indicatorColor, indicatorBackgroundColor);
            mIndeterminateDrawable.setBounds(w + mPaddingProgress, mPaddingProgress, w + mPaddingProgress + getHeight(), mPaddingProgress + getHeight());
        }
        mIndeterminateDrawable.setStatus(progressStatus);
        // With maxProgress 100, each progress unit is 3.6 degrees. For example, progress 25 gives
        // a 90-degree sweep.
        float sweepAngle = (360f / (float) maxProgress) * (float) progress;
        mIndeterminateDrawable.setSweepAngle(sweepAngle);
        mIndeterminateDrawable.draw(canvas);
    }

    public boolean isIndeterminateProgressMode() {
        return indeterminate;
    }

    /**
     * Nothing is invalidated here, so the new mode takes effect on the next draw.
     */
    public void setIndeterminateProgressMode(boolean indeterminateProgressMode) {
        this.indeterminate = indeterminateProgressMode;
    }

    /**
     * The spinner is accepted as one of this view's drawables so its invalidate and schedule
     * callbacks are honoured.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mSpinnerDrawable || super.verifyDrawable(who);
    }

    /**
     * Keeps radius, width and stroke identical at start and end, so the animation only crossfades
     * colors at full width. A pending skipAnimation shortens it to 1 ms, and the flag is consumed
     * either way.
     */
    private ButtonMorphAnimator createProgressAnimator() {
        mAnimating = true;
        ButtonMorphAnimator morphAnimator = new ButtonMorphAnimator(this,
                mButtonBackground);
        morphAnimator.setStartCornerRadius(mCornerRadius);
        morphAnimator.setEndCornerRadius(mCornerRadius);
        morphAnimator.setStartWidth(getWidth());
        morphAnimator.setEndWidth(getWidth());
        morphAnimator.setStartStroke(buttonStrokeWidth);
        morphAnimator.setEndStroke(buttonStrokeWidth);
        if (skipAnimation) {
            morphAnimator.setDuration(1);
        } else {
            morphAnimator.setDuration(200);
        }
        skipAnimation = false;
        return morphAnimator;
    }

    /**
     * Morphs radius and width between the given values. When shrinking (startWidth > endWidth) the
     * stroke goes from the button width to the progress width, and when growing it goes the other
     * way. For example, animateProgress on a 200x60 view passes 200 to 60, so it shrinks.
     */
    private ButtonMorphAnimator createTransitionAnimator(float startCornerRadius, float endCornerRadius, int startWidth, int endWidth) {
        mAnimating = true;
        ButtonMorphAnimator morphAnimator = new ButtonMorphAnimator(this,
                mButtonBackground);
        morphAnimator.setStartCornerRadius(startCornerRadius);
        morphAnimator.setEndCornerRadius(endCornerRadius);
        morphAnimator.setPaddingProgress(mPaddingProgress);
        morphAnimator.setStartWidth(startWidth);
        morphAnimator.setEndWidth(endWidth);
        if (startWidth > endWidth) {
            morphAnimator.setStartStroke(buttonStrokeWidth);
            morphAnimator.setEndStroke(mStrokeWidth);
        } else {
            morphAnimator.setStartStroke(mStrokeWidth);
            morphAnimator.setEndStroke(buttonStrokeWidth);
        }
        if (skipAnimation) {
            morphAnimator.setDuration(1);
        } else {
            morphAnimator.setDuration(200);
        }
        skipAnimation = false;
        return morphAnimator;
    }

    /**
     * Shrinks the full button into a height-wide circle. The end radius getHeight() rounds a shape
     * that is as wide as it is tall. With skipAnimation the final shape is set at once, and mState
     * becomes PROGRESS immediately.
     */
    private void animateProgress(int fromColor) {
        setText(progressText);
        if (skipAnimation) {
            showProgressShape();
            skipAnimation = false;
        } else {
            ButtonMorphAnimator morphAnimator = createTransitionAnimator(mCornerRadius, getHeight(), getWidth(), getHeight());
            // In hollow mode the fill starts transparent. The previous state color is handed to
            // the animator as the indicator color.
            morphAnimator.setStartColor(hollow ? 0 : fromColor);
            morphAnimator.setEndColor(progressColor);
            morphAnimator.setIndicatorColor(fromColor);
            morphAnimator.setIndicatorBackgroundColor(indicatorBackgroundColor);
            morphAnimator.setHollow(hollow);
            // The shared listener sets mState to PROGRESS and notifies the controller at the end
            // of the animation.
            morphAnimator.setAnimationEndListener(animationEndListener);
            morphAnimator.start();
        }
    }

    /**
     * Sets the circle shape directly: a centered square of side getHeight() filled with
     * progressColor and rounded by a radius of getHeight(). For 200x60, w = 70 and the bounds are
     * (70, 0, 130, 60).
     */
    private void showProgressShape() {
        int w = (int) ((getWidth() - getHeight()) / 2);
        int h = (int) getHeight();
        // Empty bounds mean the background has not been laid out or drawn yet. pendingDraw makes
        // onDraw apply the shape again later.
        if (mButtonBackground.getGradientDrawable().getBounds().isEmpty())
            pendingDraw = true;
        mButtonBackground.getGradientDrawable().setBounds(w, 0, getWidth() - w, h);
        mButtonBackground.getGradientDrawable().setColor(progressColor);
        if (hollow)
            mButtonBackground.setStroke(indicatorBackgroundColor, mStrokeWidth);
        mButtonBackground.getGradientDrawable().setCornerRadius(h);
        mState = State.PROGRESS;
        mAnimating = false;
    }

    /**
     * Each helper below pairs one state's color and text with a generic routine. animateX is used
     * when leaving PROGRESS (the circle grows back), animateXWithProgress when the button is
     * already full width (colors crossfade), and applyX when no listed case matches.
     */
    private void animateComplete() {
        CircularProgressButton.this.animateToState(completeColor, completeText, State.COMPLETE);
    }

    private void animateCompleteWithProgress(int fromColor) {
        CircularProgressButton.this.animateToStateWithProgress(fromColor, completeColor, completeText, State.COMPLETE);
    }

    private void applyComplete() {
        CircularProgressButton.this.applyState(completeColor, completeText, State.COMPLETE);
    }

    private void animateOpenWithProgress(int fromColor) {
        CircularProgressButton.this.animateToStateWithProgress(fromColor, openColor, openText, State.OPEN);
    }

    private void animateOpen() {
        CircularProgressButton.this.animateToState(openColor, openText, State.OPEN);
    }

    private void applyOpen() {
        CircularProgressButton.this.applyState(openColor, openText, State.OPEN);
    }

    /**
     * STATUS_INSTALLED always uses this: the open color and OPEN state with installedText, set
     * without animation whatever the current state is.
     */
    private void applyOpenInstalled() {
        CircularProgressButton.this.applyState(openColor, installedText, State.OPEN);
    }

    private void animateWaitingWithProgress(int fromColor) {
        CircularProgressButton.this.animateToStateWithProgress(fromColor, waitColor, waitText, State.WAITING);
    }

    private void animateWaiting() {
        CircularProgressButton.this.animateToState(waitColor, waitText, State.WAITING);
    }

    private void applyWaiting() {
        CircularProgressButton.this.applyState(waitColor, waitText, State.WAITING);
    }

    private void animateProcessWithProgress(int fromColor) {
        CircularProgressButton.this.animateToStateWithProgress(fromColor, processColor, processText, State.PROCESS);
    }

    private void animateProcess() {
        CircularProgressButton.this.animateToState(processColor, processText, State.PROCESS);
    }

    private void applyProcess() {
        CircularProgressButton.this.applyState(processColor, processText, State.PROCESS);
    }

    private void animatePauseWithProgress(int fromColor) {
        CircularProgressButton.this.animateToStateWithProgress(fromColor, pauseColor, pauseText, State.PAUSE);
    }

    private void animatePause() {
        CircularProgressButton.this.animateToState(pauseColor, pauseText, State.PAUSE);
    }

    private void animateWaitWifiWithProgress(int fromColor) {
        CircularProgressButton.this.animateToStateWithProgress(fromColor, waitWifiColor, waitWifiText, State.WAIT_WIFI);
    }

    private void animateWaitWifi() {
        CircularProgressButton.this.animateToState(waitWifiColor, waitWifiText, State.WAIT_WIFI);
    }

    private void applyWaitWifi() {
        CircularProgressButton.this.applyState(waitWifiColor, waitWifiText, State.WAIT_WIFI);
    }

    private void applyMerge() {
        CircularProgressButton.this.applyState(mergeColor, mergeText, State.MERGE);
    }

    private void animateMergeWithProgress(int fromColor) {
        CircularProgressButton.this.animateToStateWithProgress(fromColor, mergeColor, mergeText, State.MERGE);
    }

    private void animateMerge() {
        CircularProgressButton.this.animateToState(mergeColor, mergeText, State.MERGE);
    }

    private void applyPause() {
        CircularProgressButton.this.applyState(pauseColor, pauseText, State.PAUSE);
    }

    private void animateInstallingWithProgress(int fromColor) {
        CircularProgressButton.this.animateToStateWithProgress(fromColor, installingColor, installingText, State.INSTALLING);
    }

    private void animateInstalling() {
        CircularProgressButton.this.animateToState(installingColor, installingText, State.INSTALLING);
    }

    private void applyInstalling() {
        CircularProgressButton.this.applyState(installingColor, installingText, State.INSTALLING);
    }

    private void animateIdleWithProgress(int fromColor) {
        animateToStateWithProgress(fromColor, idleColor, idleText, State.IDLE);
    }

    private void animateIdle() {
        animateToState(idleColor, idleText, State.IDLE);
    }

    private void applyIdle() {
        applyState(idleColor, idleText, State.IDLE);
    }

    private void animateErrorWithProgress(int fromColor) {
        animateToStateWithProgress(fromColor, errorColor, errorText, State.ERROR);
    }

    /**
     * Goes to IDLE with the idle color but shows progressText instead of idleText. This is used
     * for STATUS_PROGRESS_IDLE.
     */
    private void animateIdleProgressText(int fromColor) {
        animateToStateWithProgress(fromColor, idleColor, progressText, State.IDLE);
    }

    private void animateError() {
        animateToState(errorColor, errorText, State.ERROR);
    }

    private void applyError() {
        applyState(errorColor, errorText, State.ERROR);
    }

    /**
     * With skipAnimation set, it applies the target at once and clears the flag. Otherwise it
     * cancels any running transition and crossfades from fromColor to toColor at full width. In
     * hollow mode both fills are 0, and the indicator colors carry the change.
     */
    private void animateToStateWithProgress(int fromColor, int toColor, String text, State state) {
        if (skipAnimation) {
            applyState(toColor, text, state);
            skipAnimation = false;
        } else {
            if (mMorphAnimator != null)
                mMorphAnimator.cancel();

            mMorphAnimator = createProgressAnimator();
            mMorphAnimator.setStartColor(hollow ? 0 : fromColor);
            mMorphAnimator.setEndColor(hollow ? 0 : toColor);
            mMorphAnimator.setIndicatorColor(fromColor);
            mMorphAnimator.setIndicatorBackgroundColor(toColor);
            mMorphAnimator.setHollow(hollow);
            // The listener captures the target, so the text, hollow colors and mState change only
            // when the animation ends.
            mMorphAnimator.setAnimationEndListener(new StateResultListener(toColor, text, state));
            mMorphAnimator.start();
        }
    }

    /**
     * Despite its name, the fromColor parameter is the target color here. The animation grows the
     * circle (radius getHeight(), width getHeight()) back to full width with mCornerRadius,
     * starting from progressColor.
     */
    private void animateToState(int fromColor, String text, State state) {
        if (skipAnimation) {
            applyState(fromColor, text, state);
            skipAnimation = false;
        } else {
            if (mMorphAnimator != null)
                mMorphAnimator.cancel();

            mMorphAnimator = createTransitionAnimator(getHeight(), mCornerRadius, getHeight(), getWidth());
            mMorphAnimator.setStartColor(progressColor);
            mMorphAnimator.setEndColor(hollow ? 0 : fromColor);
            mMorphAnimator.setIndicatorColor(indicatorColor);
            mMorphAnimator.setHollow(hollow);
            mMorphAnimator.setIndicatorBackgroundColor(fromColor);
            mMorphAnimator.setAnimationEndListener(new StateResultListener(fromColor, text, state));
            mMorphAnimator.start();
        }
    }

    /**
     * Sets a state without animation: the fill (or, in hollow mode, the outline with a transparent
     * fill), full-view bounds, corner radius and text. It then clears mAnimating and sets mState.
     */
    private void applyState(int fromColor, String text, State state) {
        if (hollow) {
            mButtonBackground.setStroke(fromColor, buttonStrokeWidth);
            mButtonBackground.getGradientDrawable().setColor(0);
        } else
            mButtonBackground.getGradientDrawable().setColor(fromColor);
        mButtonBackground.getGradientDrawable().setBounds(0, 0, this
                .getWidth(), this.getHeight());
        try {
            // Reads GradientDrawable's internal mRadius by reflection and calls setCornerRadius
            // only when it differs. If the reflective read throws, the radius is set
            // unconditionally. If the value read is not a Float, the radius is left as it is.
            Object radius = ReflectUtils.getFieldValue(mButtonBackground.getGradientDrawable().getConstantState(), "mRadius");
            if (radius instanceof Float) {
                if (((Float) radius).floatValue() != mCornerRadius) {
                    mButtonBackground.getGradientDrawable().setCornerRadius(mCornerRadius);
                }
            }
        } catch (Exception e) {
            mButtonBackground.getGradientDrawable().setCornerRadius(
                    mCornerRadius);
        }
        setText(text);
        // The text color changes only in hollow mode. Filled buttons keep whatever text color the
        // view already has.
        if (hollow)
            setTextColor(fromColor);
        mAnimating = false;
        mState = state;
    }

    /**
     * End listener for state transitions. It holds the target color, text and state until the
     * animation finishes.
     */
    private class StateResultListener implements AnimationEndListener {
        private int color;
        private String text;
        private State state;

        public StateResultListener(int color, String text, State state) {
            this.color = color;
            this.text = text;
            this.state = state;
        }

        @Override
        public void onAnimationEnd() {
            // The label switches only at the end of the animation, so the old text stays visible
            // during the morph.
            setText(text);
            if (hollow)
                setTextColor(color);
            if (hollow)
                mButtonBackground.setStroke(color, buttonStrokeWidth);
            mAnimating = false;
            mState = state;
            // The controller sees the new mState here, after the animation, and earlier in
            // setProgress before the transition starts.
            mProgressController.onStateChanged(CircularProgressButton.this);
        }
    }

    /**
     * Loads the drawable only to measure it, then sets it by resource id. The left padding pushes
     * it toward the center: for width 200 and an icon 40 wide, the padding is 100 - 20 = 80.
     */
    private void setIcon(int resource) {
        Drawable icon = getResources().getDrawable(resource);
        if (icon != null) {
            int iconSize = getWidth() / 2 - icon.getIntrinsicWidth() / 2;
            setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
            setPadding(iconSize, 0, 0, 0);
        }
    }

    /**
     * Removes compound drawables and the left padding that setIcon added.
     */
    protected void clearIcon() {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        setPadding(0, 0, 0, 0);
    }

    /**
     * setBackground exists from API 16 (JELLY_BEAN). Older releases fall back to
     * setBackgroundDrawable.
     */
    @SuppressLint("NewApi")
    public void setBackgroundCompat(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setBackground(drawable);
        else
            setBackgroundDrawable(drawable);
    }

    /**
     * The flag is reset after the call even if setProgress returned early, so a call made while
     * animating or before layout does not leave the next transition skipped.
     */
    public void setProgressNoAnimation(int progress, int progressStatus) {
        this.skipAnimation = true;
        setProgress(progress, progressStatus);
        this.skipAnimation = false;
    }

    /**
     * Stores the values first, then maps the code and the current mState to a transition. Values
     * below -5 match no branch, so only the controller is notified.
     */
    public void setProgress(int i, int s) {

        if (LogUtils.isEnable()) {
            LogUtils.d(LOG_TAG, "setProgress progress = " + i + " progressStatus = " + s);
        }

        progress = i;
        progressStatus = s;
        // While animating or before the view has a width, nothing visual changes. The stored
        // values are replayed later by onDraw, onLayout or state restore.
        if (mAnimating || getWidth() == 0) {
            return;
        }
        // The controller is called before the transition starts, while mState still holds the
        // previous state.
        mProgressController.onProgressChanged(this);

        // IDLE is not listed, so a reset while already IDLE falls to applyIdle, which sets the
        // idle look directly.
        if (i == STATUS_RESET) {
            if (mState == State.WAITING)
                animateIdleWithProgress(waitColor);
            else if (mState == State.OPEN)
                animateIdleWithProgress(openColor);
            else if (mState == State.COMPLETE)
                animateIdleWithProgress(completeColor);
            else if (mState == State.ERROR)
                animateIdleWithProgress(errorColor);
            else if (mState == State.PROGRESS)
                animateIdle();
            else if (mState == State.INIT)
                animateIdleWithProgress(idleColor);
            else if (mState == State.INSTALLING)
                animateIdleWithProgress(installingColor);
            else if (mState == State.PROCESS)
                animateIdleWithProgress(processColor);
            else if (mState == State.PAUSE)
                animateIdleWithProgress(pauseColor);
            else if (mState == State.MERGE)
                animateIdleWithProgress(mergeColor);
            else if (mState == State.WAIT_WIFI)
                animateIdleWithProgress(waitWifiColor);
            else
                applyIdle();
        } else if (i == STATUS_INSTALLED) {
            // No state check: the installed look is applied directly, without animation.
            applyOpenInstalled();
        } else if (i == STATUS_OPEN) {
            // In this branch and the status branches that follow, PROGRESS grows the circle back,
            // and INIT crossfades from the target's own color, so only the text and state change.
            // The current state that goes unlisted gets the apply routine; for OPEN that is OPEN
            // itself.
            if (mState == State.IDLE)
                animateOpenWithProgress(idleColor);
            else if (mState == State.WAITING)
                animateOpenWithProgress(waitColor);
            else if (mState == State.COMPLETE)
                animateOpenWithProgress(completeColor);
            else if (mState == State.ERROR)
                animateOpenWithProgress(errorColor);
            else if (mState == State.PROGRESS)
                animateOpen();
            else if (mState == State.INIT)
                animateOpenWithProgress(openColor);
            else if (mState == State.INSTALLING)
                animateOpenWithProgress(installingColor);
            else if (mState == State.PROCESS)
                animateOpenWithProgress(processColor);
            else if (mState == State.PAUSE)
                animateOpenWithProgress(pauseColor);
            else if (mState == State.MERGE)
                animateOpenWithProgress(mergeColor);
            else if (mState == State.WAIT_WIFI)
                animateOpenWithProgress(waitWifiColor);
            else
                applyOpen();
        } else if (i == STATUS_PROCESS) {
            // For STATUS_PROCESS, INIT starts from processColor, and an existing PROCESS state
            // falls to applyProcess.
            if (mState == State.IDLE)
                animateProcessWithProgress(idleColor);
            else if (mState == State.COMPLETE)
                animateProcessWithProgress(completeColor);
            else if (mState == State.OPEN)
                animateProcessWithProgress(openColor);
            else if (mState == State.ERROR)
                animateProcessWithProgress(errorColor);
            else if (mState == State.INIT)
                animateProcessWithProgress(processColor);
            else if (mState == State.PROGRESS)
                animateProcess();
            else if (mState == State.INSTALLING)
                animateProcessWithProgress(installingColor);
            else if (mState == State.WAITING)
                animateProcessWithProgress(waitColor);
            else if (mState == State.PAUSE)
                animateProcessWithProgress(pauseColor);
            else if (mState == State.MERGE)
                animateProcessWithProgress(mergeColor);
            else if (mState == State.WAIT_WIFI)
                animateProcessWithProgress(waitWifiColor);
            else
                applyProcess();
        } else if (i == STATUS_INSTALLING) {
            // For STATUS_INSTALLING, INIT starts from installingColor, and INSTALLING falls to
            // applyInstalling.
            if (mState == State.IDLE)
                animateInstallingWithProgress(idleColor);
            else if (mState == State.WAITING)
                animateInstallingWithProgress(waitColor);
            else if (mState == State.COMPLETE)
                animateInstallingWithProgress(completeColor);
            else if (mState == State.ERROR)
                animateInstallingWithProgress(errorColor);
            else if (mState == State.PROGRESS)
                animateInstalling();
            else if (mState == State.INIT)
                animateInstallingWithProgress(installingColor);
            else if (mState == State.OPEN)
                animateInstallingWithProgress(openColor);
            else if (mState == State.PROCESS)
                animateInstallingWithProgress(processColor);
            else if (mState == State.PAUSE)
                animateInstallingWithProgress(pauseColor);
            else if (mState == State.MERGE)
                animateInstallingWithProgress(mergeColor);
            else if (mState == State.WAIT_WIFI)
                animateInstallingWithProgress(waitWifiColor);
            else
                applyInstalling();
        } else if (i == STATUS_PAUSE) {
            // For STATUS_PAUSE, INIT starts from pauseColor, and PAUSE falls to applyPause.
            if (mState == State.IDLE)
                animatePauseWithProgress(idleColor);
            else if (mState == State.WAITING)
                animatePauseWithProgress(waitColor);
            else if (mState == State.COMPLETE)
                animatePauseWithProgress(completeColor);
            else if (mState == State.ERROR)
                animatePauseWithProgress(errorColor);
            else if (mState == State.PROGRESS)
                animatePause();
            else if (mState == State.INIT)
                animatePauseWithProgress(pauseColor);
            else if (mState == State.OPEN)
                animatePauseWithProgress(openColor);
            else if (mState == State.PROCESS)
                animatePauseWithProgress(processColor);
            else if (mState == State.INSTALLING)
                animatePauseWithProgress(installingColor);
            else if (mState == State.MERGE)
                animatePauseWithProgress(mergeColor);
            else if (mState == State.WAIT_WIFI)
                animatePauseWithProgress(waitWifiColor);
            else
                applyPause();
        } else if (i == STATUS_MERGE) {
            // For STATUS_MERGE, INIT starts from mergeColor, and MERGE falls to applyMerge.
            if (mState == State.IDLE)
                animateMergeWithProgress(idleColor);
            else if (mState == State.WAITING)
                animateMergeWithProgress(waitColor);
            else if (mState == State.COMPLETE)
                animateMergeWithProgress(completeColor);
            else if (mState == State.ERROR)
                animateMergeWithProgress(errorColor);
            else if (mState == State.PROGRESS)
                animateMerge();
            else if (mState == State.INIT)
                animateMergeWithProgress(mergeColor);
            else if (mState == State.OPEN)
                animateMergeWithProgress(openColor);
            else if (mState == State.PROCESS)
                animateMergeWithProgress(processColor);
            else if (mState == State.INSTALLING)
                animateMergeWithProgress(installingColor);
            else if (mState == State.PAUSE)
                animateMergeWithProgress(pauseColor);
            else if (mState == State.WAIT_WIFI)
                animateMergeWithProgress(waitWifiColor);
            else
                applyMerge();
        } else if (i >= 100) {
            if (mState == State.IDLE)
                animateCompleteWithProgress(idleColor);
            else if (mState == State.WAITING)
                animateCompleteWithProgress(waitColor);
            else if (mState == State.OPEN)
                animateCompleteWithProgress(openColor);
            else if (mState == State.ERROR)
                animateCompleteWithProgress(errorColor);
            else if (mState == State.PROGRESS)
                animateComplete();
            else if (mState == State.INIT)
                animateCompleteWithProgress(completeColor);
            else if (mState == State.INSTALLING)
                animateCompleteWithProgress(installingColor);
            else if (mState == State.PROCESS)
                animateCompleteWithProgress(processColor);
            else if (mState == State.PAUSE)
                animateCompleteWithProgress(pauseColor);
            else if (mState == State.MERGE)
                animateCompleteWithProgress(mergeColor);
            else if (mState == State.WAIT_WIFI)
                animateCompleteWithProgress(waitWifiColor);
            else
                applyComplete();
        } else if (i > -1) {
            // Range 0..99. Every non-progress state shrinks into the circle, and INIT starts from
            // progressColor.
            if (mState == State.IDLE)
                animateProgress(idleColor);
            else if (mState == State.WAITING)
                animateProgress(waitColor);
            else if (mState == State.COMPLETE)
                animateProgress(completeColor);
            else if (mState == State.OPEN)
                animateProgress(openColor);
            else if (mState == State.ERROR)
                animateProgress(errorColor);
            else if (mState == State.INSTALLING)
                animateProgress(installingColor);
            else if (mState == State.INIT)
                animateProgress(progressColor);
            else if (mState == State.PROCESS)
                animateProgress(processColor);
            else if (mState == State.PAUSE)
                animateProgress(pauseColor);
            else if (mState == State.MERGE)
                animateProgress(mergeColor);
            else if (mState == State.WAIT_WIFI)
                animateProgress(waitWifiColor);
            else if (mState == State.PROGRESS) {
                // Already in PROGRESS: with skipAnimation, animateProgress reapplies the circle
                // through showProgressShape. Otherwise only invalidate is called, so drawRing
                // redraws with the new sweep.
                if (skipAnimation) {
                    animateProgress(progressColor);
                } else {
                    this.invalidate();
                }
            }
        } else if (i == STATUS_WAITING) {
            // For STATUS_WAITING, INIT starts from waitColor, and WAITING falls to applyWaiting.
            if (mState == State.IDLE)
                animateWaitingWithProgress(idleColor);
            else if (mState == State.COMPLETE)
                animateWaitingWithProgress(completeColor);
            else if (mState == State.OPEN)
                animateWaitingWithProgress(openColor);
            else if (mState == State.ERROR)
                animateWaitingWithProgress(errorColor);
            else if (mState == State.INIT)
                animateWaitingWithProgress(waitColor);
            else if (mState == State.PROGRESS)
                animateWaiting();
            else if (mState == State.INSTALLING)
                animateWaitingWithProgress(installingColor);
            else if (mState == State.PROCESS)
                animateWaitingWithProgress(processColor);
            else if (mState == State.PAUSE)
                animateWaitingWithProgress(pauseColor);
            else if (mState == State.MERGE)
                animateWaitingWithProgress(mergeColor);
            else if (mState == State.WAIT_WIFI)
                animateWaitingWithProgress(waitWifiColor);
            else
                applyWaiting();
        } else if (i == STATUS_WAIT_WIFI) {
            // For STATUS_WAIT_WIFI, WAITING and WAIT_WIFI are both unlisted, so either of them
            // falls to applyWaitWifi without animation.
            if (mState == State.IDLE)
                animateWaitWifiWithProgress(idleColor);
            else if (mState == State.COMPLETE)
                animateWaitWifiWithProgress(completeColor);
            else if (mState == State.OPEN)
                animateWaitWifiWithProgress(openColor);
            else if (mState == State.ERROR)
                animateWaitWifiWithProgress(errorColor);
            else if (mState == State.INIT)
                animateWaitWifiWithProgress(waitColor);
            else if (mState == State.PROGRESS)
                animateWaitWifi();
            else if (mState == State.INSTALLING)
                animateWaitWifiWithProgress(installingColor);
            else if (mState == State.PROCESS)
                animateWaitWifiWithProgress(processColor);
            else if (mState == State.PAUSE)
                animateWaitWifiWithProgress(pauseColor);
            else if (mState == State.MERGE)
                animateWaitWifiWithProgress(mergeColor);
            else
                applyWaitWifi();
        } else if (i == STATUS_ERROR) {
            // For STATUS_ERROR, INIT starts from errorColor, and ERROR falls to applyError.
            if (mState == State.IDLE)
                animateErrorWithProgress(idleColor);
            else if (mState == State.WAITING)
                animateErrorWithProgress(waitColor);
            else if (mState == State.OPEN)
                animateErrorWithProgress(openColor);
            else if (mState == State.COMPLETE)
                animateErrorWithProgress(completeColor);
            else if (mState == State.PROGRESS)
                animateError();
            else if (mState == State.INIT)
                animateErrorWithProgress(errorColor);
            else if (mState == State.INSTALLING)
                animateErrorWithProgress(installingColor);
            else if (mState == State.PROCESS)
                animateErrorWithProgress(processColor);
            else if (mState == State.PAUSE)
                animateErrorWithProgress(pauseColor);
            else if (mState == State.MERGE)
                animateErrorWithProgress(mergeColor);
            else if (mState == State.WAIT_WIFI)
                animateErrorWithProgress(waitWifiColor);
            else
                applyError();
        } else if (i == STATUS_PROGRESS_IDLE) {
            // There is no final else here: from ERROR no branch matches, and the button is left
            // unchanged apart from the stored values.
            if (mState == State.IDLE)
                animateIdleProgressText(idleColor);
            else if (mState == State.WAITING)
                animateIdleProgressText(waitColor);
            else if (mState == State.OPEN)
                animateIdleProgressText(openColor);
            else if (mState == State.COMPLETE)
                animateIdleProgressText(completeColor);
            else if (mState == State.INIT)
                animateIdleProgressText(idleColor);
            else if (mState == State.INSTALLING)
                animateIdleProgressText(installingColor);
            else if (mState == State.PROCESS)
                animateIdleProgressText(processColor);
            else if (mState == State.PAUSE)
                animateIdleProgressText(pauseColor);
            else if (mState == State.MERGE)
                animateIdleProgressText(mergeColor);
            else if (mState == State.WAIT_WIFI)
                animateIdleProgressText(waitWifiColor);
            else if (mState == State.PROGRESS)
                animateToState(idleColor, progressText, State.IDLE);
        }
    }

    /**
     * Returns the raw stored value, which may be a status code rather than a percentage.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Returns the status passed to the last setProgress call, the same value handed to the ring.
     */
    public int getRunningProgressStatus() {
        return progressStatus;
    }

    public String getIdleText() {
        return idleText;
    }

    public String getCompleteText() {
        return completeText;
    }

    public String getErrorText() {
        return errorText;
    }

    /**
     * These setters only store the text. It is shown on the next transition into the matching
     * state.
     */
    public void setIdleText(String idleText) {
        this.idleText = idleText;
    }

    public void setCompleteText(String completeText) {
        this.completeText = completeText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * When the size changes, status values (STATUS_RESET or below, or 100 and above) are reapplied
     * without animation so the full-width shape matches the new bounds. Values 0..99 are left to
     * onDraw's replay.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            if (progress <= STATUS_RESET || progress >= 100) {
                setProgressNoAnimation(progress, progressStatus);
            }
        }
    }

    /**
     * skipAnimation is saved as true, so the restored state is applied directly instead of
     * animating.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.progress = progress;
        ss.progressStatus = progressStatus;
        ss.indeterminate = indeterminate;
        ss.skipAnimation = true;
        return ss;
    }

    /**
     * The view's own fields are restored before super handles the base state. setProgress then
     * applies them, and if the view has no width yet, the values wait for onLayout or onDraw.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        progress = ss.progress;
        progressStatus = ss.progressStatus;
        indeterminate = ss.indeterminate;
        skipAnimation = ss.skipAnimation;
        super.onRestoreInstanceState(ss.getSuperState());
        setProgress(progress, progressStatus);
    }

    /**
     * Carries progress, status, the indeterminate mode and the skip flag across recreation. The
     * constructor reads the fields in the same order writeToParcel writes them, with booleans
     * stored as 1 or 0.
     */
    static class SavedState extends View.BaseSavedState {
        private int progress;
        private int progressStatus;
        private boolean indeterminate;
        private boolean skipAnimation;

        public SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        private SavedState(Parcel in) {
            super(in);
            progress = in.readInt();
            progressStatus = in.readInt();
            // Any int other than 1 reads back as false.
            indeterminate = in.readInt() == 1;
            skipAnimation = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
            dest.writeInt(progressStatus);
            dest.writeInt(indeterminate ? 1 : 0);
            dest.writeInt(skipAnimation ? 1 : 0);
        }

        /**
         * Static CREATOR field that Parcelable requires in order to rebuild SavedState from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * These color setters only store the value. They affect transitions that start afterwards and
     * do not repaint the current background.
     */
    public void setIdleColor(int color) {
        this.idleColor = color;
    }

    public void setmErrorColor(int color) {
        this.errorColor = color;
    }

    public void setmInstallingColor(int color) {
        this.installingColor = color;
    }

    /**
     * INIT holds until the first setProgress that passes the guard. PROGRESS means the circle
     * shape with the indicator, and the other values are full-width states with their own color
     * and text.
     */
    private enum State {
        INIT, PROGRESS, IDLE, WAITING, COMPLETE,INSTALLING,OPEN,ERROR,PROCESS,PAUSE,WAIT_WIFI,MERGE
    }
}
