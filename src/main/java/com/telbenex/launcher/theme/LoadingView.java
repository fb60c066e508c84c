/*
 * Full-screen splash view that draws a progress ring around the app icon, with a percentage line
 * and a status line beneath it. On first attach, step one animates from 0 to 70% in 500 ms. On an
 * EU phone without recorded consent, the consent dialog then opens, and its agree or disagree
 * callback starts the end animation; otherwise the host starts it by calling adLoadingEnd. The end
 * animation runs from 70 to 100% only once, then calls the completion listener. onDraw reads
 * mDegree and mLoadingText, which only the animators change.
 */
package com.telbenex.launcher.theme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.telbenex.launcher.cmbase.utils.AppEnvUtils;
import com.telbenex.launcher.theme.base.view.EuropeProtocolDialog;
import com.neon.weed.skull.theme3d.R;

/**
 * 第三方主题的加载进程动画中欧盟协议适配使用的自定义view
 */

public class LoadingView extends RelativeLayout {
    /**
     * Instance initializers run after the RelativeLayout constructor has finished, so
     * getResources() is already usable here.
     */
    private final String LOADING_TEXT_STEP_1 = getResources().getString(R.string.loading_step1);
    private final String LOADING_TEXT_STEP_2 = getResources().getString(R.string.loading_step2);
    private final String LOADING_TEXT_STEP_3 = getResources().getString(R.string.loading_step3);

    /**
     * Progress values are fractions of a full ring. 0.7 is where step one stops and the end
     * animation begins.
     */
    private static final float LOADING_STEP_1_DEGREE = 0.3f;
    private static final float LOADING_STEP_2_DEGREE = 0.7f;

    private static final long STEP1_ANIMATION_DURATION = 500;//动画时长
    private static final long STEP2_ANIMATION_DURATION = 5000;//欧盟第二部动画时长
    private static final long STEP2_ANIMATION_NORMAL_DURATION = 300;//普通进度条动画时长

    public interface OnCompleteListener {
        void onComplete();
    }

    private OnCompleteListener mOnCompleteListener;//广告接口回调

    private EuropeProtocolDialog mEuropeUnionDialog;  //欧盟协议弹窗
    private ValueAnimator loadingEndAnimator;
    /**
     * True only on an EU phone whose preferences show no earlier agreement. It is set once in init
     * and stays true even after the user agrees in the dialog.
     */
    private boolean isEuropeUnionProtocol = true;//是否为欧盟协议
    private boolean isAgreeEuropeUnionProtocol = false;//是否是同意过欧盟协议
    /**
     * Guards startEndAnim so the end animation is created only once.
     */
    private boolean isExecuteEndAnim = false;
    private EuropeProtocolDialog.OnAgreeStateListener mAgreeListener;

    private RectF mCircleRectF;
    private Paint mCircleInnerPaint;
    private Paint mCirclePaint;
    /**
     * Progress fraction from 0 to 1 that drives both the ring sweep and the percentage text.
     */
    private float mDegree = 0f;
    private Paint mProgressPaint;
    private Paint mTitlePaint;
    private Bitmap mIconBitmap;
    private String mLoadingText;

    private ValueAnimator mStep1ValueAnimator;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The animation starts on first attach only; re-attaching keeps the existing animator, even
     * one that a detach stopped.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mStep1ValueAnimator == null) {
            startAnim();
        }
    }

    /**
     * Stops both animators without their end callbacks, so nothing runs for a closed screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mStep1ValueAnimator != null) {
            mStep1ValueAnimator.removeAllListeners();
            mStep1ValueAnimator.cancel();
        }
        if (loadingEndAnimator != null) {
            loadingEndAnimator.removeAllListeners();
            loadingEndAnimator.cancel();
        }
    }

    private void init() {
        SharedPreferences sp = getContext().getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE);
        // Both flags read the same "isAgreeEuropeUnionProtocol" key in the "isFirstLauncher"
        // preferences. The dialog is needed only when the phone is in the EU and that key is
        // false.
        isEuropeUnionProtocol = AppEnvUtils.isEuropeUnionPhone(getContext()) && !sp.getBoolean("isAgreeEuropeUnionProtocol", false);
        isAgreeEuropeUnionProtocol = sp.getBoolean("isAgreeEuropeUnionProtocol", false);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Horizontal placement uses the display width rather than the view width. (int)(d + 0.5f)
        // rounds the diameter before halving; for example, width 1080 and diameter 301 px give
        // left = 540 − 150 = 390 and right = 690.
        int left = width / 2 - (int) (getResources().getDimension(R.dimen.circle_diameter) + 0.5f) / 2;
        // The dialog is created only in the EU case. Every later use of it first checks
        // isEuropeUnionProtocol.
        if (isEuropeUnionProtocol) {
            initEuropeUnionView();
        }
        // Centres the whole block vertically: circle, percentage line and status line. The
        // circle's top therefore sits half of that total height above the middle of the screen.
        int top = height / 2 - (int) (getResources().getDimension(R.dimen.circle_diameter) + getResources().getDimension(R.dimen.progress_text_margin_top)
                + getResources().getDimension(R.dimen.progress_text_height) + getResources().getDimension(R.dimen.loading_text_margin_top)
                + getResources().getDimension(R.dimen.loading_text_height) + 0.5f) / 2;
        int right = width / 2 + (int) (getResources().getDimension(R.dimen.circle_diameter) + 0.5f) / 2;
        // The circle rect is a square whose side is the rounded diameter.
        int bottom = top + (int) (getResources().getDimension(R.dimen.circle_diameter) + 0.5f);
        mCircleRectF = new RectF(left, top, right, bottom);

        setBackgroundResource(R.drawable.blur_wallpaper);

        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStrokeWidth(getResources().getDimension(R.dimen.stroke_width));
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(getResources().getColor(R.color.full_white));
        mCircleInnerPaint = new Paint();
        mCircleInnerPaint.setAntiAlias(true);
        mCircleInnerPaint.setStyle(Paint.Style.FILL);
        mCircleInnerPaint.setColor(getResources().getColor(R.color.inner_circle_bg));
        //get ic_launch bitmap
        Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // The launcher icon is scaled to the icon_width × icon_height dimensions. For example, a
        // 192 px source with a 96 px target gives a scale of 0.5.
        int sourceWidth = sourceBitmap.getWidth();
        int sourceHeight = sourceBitmap.getHeight();
        int newHeight = (int) getResources().getDimension(R.dimen.icon_height);
        int newWidth = (int) getResources().getDimension(R.dimen.icon_width);
        float scaleWidth = newWidth / (float) sourceWidth;
        float scaleHeight = newHeight / (float) sourceHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        mIconBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceWidth, sourceHeight, matrix, true);
        // createBitmap may return the source itself when no scaling is needed. The source is
        // therefore recycled only when a new bitmap was made.
        if (mIconBitmap != sourceBitmap) {
            sourceBitmap.recycle();
        }
        mLoadingText = LOADING_TEXT_STEP_1;
        mProgressPaint = new Paint();
        mProgressPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setTextSize(getResources().getDimension(R.dimen.progress_text_size));
        mProgressPaint.setColor(getResources().getColor(R.color.full_white));
        mTitlePaint = new Paint();
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextSize(getResources().getDimension(R.dimen.loading_text_size));
        mTitlePaint.setColor(getResources().getColor(R.color.full_white));
    }

    /**
     * On agree, the view records consent locally, forwards it to the host's listener, and runs the
     * slow 5000 ms end phase. On disagree, it runs the 300 ms phase. In both cases the end
     * animation starts from the dialog, not from adLoadingEnd.
     */
    private void initEuropeUnionView() {
        mEuropeUnionDialog = new EuropeProtocolDialog(getContext());
        mEuropeUnionDialog.setThemeInfo(R.drawable.ic_launcher, getContext().getString(com.cmcm.adsdk.R.string.app_name));
        mEuropeUnionDialog.setAgreeListener(new EuropeProtocolDialog.OnAgreeStateListener() {
            @Override
            public void onAgree() {
                if (mAgreeListener != null) {
                    mAgreeListener.onAgree();
                }
                isAgreeEuropeUnionProtocol = true;
                startEndAnim();
            }

            @Override
            public void onDisAgree() {

                startEndAnim();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A FILL paint over 360° with useCenter false draws the filled inner disc that sits behind
        // the ring.
        canvas.drawArc(mCircleRectF, 0, 360, false, mCircleInnerPaint);
        drawProgress(canvas);
    }

    private void drawProgress(Canvas canvas) {
        // The ring starts at −90°, which is 12 o'clock, and sweeps clockwise. For example, mDegree
        // 0.5 gives a 180° arc and the label "50%".
        float sweepProgress = mDegree * 360f;
        canvas.drawArc(mCircleRectF, -90, sweepProgress, false, mCirclePaint);

        // Centres the scaled icon inside the circle rect.
        int iconLeft = (int) (mCircleRectF.left + (mCircleRectF.right - mCircleRectF.left - mIconBitmap.getWidth()) / 2.0f);
        int iconTop = (int) (mCircleRectF.top + (mCircleRectF.bottom - mCircleRectF.top - mIconBitmap.getHeight()) / 2.0f);
        canvas.drawBitmap(mIconBitmap, iconLeft, iconTop, null);

        // The cast truncates, so 0.999 shows "99%" and only the final value 1 shows "100%".
        int progressTextValue = (int) (mDegree * 100f);
        String progressText = progressTextValue + "%";
        float progressTextWidth = mProgressPaint.measureText(progressText);
        // Both text lines are centred on the view's width, whereas the circle is centred on the
        // display's width.
        float progressTextLeft = (getWidth() - progressTextWidth) / 2;
        // drawText takes a baseline. The percentage's baseline therefore sits at the bottom of a
        // progress_text_height line placed below the circle and its margin.
        float progressTextTop = mCircleRectF.top + getResources().getDimension(R.dimen.circle_diameter)
                + getResources().getDimension(R.dimen.progress_text_margin_top)
                + getResources().getDimension(R.dimen.progress_text_height);
        canvas.drawText(progressText, progressTextLeft, progressTextTop, mProgressPaint);

        // The status line's baseline stacks one more margin and line height below the percentage
        // line.
        float loadingTextTop = mCircleRectF.top + getResources().getDimension(R.dimen.circle_diameter)
                + getResources().getDimension(R.dimen.progress_text_margin_top)
                + getResources().getDimension(R.dimen.progress_text_height)
                + getResources().getDimension(R.dimen.loading_text_margin_top)
                + getResources().getDimension(R.dimen.loading_text_height);
        float loadingTextWidth = mTitlePaint.measureText(mLoadingText);
        float loadingTextLeft = (getWidth() - loadingTextWidth) / 2;
        canvas.drawText(mLoadingText, loadingTextLeft, loadingTextTop, mTitlePaint);
    }


    /**
     * Animates from 0 to 0.7 in 500 ms. When it ends, the consent dialog opens in the EU case;
     * without the protocol, the view holds at 70% until adLoadingEnd is called.
     */
    private void startAnim() {
        mStep1ValueAnimator = ValueAnimator.ofFloat(0, LOADING_STEP_2_DEGREE);
        mStep1ValueAnimator.setDuration(STEP1_ANIMATION_DURATION);
        mStep1ValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isEuropeUnionProtocol) {
                    mEuropeUnionDialog.setIsFromLoading(true);
                    mEuropeUnionDialog.show();
                }
            }
        });
        mStep1ValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mDegree = (float) animation.getAnimatedValue();
                // Forces the step-one text on every frame.
                mLoadingText = LOADING_TEXT_STEP_1;
                invalidate();
            }
        });
        mStep1ValueAnimator.start();
    }

    /**
     * Called by the host when its loading finishes. On a non-EU phone, the listener is stored and
     * fires when the 300 ms end phase completes. On an EU phone after agreeing in the dialog, a
     * running slow phase is jumped to its end and the listener is called directly. On an EU phone
     * before any choice, or after refusal, nothing happens.
     */
    public void adLoadingEnd(OnCompleteListener listener) {
        if (!isEuropeUnionProtocol) {
            //非欧盟直接继续走流程
            mOnCompleteListener = listener;
            startEndAnim();
        } else if (isAgreeEuropeUnionProtocol && loadingEndAnimator != null) {
            //欧盟同意过协议的好后续的动画加快
            if (loadingEndAnimator.isRunning()) {
                // Setting the play time to the full duration moves the value straight to 1.0.
                loadingEndAnimator.setCurrentPlayTime(STEP2_ANIMATION_DURATION);
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }
    }


    /**
     * Runs once only, from 70% to 100%, and stops a step-one animation that is still running. It
     * takes 5000 ms after consent, which leaves time for adLoadingEnd() to jump ahead, and 300 ms
     * after refusal or without the protocol.
     */
    private void startEndAnim() {
        if (!isExecuteEndAnim) {
            isExecuteEndAnim = true;
            if (mStep1ValueAnimator != null) {
                mStep1ValueAnimator.cancel();
            }
            // The end animation always starts from 0.7. If step one was cancelled early, the ring
            // jumps forward to that point.
            loadingEndAnimator = ValueAnimator.ofFloat(LOADING_STEP_2_DEGREE, 1f);
            if (isAgreeEuropeUnionProtocol) {
                loadingEndAnimator.setDuration(STEP2_ANIMATION_DURATION);
            } else {
                loadingEndAnimator.setDuration(STEP2_ANIMATION_NORMAL_DURATION);
            }

            loadingEndAnimator.start();
            loadingEndAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mDegree = (float) animation.getAnimatedValue();
                    // Status text is step three on phones that agreed or are outside the EU, and
                    // step two on an EU phone that refused. For example, a refusal shows the
                    // step-two text for 300 ms up to 100%.
                    if (isAgreeEuropeUnionProtocol || !AppEnvUtils.isEuropeUnionPhone(getContext())) {
                        //同意或者非欧盟显示ready...
                        mLoadingText = LOADING_TEXT_STEP_3;
                    } else {
                        mLoadingText = LOADING_TEXT_STEP_2;
                    }
                    invalidate();
                }

            });
            loadingEndAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // adLoadingEnd sets mOnCompleteListener only on non-EU phones. In the EU flow,
                    // it is non-null only if setOnCompleteListener was called.
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onComplete();
                    }
                }
            });
        }
    }

    /**
     * Returns false when the open consent dialog took the back press, and true when the host
     * should handle it.
     */
    public boolean onBackPressed() {
        if (isEuropeUnionProtocol && mEuropeUnionDialog != null && mEuropeUnionDialog.isShowing()) {
            mEuropeUnionDialog.onBackPressed();
            return false;
        }
        return true;
    }

    /**
     * Receives only the agree callback, which the dialog forwards before the end animation starts.
     * Disagree is not forwarded.
     */
    public void setAgreeListener(EuropeProtocolDialog.OnAgreeStateListener listener) {
        this.mAgreeListener = listener;
    }

    //广告接口回调
    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        // adLoadingEnd overwrites this listener on non-EU phones.
        this.mOnCompleteListener = onCompleteListener;
    }
}
