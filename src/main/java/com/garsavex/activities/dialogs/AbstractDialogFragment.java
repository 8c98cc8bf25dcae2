package com.garsavex.activities.dialogs;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's dialogs. Holds the click, cancel and dismiss listeners; when none was set (for
 * example after the dialog was recreated) they are asked from a host activity that implements
 * {@link DialogFragmentCallbacks}, by this fragment's tag. The setters return the dialog, so they
 * can be chained.
 */
public abstract class AbstractDialogFragment extends DialogFragment {
    private DialogInterface.OnClickListener mOnClickListener;
    private DialogInterface.OnCancelListener mOnCancelListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    public AbstractDialogFragment setOnClickListener(DialogInterface.OnClickListener listener) {
        mOnClickListener = listener;
        return this;
    }

    public AbstractDialogFragment setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
        return this;
    }

    public AbstractDialogFragment setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
        return this;
    }

    protected DialogInterface.OnClickListener getOnClickListener() {
        if (mOnClickListener == null && getCallbacks() != null) {
            mOnClickListener = getCallbacks().getOnClickListener(getTag());
        }
        return mOnClickListener;
    }

    protected DialogInterface.OnCancelListener getOnCancelListener() {
        if (mOnCancelListener == null && getCallbacks() != null) {
            mOnCancelListener = getCallbacks().getOnCancelListener(getTag());
        }
        return mOnCancelListener;
    }

    protected DialogInterface.OnDismissListener getOnDismissListener() {
        if (mOnDismissListener == null && getCallbacks() != null) {
            mOnDismissListener = getCallbacks().getOnDismissListener(getTag());
        }
        return mOnDismissListener;
    }

    private DialogFragmentCallbacks getCallbacks() {
        FragmentActivity activity = getActivity();
        return activity instanceof DialogFragmentCallbacks ? (DialogFragmentCallbacks) activity : null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DialogInterface.OnCancelListener listener = getOnCancelListener();
        if (listener != null) {
            listener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        DialogInterface.OnDismissListener listener = getOnDismissListener();
        if (listener != null) {
            listener.onDismiss(dialog);
        }
    }
}
