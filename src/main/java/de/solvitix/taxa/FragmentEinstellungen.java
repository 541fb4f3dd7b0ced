/*
 * Shows and edits the settings object held in the static MainActivity.einstellung. onCreateView
 * inflates the layout and binds the widgets, and onViewCreated then fills them through
 * displayData, which turns stored milliseconds into seconds and minutes and enables the fields
 * only when MainActivity.main.anzeigeModus is false. When the tab becomes visible,
 * setUserVisibleHint switches to display mode, rebuilds the options menu through updateMenu and
 * refreshes the fields. plausi checks the text of each numeric field against fixed ranges and
 * reports the first failure. speichern writes the fields back, scaling by the same factors
 * displayData divides by; it does not repeat plausi's range checks.
 */
package de.solvitix.taxa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class FragmentEinstellungen extends Fragment {

            /**
             * Shared helper used here for error dialogs, number parsing, the navigation bar and
             * writing values back.
             */
            Helper helper = new Helper();
            /**
             * The widget fields below stay null until onCreateView binds them, so displayData,
             * plausi and speichern must not run before that.
             */
            EditText accuracy;
            EditText anzfirstfix;
            EditText gpstimeout;
            EditText maintimeout;
            EditText korrsatz;
            CheckBox warnung;
            CheckBox verlassen;
            CheckBox tastenton;
            CheckBox hud;
            CheckBox immersive;
            Button initEinstellung;
            Button initTarif;
            /**
             * Kept so setUserVisibleHint can tell whether the layout exists yet; it is null until
             * onCreateView has run.
             */
            View view;

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
                        // attachToRoot is false because the fragment machinery adds the returned
                        // view to the container itself.
                        view=inflater.inflate(R.layout.settings,container,false);
                    super.onCreate(savedInstanceState);
                    // Publishes this instance in a static field, so code elsewhere can reach the
                    // current settings fragment.
                    MainActivity.fEinstellungen=this;
                    // Keeps this instance across configuration changes; onCreateView still runs
                    // again for each new view and rebinds every widget field.
                    setRetainInstance(true);
                        accuracy=view.findViewById(R.id.accuracy);
                        anzfirstfix=view.findViewById(R.id.gpsfirstfix);
                        gpstimeout=view.findViewById(R.id.gpstimeout);
                        maintimeout=view.findViewById(R.id.maintimeout);
                        korrsatz=view.findViewById(R.id.korrsatz);
                        warnung=view.findViewById(R.id.warnung);
                        verlassen=view.findViewById(R.id.verlassen);
                        tastenton=view.findViewById(R.id.tastenton);
                        hud=view.findViewById(R.id.hud);
                        immersive=view.findViewById(R.id.immersive);
                        return view;
                }



            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                // Fills the fields once the layout exists, which covers a visibility hint that
                // arrived while view was still null.
                displayData();
                    }

            @Override
            public void onResume(){
                super.onResume();
                }

            @Override
            public void onPause(){

                super.onPause();
                }

            /**
             * Resets the menu flags, then sets entry 0 in display mode or entries 1 and 2 in edit
             * mode. invalidateOptionsMenu makes the activity rebuild its options menu, so the new
             * flags take effect.
             */
            public void updateMenu(){

                    MainActivity.main.clearMenu();
                    if (MainActivity.main.anzeigeModus) {
                            MainActivity.main.menuepunkt[0]=true;      }
                        else{
                                MainActivity.main.menuepunkt[1]=true;
                                MainActivity.main.menuepunkt[2]=true;      }
                    MainActivity.main.invalidateOptionsMenu();
                }

            /**
             * The pager calls this with true when this page is shown and with false when it is
             * left; the static visible flag lets other code check which page is current.
             */
            @Override
            public void setUserVisibleHint(boolean visible)
                {
                if (visible)
                    {
                            MainActivity.FragmentEinstellungenvisible=true;
                            // The display mode is set before updateMenu and displayData, because
                            // both read it. When the tab becomes visible, it therefore shows the
                            // read-only menu and disabled fields. Before the view exists,
                            // onViewCreated fills it.
                            MainActivity.main.anzeigeModus=true;
                            updateMenu();
                            if (view != null) displayData();
                            // Brings back the bars and the navigation bar when the page is shown.
                            MainActivity.main.showbars(true);
                            helper.showNavBar();
                            }
                        else{
                                // Only the flag is cleared on hide; the mode, menu and field
                                // contents are left as they are.
                                MainActivity.FragmentEinstellungenvisible=false;
                                }
                }


                /**
                 * Copies the stored settings into the widgets, dividing gpsTimeout by 1000 and
                 * servicetimeout by 60000, so 5000 shows as 5 and 1800000 shows as 30. The
                 * division is on whole numbers, so 1500 shows as 1.
                 */
                public void displayData() {
                            // The cast to long drops any fractional part, so 12.7 would show as
                            // 12.
                            accuracy.setText(""+(long) MainActivity.einstellung.maxAccuracy);
                            anzfirstfix.setText(""+MainActivity.einstellung.anzfirstfix);
                            gpstimeout.setText(""+MainActivity.einstellung.gpsTimeout/1000);
                            maintimeout.setText(""+MainActivity.einstellung.servicetimeout/60000);
                            korrsatz.setText(""+MainActivity.einstellung.korrsatz);
                            warnung.setChecked(MainActivity.einstellung.warnung);
                            verlassen.setChecked(MainActivity.einstellung.verlassen);
                            tastenton.setChecked(MainActivity.einstellung.tastenton);
                            hud.setChecked(MainActivity.einstellung.hud);
                            immersive.setChecked(MainActivity.einstellung.immersive);
                            // Every field and checkbox uses the same rule: it is editable only
                            // when display mode is off.
                            accuracy.setEnabled(!MainActivity.main.anzeigeModus);
                            anzfirstfix.setEnabled(!MainActivity.main.anzeigeModus);
                            gpstimeout.setEnabled(!MainActivity.main.anzeigeModus);
                            maintimeout.setEnabled(!MainActivity.main.anzeigeModus);
                            korrsatz.setEnabled(!MainActivity.main.anzeigeModus);
                            warnung.setEnabled(!MainActivity.main.anzeigeModus);
                            verlassen.setEnabled(!MainActivity.main.anzeigeModus);
                            tastenton.setEnabled(!MainActivity.main.anzeigeModus);
                            hud.setEnabled(!MainActivity.main.anzeigeModus);
                            immersive.setEnabled(!MainActivity.main.anzeigeModus);
                        }



                /**
                 * Checks the fields in a fixed order and stops at the first failure. Each failure
                 * shows an error with the common title message031 and a text specific to the
                 * check, puts focus on the offending field and returns false. It returns true only
                 * when every check passes.
                 */
                public boolean plausi() {

                            // An empty field is caught by the length test before parsing, so each
                            // field gets its own "missing" message rather than a parse result.
                            if (accuracy.getText().length() < 1) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message013));
                                        accuracy.requestFocus();
                                        return false;
                                        }
                            // The parsed value is truncated toward zero before the comparison, so
                            // "0.5" becomes 0 and is rejected, while "500.9" becomes 500 and
                            // passes the upper limit below.
                            if ((long) (1 * helper.getDoubleFromText(accuracy)) == 0) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message011));
                                        accuracy.requestFocus();
                                        return false;
                                        }
                            if ((long) (1 * helper.getDoubleFromText(accuracy)) > 500) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message012));
                                        accuracy.requestFocus();
                                        return false;
                                        }
                            // The number of first fixes must truncate to a value from 1 to 20.
                            if (anzfirstfix.getText().length() < 1) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message005));
                                        anzfirstfix.requestFocus();
                                        return false;
                                        }
                            if ((long) (1 * helper.getDoubleFromText(anzfirstfix)) == 0) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message003));
                                        anzfirstfix.requestFocus();
                                        return false;
                                        }
                            if ((long) (1 * helper.getDoubleFromText(anzfirstfix)) > 20) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message004));
                                        anzfirstfix.requestFocus();
                                        return false;
                                        }
                            // The GPS timeout is entered in seconds and must truncate to a value
                            // from 1 to 10; speichern later scales it by 1000.
                            if (gpstimeout.getText().length() < 1) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message016));
                                        gpstimeout.requestFocus();
                                        return false;
                                       }
                            if ((long) (1 * helper.getDoubleFromText(gpstimeout)) == 0) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message014));
                                        gpstimeout.requestFocus();
                                        return false;
                                        }
                            if ((long) (1 * helper.getDoubleFromText(gpstimeout)) > 10) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message015));
                                        gpstimeout.requestFocus();
                                        return false;
                                        }
                            // The service timeout is entered in minutes and has no zero check, so
                            // 0 passes; only values above 60 are rejected.
                            if (maintimeout.getText().length() < 1) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message023));
                                        maintimeout.requestFocus();
                                        return false;
                                        }
                            if ((long) (1 * helper.getDoubleFromText(maintimeout)) > 60) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message022));
                                        maintimeout.requestFocus();
                                        return false;
                                        }
                            // The correction value must truncate to a value from -50 to 100.
                            if (korrsatz.getText().length() < 1) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message021));
                                        korrsatz.requestFocus();
                                        return false;
                                        }
                            if ((long) (1 * helper.getDoubleFromText(korrsatz)) > 100) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message019));
                                        korrsatz.requestFocus();
                                        return false;
                                    }
                            if ((long) (1 * helper.getDoubleFromText(korrsatz)) > 100) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message019));
                                        korrsatz.requestFocus();
                                        return false;
                                    }
                            // The bound is inclusive after truncation toward zero: -50 passes,
                            // -50.9 truncates to -50 and passes, and -51 is rejected.
                            if ((long) (1 * helper.getDoubleFromText(korrsatz)) < -50) {
                                        helper.showError(
                                                MainActivity.main.getResources().getString(R.string.message031),
                                                MainActivity.main.getResources().getString(R.string.message020));
                                        korrsatz.requestFocus();
                                        return false;
                                        }
                            return true;
                }

            /**
             * Writes the widgets back into MainActivity.einstellung and returns false if a numeric
             * field could not be converted. The second argument to checkLong is 1000 for the GPS
             * timeout and 60000 for the service timeout, matching the divisors in displayData, so
             * a shown 5 is written back as 5000 when that argument acts as a multiplier.
             */
            public boolean speichern() {
                        boolean result = true;
                        // Assignments happen one at a time. If checkLong throws partway through,
                        // the fields already assigned keep their new values and the later numeric
                        // fields keep their old values.
                        try {
                            MainActivity.einstellung.maxAccuracy=helper.checkLong(accuracy,1);
                            MainActivity.einstellung.anzfirstfix=(int) helper.checkLong(anzfirstfix,1);
                            MainActivity.einstellung.gpsTimeout=(int) helper.checkLong(gpstimeout,1000);
                            MainActivity.einstellung.servicetimeout=(int) helper.checkLong(maintimeout,60000);
                            MainActivity.einstellung.korrsatz=(int) helper.checkLong(korrsatz,1);
                            }
                        catch(Helper.CheckException e) {
                            result=false;
                            }
                            // The checkboxes are stored whether or not the numeric conversion
                            // succeeded.
                            MainActivity.einstellung.warnung=warnung.isChecked();
                            MainActivity.einstellung.verlassen=verlassen.isChecked();
                            MainActivity.einstellung.tastenton=tastenton.isChecked();
                            MainActivity.einstellung.hud=hud.isChecked();
                            MainActivity.einstellung.immersive=immersive.isChecked();
                    // False means at least one numeric setting was not updated, even though the
                    // checkbox settings were saved.
                    return result;
                }

            }
