// Stand-in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview, not
// served): a full-window overlay in the mask colour with a round hole around the target, the
// content text and a dismiss label. It is added to the activity's decor view by show(), removed
// by hide() (tap on the dismiss label, or anywhere when dismiss-on-touch is set) and tells its
// listener about both.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private static final int DEFAULT_MASK_COLOUR = Color.argb(240, 0, 0, 0);
    private static final int TARGET_PADDING_DP = 10;

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final LinearLayout mContentBox;
    private final TextView mContentTextView;
    private final TextView mDismissTextView;
    private Target mTarget;
    private int mMaskColour = DEFAULT_MASK_COLOUR;
    private boolean mDismissOnTouch;
    private boolean mUseAutoRadius = true;
    private int mRadius;
    private IShowcaseListener mListener;
    private boolean mDismissed;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        mMaskPaint.setStyle(Paint.Style.FILL);
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);

        int pad = dp(16);
        mContentBox = new LinearLayout(context);
        mContentBox.setOrientation(LinearLayout.VERTICAL);
        mContentBox.setPadding(pad, pad, pad, pad);
        mContentTextView = new TextView(context);
        mContentTextView.setTextSize(18);
        mDismissTextView = new TextView(context);
        mDismissTextView.setTextSize(16);
        mDismissTextView.setPadding(0, pad, 0, 0);
        mDismissTextView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                hide();
            }
        });
        mContentBox.addView(mContentTextView);
        mContentBox.addView(mDismissTextView);
        addView(mContentBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setTarget(Target target) {
        mTarget = target;
        requestLayout();
        invalidate();
    }

    public void show(Activity activity) {
        if (getParent() != null) return;
        mDismissed = false;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mListener != null) mListener.onShowcaseDisplayed(this);
    }

    public void hide() {
        if (mDismissed) return;
        mDismissed = true;
        removeFromWindow();
        if (mListener != null) mListener.onShowcaseDismissed(this);
    }

    public void removeFromWindow() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The text goes to the half of the screen the target is not in.
        if (mTarget != null) {
            Point p = mTarget.getPoint();
            LayoutParams lp = (LayoutParams) mContentBox.getLayoutParams();
            int gravity = p.y < (bottom - top) / 2 ? Gravity.BOTTOM : Gravity.TOP;
            if (lp.gravity != gravity) {
                lp.gravity = gravity;
                mContentBox.setLayoutParams(lp);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mMaskPath.reset();
        mMaskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (mTarget != null) {
            Point p = mTarget.getPoint();
            int[] own = new int[2];
            getLocationInWindow(own);
            mMaskPath.addCircle(p.x - own[0], p.y - own[1], radius(), Path.Direction.CW);
        }
        mMaskPaint.setColor(mMaskColour);
        canvas.drawPath(mMaskPath, mMaskPaint);
        super.onDraw(canvas);
    }

    private float radius() {
        if (!mUseAutoRadius || mTarget == null) return mRadius;
        Rect b = mTarget.getBounds();
        return Math.max(b.width(), b.height()) / 2f + dp(TARGET_PADDING_DP);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView mView;

        public Builder(Activity activity) {
            mView = new MaterialShowcaseView(activity);
        }

        public Builder setContentText(CharSequence text) {
            mView.mContentTextView.setText(text);
            mView.mContentTextView.setVisibility(text == null ? GONE : VISIBLE);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            mView.mDismissTextView.setText(text);
            mView.mDismissTextView.setVisibility(text == null ? GONE : VISIBLE);
            return this;
        }

        public Builder setMaskColour(int colour) {
            mView.mMaskColour = colour;
            return this;
        }

        public Builder setContentTextColor(int colour) {
            mView.mContentTextView.setTextColor(colour);
            return this;
        }

        public Builder setDismissTextColor(int colour) {
            mView.mDismissTextView.setTextColor(colour);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            mView.mDismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            mView.mListener = listener;
            return this;
        }

        public Builder setUseAutoRadius(boolean useAutoRadius) {
            mView.mUseAutoRadius = useAutoRadius;
            return this;
        }

        public Builder setRadius(int radius) {
            mView.mRadius = radius;
            return this;
        }

        public MaterialShowcaseView build() {
            return mView;
        }
    }
}
