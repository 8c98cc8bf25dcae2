package com.garsavex.activities.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A dialog with a progress bar. Arguments as {@link AlertDialogFragment}, plus "max_progress"
 * (-1 = indeterminate) and "is_cancelable". The negative button is the cancel button.
 */
public class ProgressDialogFragment extends AlertDialogFragment {
    private static final String KEY_MAX_PROGRESS = "max_progress";
    private static final String KEY_IS_CANCELABLE = "is_cancelable";
    private static final String KEY_PROGRESS = "progress";

    private ProgressBar mProgressBar;
    private int mProgress;
    private int mMax = -1;

    public static ProgressDialogFragment newInstance(Bundle args) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public ProgressDialogFragment setOnClickListener(DialogInterface.OnClickListener listener) {
        super.setOnClickListener(listener);
        return this;
    }

    @Override
    public ProgressDialogFragment setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        return this;
    }

    @Override
    public ProgressDialogFragment setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (savedInstanceState != null) {
            mMax = savedInstanceState.getInt(KEY_MAX_PROGRESS, args.getInt(KEY_MAX_PROGRESS, -1));
            mProgress = savedInstanceState.getInt(KEY_PROGRESS, 0);
        } else {
            mMax = args.getInt(KEY_MAX_PROGRESS, -1);
        }
        setCancelable(args.getBoolean(KEY_IS_CANCELABLE, false));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MAX_PROGRESS, mMax);
        outState.putInt(KEY_PROGRESS, mProgress);
    }

    @Override
    protected View onCreateCustomView(Bundle savedInstanceState) {
        boolean indeterminate = mMax < 0;
        mProgressBar = new ProgressBar(getActivity(), null,
                indeterminate ? android.R.attr.progressBarStyle : android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(indeterminate);
        if (!indeterminate) {
            mProgressBar.setMax(mMax);
            mProgressBar.setProgress(mProgress);
        }

        LinearLayout container = new LinearLayout(getActivity());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        container.setPadding(padding, padding / 2, padding, padding / 2);
        container.addView(mProgressBar, new LinearLayout.LayoutParams(
                indeterminate ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return container;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        if (mProgressBar != null && mMax >= 0) {
            mProgressBar.setProgress(progress);
        }
    }

    public int getProgress() {
        return mProgress;
    }

    public void setMax(int max) {
        mMax = max;
        if (mProgressBar != null && max >= 0) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(max);
            mProgressBar.setProgress(mProgress);
        }
    }

    public void setTitle(String title) {
        if (getArguments() != null) {
            getArguments().putString(KEY_TITLE, title);
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    @Override
    public void onDestroyView() {
        mProgressBar = null;
        super.onDestroyView();
    }
}
