package de.solvitix.taxa;

import android.os.AsyncTask;
import android.view.View;

/**
 * Drives the main meter display from live service state on the main thread. doInBackground does
 * nothing, so onPostExecute performs all the work on the caller FragmentTaxameter's views.
 */
public class FragTaxameterSubThread extends AsyncTask<String, String, String> {
    FragmentTaxameter caller;
    Helper helper = new Helper();
    FragTaxameterSubThread(FragmentTaxameter caller) {
        super();
        this.caller = caller;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The ad view is only ever made visible here, never hidden. All other updates need the service
     * instance to be present.
     */
    @Override
    protected void onPostExecute(String result) {
        if(MainActivity.mTaxameterService!=null && MainActivity.mTaxameterService.showAds) {
            // Werbung wenn möglich
            caller.adView.setVisibility(View.VISIBLE);
        }

        if (MainActivity.mTaxameterService != null) {
            // Blinken der Symbole
            if(caller.on) {
                // Signalisiere GPS und Beschleunigung
                caller.gpsSymbol.setVisibility(View.VISIBLE);
                caller.driveSymbol.setVisibility(View.VISIBLE);
                caller.on = false;
            }
            else {
                // GPS nicht anzeigen wenn nicht vorhanden
                if(!MainActivity.mTaxameterService.validGPS){
                    caller.gpsSymbol.setVisibility(View.INVISIBLE);
                }
                // Beschleunigung nicht anzeigen wenn nicht vorhanden
                if(MainActivity.mTaxameterService.aktspeed < MainActivity.mTaxameterService.minspeed) {
                    caller.driveSymbol.setVisibility(View.INVISIBLE);
                }

                caller.on = true;
            }

            // Without a GPS fix, placeholders replace the fare, surcharge and tariff, so no price
            // appears before positioning works.
            if(!TaxameterService.gpsFix){
                caller.fahrpreis.setText("-,--");
                caller.zuschlag.setText("-,--");
                caller.tarif.setText("--");
                caller.tariftxt.setText("");
            }
            else {
                caller.fahrpreis.setText(TaxameterService.preis);
                caller.zuschlag.setText(TaxameterService.zuschlag);
                caller.tarif.setText("" + TaxameterService.tarifrunning.tarifid);
                caller.tariftxt.setText("" + TaxameterService.tarifrunning.tarifname);
            }

            // A modus value outside these three cases leaves the label unchanged; a null modus
            // makes the String switch throw NullPointerException.
            switch (TaxameterService.modus){
                case "KASSE":
                    caller.modus.setText(MainActivity.main.getResources().getString(R.string.modus_kasse));
                break;
                case "FAHRT":
                    caller.modus.setText(MainActivity.main.getResources().getString(R.string.modus_fahrt));
                break;
                case "FREI":
                    caller.modus.setText(MainActivity.main.getResources().getString(R.string.modus_frei));
                break;
            }
            // setScaleY(-1) flips the whole page vertically for mirrored display; 1 restores
            // normal orientation on every call.
            if(MainActivity.einstellung.hud)
                caller.view.setScaleY(-1);
            else
                caller.view.setScaleY(1);
        }

        helper.removeStatusBar();
    }

    @Override
    protected String doInBackground(String... args) {
        return null;
    }
}
