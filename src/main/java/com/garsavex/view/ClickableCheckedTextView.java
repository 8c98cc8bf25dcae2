/*
 * Makes a CheckedTextView clickable and focusable so that each click toggles its check mark and
 * reports the new state to one optional listener. Every constructor ends by calling init, which
 * installs that click handling.
 */
package com.garsavex.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;

public class ClickableCheckedTextView extends CheckedTextView {

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public ClickableCheckedTextView(Context context) {
        super(context);
        init();
    }

    public ClickableCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ClickableCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClickableCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * This installs the view's only click listener. A later setOnClickListener call from outside
     * would replace it and the view would stop toggling.
     */
    private void init() {
        setClickable(true);
        setFocusable(true);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggling first means isChecked() below reports the state after this click.
                toggle();

                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(ClickableCheckedTextView.this, isChecked());
                }
            }
        });
    }

    /**
     * Only one listener is held, so a new one replaces the old, and null stops notifications.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ClickableCheckedTextView checkedTextView, boolean isChecked);
    }
}
