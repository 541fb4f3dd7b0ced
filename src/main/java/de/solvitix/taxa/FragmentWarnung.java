/*
 * Shows a warning dialog titled with ft_hinweis and one "OK" button. Pressing it calls
 * MainActivity.main.onCreate2 with the activity's saved instance state.
 */
package de.solvitix.taxa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class FragmentWarnung extends DialogFragment {
   AlertDialog dialog=null;


    public static FragmentWarnung newInstance() {
        return new FragmentWarnung();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // "OK" is the neutral button label. Negative and positive are null, so only that button
        // appears.
        return createWarnDialog(getResources().getString(R.string.warnung),"OK",null,null);
    }


    /**
     * Each button is added only when its label is not null. The negative and positive buttons run
     * nothing of their own, so they only close the dialog.
     */
    private AlertDialog createWarnDialog(String message, String neutraler, String negativer, String positiver) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.ft_hinweis));
        builder.setMessage(message);
        if (neutraler != null) {
            builder.setNeutralButton(neutraler,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            MainActivity.main.onCreate2(MainActivity.main.mySavedInstanceState);

                        }
                    });
        }
        if (negativer != null) {
            builder.setNegativeButton(negativer,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
        }
        if (positiver != null) {
            builder.setPositiveButton(positiver,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
        }
        // The dialog is kept in the field and returned to onCreateDialog, which hands it to
        // DialogFragment.
        dialog = builder.create();
        return dialog;
    }
}
