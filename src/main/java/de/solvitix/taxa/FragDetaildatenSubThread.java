/*
 * Refreshes the detail-data page from live meter state. The task does no background work, so
 * everything happens in onPostExecute, which Android runs on the main thread. That method reads
 * static TaxameterService fields and the bound service instance held by MainActivity, then writes
 * into the caller fragment's TextViews. FragmentDetaildaten.displayData starts one such task on
 * each timer tick.
 */
package de.solvitix.taxa;

import android.graphics.Color;
import android.os.AsyncTask;

public class FragDetaildatenSubThread extends AsyncTask<String, String, String> {
    FragmentDetaildaten caller=null;
    Helper helper = new Helper();
    FragDetaildatenSubThread(FragmentDetaildaten caller) {
        super();
        this.caller = caller;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Values are filled in only while the service runs and MainActivity holds its instance;
     * otherwise the views keep their last text. In both cases the status bar is removed.
     */
    @Override
    protected void onPostExecute(String result) {
        if(TaxameterService.running && MainActivity.mTaxameterService != null) {
            long verstrichen = 0;
            TaxameterService ts = MainActivity.mTaxameterService;

            // A positive start time marks a running trip. The elapsed value is shown raw, in the
            // same units as currentTimeMillis: a start 1500 ms ago shows "1500".
            if (TaxameterService.startzeit > 0) {
                // Laufende Fahrt
                verstrichen = System.currentTimeMillis() - TaxameterService.startzeit;
                caller.laufzeit.setText("" + verstrichen);
            }

            // GPS Gültig oder nicht Gültig = Textfarbe
            if (caller.lastvalidgps != ts.validGPS) {
                caller.lastvalidgps = ts.validGPS;
                if(ts.validGPS){
                    caller.ftanzsat.setTextColor(Color.WHITE);
                    caller.ftgenauigkeit.setTextColor(Color.WHITE);
                    caller.ftgpsbreite.setTextColor(Color.WHITE);
                    caller.ftgpslaenge.setTextColor(Color.WHITE);
                    caller.ftgpsspeed.setTextColor(Color.WHITE);
                    caller.ftgpsentfernung.setTextColor(Color.WHITE);

                    caller.anzsat.setTextColor(Color.WHITE);
                    caller.genauigkeit.setTextColor(Color.WHITE);
                    caller.gpsbreite.setTextColor(Color.WHITE);
                    caller.gpslaenge.setTextColor(Color.WHITE);
                    caller.gpsspeed.setTextColor(Color.WHITE);
                    caller.gpsentfernung.setTextColor(Color.WHITE);
                }
                else{
                    caller.ftanzsat.setTextColor(Color.RED);
                    caller.ftgenauigkeit.setTextColor(Color.RED);
                    caller.ftgpsbreite.setTextColor(Color.RED);
                    caller.ftgpslaenge.setTextColor(Color.RED);
                    caller.ftgpsspeed.setTextColor(Color.RED);
                    caller.ftgpsentfernung.setTextColor(Color.RED);

                    caller.anzsat.setTextColor(Color.RED);
                    caller.genauigkeit.setTextColor(Color.RED);
                    caller.gpsbreite.setTextColor(Color.RED);
                    caller.gpslaenge.setTextColor(Color.RED);
                    caller.gpsspeed.setTextColor(Color.RED);
                    caller.gpsentfernung.setTextColor(Color.RED);
                }
            }
            caller.anzsat.setText("" + ts.anzSat);
            // Before any location exists, neuGPS is null and these four fields keep their previous
            // text.
            if(ts.neuGPS!=null) {
                caller.genauigkeit.setText("" + ts.neuGPS.getAccuracy());
                caller.gpsbreite.setText("" + MainActivity.df8nk.format(ts.neuGPS.getLatitude()));
                caller.gpslaenge.setText("" + MainActivity.df8nk.format(ts.neuGPS.getLongitude()));
                // Location.getSpeed is in metres per second; multiplying by 3.6 gives km/h,
                // truncated by the cast. For example, 10.0 m/s shows "36".
                caller.gpsspeed.setText("" + (long) (ts.neuGPS.getSpeed() * 3.6));
            }
            caller.gpsentfernung.setText("" + (long) TaxameterService.gesamtgpsDist);

            caller.kalkentfernung.setText("" + (long) ts.finalDist);
            // Integer division truncates, so a waiting time of 1999 shows "1".
            caller.wartezeit.setText("" + TaxameterService.gesamtwartezeit / 1000);

            long gespreis;
            // Prices are whole hundredths in long fields. The displayed distance price includes
            // the base price, and dividing by 100.0 turns 1250 into 12.5 before df2nk formats it.
            long streckenpreis = TaxameterService.tarifrunning.grundpreis + TaxameterService.tarifrunning.streckenpreis;
            caller.streckenpreis.setText("" + MainActivity.df2nk.format(streckenpreis / 100.0));

            caller.wartepreis.setText(""+ MainActivity.df2nk.format(TaxameterService.tarifrunning.wartezeitpreis / 100.0));

            // The total adds the base, distance, waiting and surcharge components, e.g.
            // 350+800+100+0 = 1250, shown as 12.5 formatted.
            gespreis = TaxameterService.tarifrunning.grundpreis + TaxameterService.tarifrunning.streckenpreis +
                    TaxameterService.tarifrunning.wartezeitpreis + TaxameterService.tarifrunning.zuschlag;

            caller.gespreis.setText("" + MainActivity.df2nk.format(gespreis / 100.0));

            // The grace period counts as active only while its flag is set and the current time is
            // still before endKarenzzeit.
            if (TaxameterService.karenzzeitaktiv && System.currentTimeMillis() < ts.endKarenzzeit)
                caller.karenzzeit.setText(R.string.ft_aktiv);
            else
                caller.karenzzeit.setText(R.string.ft_nichtaktiv);
        }
        helper.removeStatusBar();
    }



    @Override
    protected String doInBackground(String... args) {
		return null;
    }
}
