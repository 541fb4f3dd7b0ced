package de.solvitix.taxa;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shown while waiting for the first GPS fix. Its only button finishes the activity.
 */
public class FragmentWaitForGPS extends DialogFragment{

    AlertDialog dialog;
    Button cancel;
    Helper helper = new Helper();


    public static FragmentWaitForGPS newInstance() {
        return new FragmentWaitForGPS();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog restored from saved state is dismissed at once. A dialog is still built,
        // because this method must return one.
        if(savedInstanceState!=null){
            dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customTitle = inflater.inflate(R.layout.waitforgps, null);

        cancel = customTitle.findViewById(R.id.stopApp);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("FragmentWaitForGPS",  " cancel app onClick");
                getActivity().finish();

            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(customTitle);

        // Create the AlertDialog object and return it
        dialog = builder.create();
        return(dialog);

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dialog is dismissed whenever state is saved, so it never survives a recreation.
        dialog.dismiss();
    }
}
