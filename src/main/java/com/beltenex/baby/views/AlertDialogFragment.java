/*
 * Builds a plain AlertDialog from the values passed to newInstance. The strings go into the
 * arguments bundle and the listeners go into fields, and onCreateDialog reads both back. A title
 * or button whose text is null is left out of the dialog.
 */
package com.beltenex.baby.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A simple alert shown as a DialogFragment: optional title, a message and one or two buttons.
 * A button without a listener just closes the dialog.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /** Listeners cannot go into the arguments bundle; they live as long as this instance. */
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;

    /**
     * For example, newInstance(null, "Saved", "OK", null, null, null) gives a dialog with no title
     * and a single OK button.
     */
    public static AlertDialogFragment newInstance(String title, String message,
                                                  String positiveText, DialogInterface.OnClickListener positiveListener,
                                                  String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveText);
        args.putString(ARG_NEGATIVE, negativeText);
        fragment.setArguments(args);
        fragment.mPositiveListener = positiveListener;
        fragment.mNegativeListener = negativeListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, an empty bundle makes every lookup below return null. The dialog then
        // has no title and no buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = args.getString(ARG_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(args.getString(ARG_MESSAGE));
        String positive = args.getString(ARG_POSITIVE);
        if (positive != null) {
            // When both button texts are null, the dialog has no buttons at all.
            builder.setPositiveButton(positive, mPositiveListener);
        }
        String negative = args.getString(ARG_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, mNegativeListener);
        }
        return builder.create();
    }
}
