package com.garsavex.activities.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

/**
 * A standard alert. Arguments: "title", "message", "positive_button" / "negative_button" /
 * "neutral_button" (a String, or an int string resource id), "positive_color" (int) and
 * "icon_resid" (int). A button without a label is not shown.
 */
public class AlertDialogFragment extends AbstractDialogFragment {
    protected static final String KEY_TITLE = "title";
    protected static final String KEY_MESSAGE = "message";
    protected static final String KEY_POSITIVE_BUTTON = "positive_button";
    protected static final String KEY_NEGATIVE_BUTTON = "negative_button";
    protected static final String KEY_NEUTRAL_BUTTON = "neutral_button";
    protected static final String KEY_POSITIVE_COLOR = "positive_color";
    protected static final String KEY_ICON_RESID = "icon_resid";

    public static AlertDialogFragment newInstance(Bundle args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public AlertDialogFragment setOnClickListener(DialogInterface.OnClickListener listener) {
        super.setOnClickListener(listener);
        return this;
    }

    @Override
    public AlertDialogFragment setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        return this;
    }

    @Override
    public AlertDialogFragment setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = args.getString(KEY_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }

        CharSequence message = getMessageText(args.getString(KEY_MESSAGE));
        if (message != null) {
            builder.setMessage(message);
        }

        int iconResId = args.getInt(KEY_ICON_RESID, 0);
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }

        View customView = onCreateCustomView(savedInstanceState);
        if (customView != null) {
            builder.setView(customView);
        }

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogInterface.OnClickListener listener = getOnClickListener();
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        };

        String positive = getButtonText(args, KEY_POSITIVE_BUTTON);
        if (positive != null) {
            builder.setPositiveButton(positive, clickListener);
        }
        String negative = getButtonText(args, KEY_NEGATIVE_BUTTON);
        if (negative != null) {
            builder.setNegativeButton(negative, clickListener);
        }
        String neutral = getButtonText(args, KEY_NEUTRAL_BUTTON);
        if (neutral != null) {
            builder.setNeutralButton(neutral, clickListener);
        }

        final AlertDialog dialog = builder.create();

        if (args.containsKey(KEY_POSITIVE_COLOR)) {
            final int positiveColor = args.getInt(KEY_POSITIVE_COLOR);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (button != null) {
                        button.setTextColor(positiveColor);
                    }
                }
            });
        }

        return dialog;
    }

    /** The text shown as the message; subclasses may format it. */
    protected CharSequence getMessageText(String message) {
        return message;
    }

    /** A view shown below the message, or null. */
    protected View onCreateCustomView(Bundle savedInstanceState) {
        return null;
    }

    /** The label under the key: a String, or an int string resource id. */
    private String getButtonText(Bundle args, String key) {
        Object value = args.get(key);
        if (value instanceof Integer) {
            return getString((Integer) value);
        }
        return value instanceof String ? (String) value : null;
    }
}
