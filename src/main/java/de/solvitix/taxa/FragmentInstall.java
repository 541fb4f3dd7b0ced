package de.solvitix.taxa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Hint shown once after a new version is installed (Helper.installDialog), with a single OK
 * button that only closes it.
 */
public class FragmentInstall extends DialogFragment {

    public static FragmentInstall newInstance() {
        return new FragmentInstall();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.ft_hinweis));
        builder.setMessage(getResources().getString(R.string.warnung));
        builder.setNeutralButton("OK", null);
        return builder.create();
    }
}
