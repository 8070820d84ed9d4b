/*
 * Builds an AlertDialog with the help title, the help text and a button that only dismisses it. As
 * a DialogFragment, it is restored by the fragment manager after a configuration change.
 */
package com.teltatra.insdownload.UT;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.teltatra.insdownload.R;

/**
 * How the app is used, shown on the first run and from the Help menu item.
 */
public class HelpDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.help_title)
                .setMessage(R.string.help_text)
                .setPositiveButton(R.string.dialog_button_close, null)
                .create();
    }
}
