package com.garsavex.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches one input and passes its changes, with the input, to the current
 * {@link ViewTextWatcher} (none while it is null).
 */
public class ViewTextWatcherProxy implements TextWatcher {

    private final EditText mEditText;
    private ViewTextWatcher mViewTextWatcher;

    public ViewTextWatcherProxy(EditText editText) {
        mEditText = editText;
        mEditText.addTextChangedListener(this);
    }

    public void setViewTextWatcher(ViewTextWatcher viewTextWatcher) {
        mViewTextWatcher = viewTextWatcher;
    }

    public EditText getEditText() {
        return mEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mViewTextWatcher != null) {
            mViewTextWatcher.beforeTextChanged(mEditText, s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mViewTextWatcher != null) {
            mViewTextWatcher.onTextChanged(mEditText, s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mViewTextWatcher != null) {
            mViewTextWatcher.afterTextChanged(mEditText, s);
        }
    }
}
