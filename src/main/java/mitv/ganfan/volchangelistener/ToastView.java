/*
 * Draws a notification as its own toast-type window at the bottom centre of the screen: a
 * single-line text over four light images that flash and sweep as it appears and disappears. init
 * builds the window parameters and five invisible children. show removes any earlier window, adds
 * this one and runs animateIn, while hide runs animateOut, whose final animator removes the window
 * when it ends. Start listeners reveal each child as its animator starts, and end listeners hide
 * the side lights once they have swept out. Pivots and positions come from measuring children on
 * demand.
 */
package mitv.ganfan.volchangelistener;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import mitv.ganfan.mitvhotkeyserver.R;

public class ToastView extends FrameLayout {

    /**
     * Toast also uses this as the pause between hiding one notification and showing the next; the
     * out animation itself takes about 300 ms, since its centre flashes start 150 ms in.
     */
    public static final int ANIMATION_DURATION = 150;
    /**
     * Attached only to the last centre flash of animateOut, so the window is removed once the
     * whole out sequence has ended or been cancelled.
     */
    private Animator.AnimatorListener mAnimationEndListener = new Animator.AnimatorListener() {

        @Override public void onAnimationEnd(Animator arg0) {
            removeView();
        }

        @Override public void onAnimationCancel(Animator animation) {

        }

        @Override public void onAnimationRepeat(Animator animation) {

        }

        @Override public void onAnimationStart(Animator arg0) {

        }
    };
    /**
     * The out animation that removes the window when it ends; show() cancels it.
     */
    private Animator mOutAnimator;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private ImageView mLightCenterShort;
    private ImageView mLightCenterLong;
    private ImageView mLightLeftSide;
    private ImageView mLightRightSide;
    private TextView mTextView;

    public ToastView(Context context) {
        super(context);
        init();
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToastView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Staggered timeline from the call: the short centre light flashes from 0 to 150 ms and the
     * long one from 75 to 225 ms, each going from alpha 0 to 1 and back to 0; from 150 to 300 ms
     * the text widens from nothing while the side lights sweep outward from the text centre,
     * growing from 0.6 to full height and fading to 0.7 alpha.
     */
    private void animateIn() {
        ObjectAnimator oa = ObjectAnimator.ofFloat(mLightCenterShort, "alpha", 0.0f, 1.0f, 0);
        oa.setDuration(150);
        oa.addListener(new ViewAnimatorStartListener(mLightCenterShort));
        oa.start();

        ObjectAnimator o1 = ObjectAnimator.ofFloat(mLightCenterLong, "alpha", 0.0f, 1.0f, 0);
        o1.setStartDelay(75);
        o1.setDuration(150);
        o1.addListener(new ViewAnimatorStartListener(mLightCenterLong));
        o1.start();

        // A pivot at the text centre makes the horizontal scale grow from the middle; the colour
        // stays transparent until the update listener below sees more than 90% of the scale run.
        mTextView.setPivotX(measureWidth(mTextView) / 2);
        mTextView.setPivotY(measureHeight(mTextView) / 2);
        mTextView.setTextColor(Color.TRANSPARENT);
        ObjectAnimator ot = ObjectAnimator.ofFloat(mTextView, "scaleX", 0, 1);
        ot.setInterpolator(new DecelerateInterpolator());
        ot.setStartDelay(150);
        ot.setDuration(150);
        ot.start();
        ot.addListener(new ViewAnimatorStartListener(mTextView));
        ot.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator va) {
                if (va.getAnimatedFraction() > 0.9) {
                    mTextView.setTextColor(Color.WHITE);
                }
            }
        });

        // Both side lights start at half the text width and end apart: for a text 400 px wide, the
        // left moves X from 200 to -30 and the right from 200 to 350.
        float[] leftXFrom = new float[] {measureWidth(mTextView) / 2, -30};
        PropertyValuesHolder pXl = PropertyValuesHolder.ofFloat("X", leftXFrom);

        PropertyValuesHolder alphaLeft = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.7f);

        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1.0f);
        mLightLeftSide.setPivotY(measureHeight(mLightLeftSide) / 2);

        ObjectAnimator lo = ObjectAnimator.ofPropertyValuesHolder(mLightLeftSide, pXl, alphaLeft,
                scaleY);
        lo.setInterpolator(new DecelerateInterpolator());
        lo.setStartDelay(150);
        lo.setDuration(150);
        lo.addListener(new ViewAnimatorStartListener(mLightLeftSide));
        // When its outward sweep ends, the side light is hidden again, so after the in-animation
        // only the text stays visible; the centre lights end at alpha 0.
        lo.addListener(new ViewAnimatorEndListener(mLightLeftSide));
        lo.start();

        float[] rightXFrom = new float[] {measureWidth(mTextView) / 2,
                measureWidth(mTextView) - 50};
        PropertyValuesHolder pXr = PropertyValuesHolder.ofFloat("X", rightXFrom);
        PropertyValuesHolder alphaRight = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.7f);
        PropertyValuesHolder scaleYR = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1.0f);
        mLightRightSide.setPivotY(measureHeight(mLightRightSide) / 2);

        ObjectAnimator ro = ObjectAnimator.ofPropertyValuesHolder(mLightRightSide, pXr, alphaRight,
                scaleYR);

        ro.setInterpolator(new DecelerateInterpolator());
        ro.setStartDelay(150);
        ro.setDuration(150);
        ro.addListener(new ViewAnimatorStartListener(mLightRightSide));
        ro.addListener(new ViewAnimatorEndListener(mLightRightSide));
        ro.start();
    }

    /**
     * Reverses the entrance. For the first 150 ms the side lights slide back to the text centre
     * while fading to 0 and shrinking to 0.6 height, and the text narrows to nothing; from 150 to
     * 300 ms both centre lights flash once together, and the end of the long one removes the
     * window.
     */
    private void animateOut() {
        // Starts from the current X, alpha and scaleY rather than fixed values, so a hide that
        // cuts into an in-animation continues from wherever the light is.
        PropertyValuesHolder leftXTo = PropertyValuesHolder.ofFloat("X", new float[] {
                mLightLeftSide.getX(), measureWidth(mTextView) / 2
        });
        PropertyValuesHolder leftAlpha = PropertyValuesHolder
                .ofFloat("alpha", new float[] {mLightLeftSide.getAlpha(), 0.0f});
        PropertyValuesHolder leftScaleY = PropertyValuesHolder
                .ofFloat("scaleY", new float[] {mLightLeftSide.getScaleY(), 0.6f});

        mLightLeftSide.setPivotY(measureHeight(mLightLeftSide) / 2);
        ObjectAnimator oLeft = ObjectAnimator
                .ofPropertyValuesHolder(mLightLeftSide, leftXTo, leftAlpha, leftScaleY);

        oLeft.setInterpolator(new DecelerateInterpolator());
        oLeft.setDuration(150);
        oLeft.addListener(new ViewAnimatorStartListener(mLightLeftSide));
        oLeft.start();

        PropertyValuesHolder rightXTo = PropertyValuesHolder.ofFloat("X", new float[] {
                mLightRightSide.getX(), measureWidth(mTextView) / 2
        });
        PropertyValuesHolder rightAlpha = PropertyValuesHolder
                .ofFloat("alpha", new float[] {mLightRightSide.getAlpha(), 0.0f});
        PropertyValuesHolder rightScaleY = PropertyValuesHolder
                .ofFloat("scaleY", new float[] {mLightRightSide.getScaleY(), 0.6f});
        mLightRightSide.setPivotY(measureHeight(mLightRightSide) / 2);

        ObjectAnimator oRight = ObjectAnimator
                .ofPropertyValuesHolder(mLightRightSide, rightXTo, rightAlpha, rightScaleY);
        oRight.setInterpolator(new DecelerateInterpolator());
        oRight.setDuration(150);
        oRight.addListener(new ViewAnimatorStartListener(mLightRightSide));
        oRight.start();

        mTextView.setPivotX(measureWidth(mTextView) / 2);
        mTextView.setPivotY(measureHeight(mTextView) / 2);
        // The text is made transparent at once, so only its background visibly shrinks.
        mTextView.setTextColor(Color.TRANSPARENT);
        ObjectAnimator ot = ObjectAnimator.ofFloat(mTextView, "scaleX", mTextView.getScaleX(), 0);
        ot.setInterpolator(new DecelerateInterpolator());
        ot.setDuration(150);
        ot.addListener(new ViewAnimatorStartListener(mTextView));
        ot.start();

        ObjectAnimator a1 = ObjectAnimator.ofFloat(mLightCenterShort, "alpha", 0f, 1f, 0f);
        a1.setStartDelay(150);
        a1.setDuration(150);
        a1.addListener(new ViewAnimatorStartListener(mLightCenterShort));
        a1.start();

        ObjectAnimator a2 = ObjectAnimator.ofFloat(mLightCenterLong, "alpha", 0f, 1f, 0f);
        a2.setStartDelay(150);
        a2.setDuration(150);
        a2.addListener(new ViewAnimatorStartListener(mLightCenterLong));
        a2.addListener(mAnimationEndListener);
        a2.start();
        // Kept so that show can cancel it; cancelling an Android animator also delivers
        // onAnimationEnd, which runs removeView right away.
        mOutAnimator = a2;
    }

    /**
     * Builds the window parameters once; show reuses them on every add.
     */
    private void init() {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        mParams = new WindowManager.LayoutParams();
        mParams.height = LayoutParams.WRAP_CONTENT;
        mParams.width = LayoutParams.WRAP_CONTENT;

        // The window takes neither key focus nor touches, so input still goes to whatever is
        // underneath, and the screen stays on while it is shown.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.type = WindowManager.LayoutParams.TYPE_TOAST;

        mParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        // All five children are centred on top of one another in the order added, so the text
        // view, added last, draws above the lights; each starts invisible and appears only when an
        // animator with a start listener begins.
        mLightCenterShort = new ImageView(getContext());
        LayoutParams lpcs = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpcs.gravity = Gravity.CENTER;
        mLightCenterShort.setLayoutParams(lpcs);
        mLightCenterShort.setImageResource(R.drawable.light_middle_short);
        mLightCenterShort.setVisibility(View.INVISIBLE);
        addView(mLightCenterShort);

        mLightCenterLong = new ImageView(getContext());
        LayoutParams lpcl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpcl.gravity = Gravity.CENTER;
        mLightCenterLong.setLayoutParams(lpcl);
        mLightCenterLong.setImageResource(R.drawable.light_middle_long);
        mLightCenterLong.setVisibility(View.INVISIBLE);
        addView(mLightCenterLong);

        mLightLeftSide = new ImageView(getContext());
        LayoutParams lpl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpl.gravity = Gravity.CENTER;
        mLightLeftSide.setLayoutParams(lpl);
        mLightLeftSide.setImageResource(R.drawable.light_two_side);
        mLightLeftSide.setVisibility(View.INVISIBLE);
        addView(mLightLeftSide);

        mLightRightSide = new ImageView(getContext());
        LayoutParams lpr = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpr.gravity = Gravity.CENTER;
        mLightRightSide.setLayoutParams(lpr);
        mLightRightSide.setImageResource(R.drawable.light_two_side);
        mLightRightSide.setVisibility(View.INVISIBLE);
        addView(mLightRightSide);

        mTextView = new TextView(getContext());
        LayoutParams lptv = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lptv.gravity = Gravity.CENTER;
        mTextView.setLayoutParams(lptv);
        // Size is in scaled pixels, the unit that the single-argument setTextSize uses.
        mTextView.setTextSize(24);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setSingleLine(true);
        mTextView.setBackgroundResource(R.drawable.tost_bg);
        mTextView.setVisibility(View.INVISIBLE);
        addView(mTextView);
    }

    /**
     * Measures with a zero spec, which is UNSPECIFIED, so the child reports its content size; the
     * result is reused while it is non-zero, which lets animations be set up before the window's
     * first layout pass.
     */
    private int measureHeight(View child) {
        if (child.getMeasuredHeight() == 0) {
            child.measure(0, 0);
        }
        return child.getMeasuredHeight();
    }

    /**
     * Same caching rule as measureHeight, applied to width.
     */
    private int measureWidth(View child) {
        if (child.getMeasuredWidth() == 0) {
            child.measure(0, 0);
        }
        return child.getMeasuredWidth();
    }

    /**
     * The WindowManager throws when this view is not attached, as on the first show; that
     * exception is swallowed, and the visibility resets after the call are skipped in that case.
     * The text view is not reset here.
     */
    private void removeView() {
        try {
            mWindowManager.removeView(this);
            mLightRightSide.setVisibility(View.GONE);
            mLightLeftSide.setVisibility(View.GONE);
            mLightCenterLong.setVisibility(View.GONE);
            mLightCenterShort.setVisibility(View.GONE);
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns at once; the window goes away only when the last centre flash of animateOut ends,
     * about 300 ms later.
     */
    public void hide() {
        animateOut();
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public void show() {
        // The WindowManager rejects adding a view that is already attached, and a previous showing
        // may still be on screen. A hide still animating out would remove the new window when it
        // ends, so it is cancelled first.
        if (mOutAnimator != null) {
            mOutAnimator.cancel();
        }
        removeView(); // must remove first, then show.
        mWindowManager.addView(this, mParams);
        animateIn();
    }

    private static class ViewAnimatorEndListener implements Animator.AnimatorListener {

        public View mView;

        public ViewAnimatorEndListener(View view) {
            mView = view;
        }

        @Override public void onAnimationCancel(Animator arg0) {

        }

        /**
         * Hides the view when its animator finishes; a cancel also arrives here, since Android
         * calls onAnimationEnd after onAnimationCancel.
         */
        @Override public void onAnimationEnd(Animator arg0) {
            mView.setVisibility(View.INVISIBLE);

        }

        @Override public void onAnimationRepeat(Animator arg0) {

        }

        @Override public void onAnimationStart(Animator arg0) {

        }
    }

    private static class ViewAnimatorStartListener implements Animator.AnimatorListener {

        public View mView;

        public ViewAnimatorStartListener(View view) {
            mView = view;
        }

        @Override public void onAnimationCancel(Animator arg0) {

        }

        @Override public void onAnimationEnd(Animator arg0) {

        }

        @Override public void onAnimationRepeat(Animator arg0) {

        }

        /**
         * The views are created invisible, so this is what first makes each one appear once its
         * animator reports a start.
         */
        @Override public void onAnimationStart(Animator arg0) {
            mView.setVisibility(View.VISIBLE);
        }
    }
}
