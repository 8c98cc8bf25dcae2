package com.garsavex.activities.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * An alert whose message is HTML; its links can be tapped.
 */
public class HtmlTextDialogFragment extends AlertDialogFragment {

    public static HtmlTextDialogFragment newInstance(Bundle args) {
        HtmlTextDialogFragment fragment = new HtmlTextDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected CharSequence getMessageText(String message) {
        return message == null ? null : Html.fromHtml(message);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        TextView messageView = dialog != null ? (TextView) dialog.findViewById(android.R.id.message) : null;
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
