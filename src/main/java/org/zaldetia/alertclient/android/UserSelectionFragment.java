/*
 * Shows a modal list dialog of string labels and reports the tapped row's index, or a fixed cancel
 * value, to an option listener. initialise must set the title, labels, cancel value and listener
 * before the dialog is built. onSaveInstanceState writes the same four values to the bundle, so
 * onCreateDialog can restore them when the fragment is recreated with empty fields. Each selection
 * path reports one value to the listener and then dismisses the dialog.
 */
package org.zaldetia.alertclient.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

import org.zaldetia.alertclient.IOptionSelectionListener;

/**
 * Dialog Fragment that lets the user pick one of a list of options
 */
public class UserSelectionFragment extends DialogFragment implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Bundle keys for the four saved values; saving and restoring must use the same key for each
     * value or the restore reads nothing.
     */
    final String TITLE = "TITLE";
    final String LABELS = "LABELS";
    final String CANCEL_CHOICE = "CANCEL-CHOICE";
    final String CHOICE_LISTENER = "CHOICE-LISTENER";

    private IOptionSelectionListener choiceListener;
    private String[] labels;
    /**
     * Passed to the listener in place of a row index when the dialog is cancelled, so it may lie
     * outside the label range.
     */
    private int cancelChoice;
    private String title;

    /**
     * Initialise the parameters
     *
     * @param title
     * @param labels
     * @param cancelChoice
     * @param choiceListener
     */
    public void initialise(final String title,
                           final String[] labels,
                           final int cancelChoice,
                           final IOptionSelectionListener choiceListener) {
        this.title = title;
        this.labels = labels;
        this.cancelChoice = cancelChoice;
        this.choiceListener = choiceListener;
        // With cancelable set to false, pressing back or touching outside does not dismiss the
        // dialog.
        this.setCancelable(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(TITLE, title);
        outState.putStringArray(LABELS, labels);
        outState.putInt(CANCEL_CHOICE, cancelChoice);
        outState.putSerializable(CHOICE_LISTENER, choiceListener);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void dismissAllowingStateLoss() {
        // getFragmentManager returns null once the fragment is no longer attached, and the dismiss
        // is skipped in that case.
        if (getFragmentManager() != null) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog
    onCreateDialog(Bundle savedInstanceState) {

        // A null title means initialise has not run on this instance, as after recreation, so the
        // four values are read back from the saved bundle under the same keys.
        if (title == null) {
            initialise(savedInstanceState.getString(TITLE),
                    savedInstanceState.getStringArray(LABELS),
                    savedInstanceState.getInt(CANCEL_CHOICE),
                    (IOptionSelectionListener) savedInstanceState.getSerializable(CHOICE_LISTENER));
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        // which is the index of the tapped row in labels, e.g. 2 for the third label; the listener
        // gets it before the dialog is dismissed.
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                choiceListener.optionSelected(which);
                dismissAllowingStateLoss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // On cancel, cancelChoice stands in for a row index, so the listener handles both
                // outcomes through one method.
                choiceListener.optionSelected(cancelChoice);
                dismissAllowingStateLoss();
            }
        });


        // Create the AlertDialog object
        Dialog dlg = builder.create();

        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {

                // Every branch returns false, so no key is consumed and the dialog's default key
                // handling still runs.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        return false;
                    case KeyEvent.KEYCODE_BACK:
                        return false;
                    default:
                        return false;
                }
            }

        });

        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

}
