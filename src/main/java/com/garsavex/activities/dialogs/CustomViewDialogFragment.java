package com.garsavex.activities.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * An alert that shows a custom view below its message (a prompt). The view is kept in a field,
 * not in the arguments, so it is gone after the dialog is recreated.
 */
public class CustomViewDialogFragment extends AlertDialogFragment {
    private View mCustomView;
    private Integer mSoftInputMode;

    public static CustomViewDialogFragment newInstance(Bundle args, View customView) {
        CustomViewDialogFragment fragment = new CustomViewDialogFragment();
        fragment.setArguments(args);
        fragment.mCustomView = customView;
        return fragment;
    }

    @Override
    public CustomViewDialogFragment setOnClickListener(DialogInterface.OnClickListener listener) {
        super.setOnClickListener(listener);
        return this;
    }

    @Override
    public CustomViewDialogFragment setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        return this;
    }

    @Override
    public CustomViewDialogFragment setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        return this;
    }

    public void setWindowSoftInputMode(int mode) {
        mSoftInputMode = mode;
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(mode);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (mSoftInputMode != null && window != null) {
            window.setSoftInputMode(mSoftInputMode);
        }
        return dialog;
    }

    @Override
    protected View onCreateCustomView(Bundle savedInstanceState) {
        if (mCustomView != null && mCustomView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
        }
        return mCustomView;
    }
}
