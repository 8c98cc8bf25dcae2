package com.garsavex.view;

import android.text.Editable;
import android.widget.EditText;

/**
 * A TextWatcher that is also told which input changed (see {@link ViewTextWatcherProxy}).
 */
public interface ViewTextWatcher {
    void beforeTextChanged(EditText sender, CharSequence s, int start, int count, int after);

    void onTextChanged(EditText sender, CharSequence s, int start, int before, int count);

    void afterTextChanged(EditText sender, Editable s);
}
