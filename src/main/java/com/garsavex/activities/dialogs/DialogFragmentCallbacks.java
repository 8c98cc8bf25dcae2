package com.garsavex.activities.dialogs;

import android.content.DialogInterface;

/**
 * Implemented by a host activity that hands out the listeners of its dialogs by fragment tag, so
 * that a dialog recreated after a configuration change gets its listeners back.
 */
public interface DialogFragmentCallbacks {
    DialogInterface.OnClickListener getOnClickListener(String tag);

    DialogInterface.OnCancelListener getOnCancelListener(String tag);

    DialogInterface.OnDismissListener getOnDismissListener(String tag);
}
