/*
 * Shows live GPS, distance, time and price details for the running meter. A java.util.Timer fires
 * every 500 ms and calls displayData, which starts a FragDetaildatenSubThread whose onPostExecute
 * writes the current values into the TextViews bound in onCreateView. The timer is started from
 * onViewCreated, onResume and when the page becomes visible; it is stopped when the page is
 * hidden, the view is destroyed or the fragment is destroyed. The flag viewpresent gates every
 * tick, so ticks that arrive while no view exists do nothing.
 */
package de.solvitix.taxa;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentDetaildaten extends Fragment {
    final Handler myHandler = new Handler();

    View view;
    /**
     * At most one Timer exists at a time; null means stopped, and startDetailTimer relies on that.
     */
    private Timer timer;

    TextView ftanzsat, ftgenauigkeit, ftgpsbreite, ftgpslaenge, ftgpsspeed, ftgpsentfernung;
    TextView anzsat, genauigkeit, gpsbreite, gpslaenge, gpsspeed, gpsentfernung, kalkentfernung, wartezeit, laufzeit;
    TextView streckenpreis, wartepreis, gespreis;
    TextView karenzzeit;
    /**
     * True only between onViewCreated and onDestroyView or onDestroy. It keeps ticks from updating
     * views that no longer exist.
     */
    boolean viewpresent = false;
    /**
     * Remembered GPS validity that FragDetaildatenSubThread compares against. If the service is
     * not running at creation, it keeps its seed of true, so only a first invalid reading
     * recolours the fields (red).
     */
    boolean lastvalidgps = true;
    Helper helper = new Helper();


    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){

        view = inflater.inflate(R.layout.detaildaten, container, false);

        super.onCreate(savedInstanceState);
        // Registers this instance in a static field on MainActivity, so other code there can reach
        // the current page.
        MainActivity.fDetaildaten = this;
        // Keeps the fragment instance, and with it these fields, across configuration changes,
        // while the view is still rebuilt.
        setRetainInstance(true);

        getResources().getString(R.string.ft_gpson);
        // laufzeit is bound to R.id.accuracy; FragDetaildatenSubThread writes the elapsed trip
        // time there.
        laufzeit = view.findViewById(R.id.accuracy);

        anzsat = view.findViewById(R.id.anzsat);
        genauigkeit = view.findViewById(R.id.genauigkeit);
        gpsbreite = view.findViewById(R.id.gpsbreite);
        gpslaenge = view.findViewById(R.id.gpslaenge);
        gpsspeed = view.findViewById(R.id.gpsspeed);
        gpsentfernung = view.findViewById(R.id.gpsentfernung);
        kalkentfernung = view.findViewById(R.id.kalkentfernung);
        wartezeit = view.findViewById(R.id.wartezeit);
        streckenpreis = view.findViewById(R.id.streckenpreis);
        wartepreis = view.findViewById(R.id.wartepreis);
        gespreis = view.findViewById(R.id.gespreis);
        karenzzeit = view.findViewById(R.id.karenzzeit);

        ftanzsat = view.findViewById(R.id.ftanzsat);
        ftgenauigkeit = view.findViewById(R.id.ftgenauigkeit);
        ftgpsbreite = view.findViewById(R.id.ftgpsbreite);
        ftgpslaenge = view.findViewById(R.id.ftgpslaenge);
        ftgpsspeed = view.findViewById(R.id.ftgpsspeed);
        ftgpsentfernung = view.findViewById(R.id.ftgpsentfernung);

        TextView version=view.findViewById(R.id.detailversion);
        String strversion = getResources().getString(R.string.ft_laufzeitdaten);
        // The version label shows Pro or Free depending on the helper's checkPro result.
        if(MainActivity.main.helper.checkPro())
            version.setText(strversion + "( Pro V 5.17)");
        else
            version.setText(strversion + "( Free V 5.17)");

        // Sets the initial colours with the same rule as FragDetaildatenSubThread. It then stores
        // the state so the task recolours only on a later change.
        if (TaxameterService.running && MainActivity.mTaxameterService != null) {
            if(MainActivity.mTaxameterService.validGPS){
                ftanzsat.setTextColor(Color.WHITE);
                ftgenauigkeit.setTextColor(Color.WHITE);
                ftgpsbreite.setTextColor(Color.WHITE);
                ftgpslaenge.setTextColor(Color.WHITE);
                ftgpsspeed.setTextColor(Color.WHITE);
                ftgpsentfernung.setTextColor(Color.WHITE);

                anzsat.setTextColor(Color.WHITE);
                genauigkeit.setTextColor(Color.WHITE);
                gpsbreite.setTextColor(Color.WHITE);
                gpslaenge.setTextColor(Color.WHITE);
                gpsspeed.setTextColor(Color.WHITE);
                gpsentfernung.setTextColor(Color.WHITE);
            }
            else{
                ftanzsat.setTextColor(Color.RED);
                ftgenauigkeit.setTextColor(Color.RED);
                ftgpsbreite.setTextColor(Color.RED);
                ftgpslaenge.setTextColor(Color.RED);
                ftgpsspeed.setTextColor(Color.RED);
                ftgpsentfernung.setTextColor(Color.RED);

                anzsat.setTextColor(Color.RED);
                genauigkeit.setTextColor(Color.RED);
                gpsbreite.setTextColor(Color.RED);
                gpslaenge.setTextColor(Color.RED);
                gpsspeed.setTextColor(Color.RED);
                gpsentfernung.setTextColor(Color.RED);
            }
            lastvalidgps = MainActivity.mTaxameterService.validGPS;
        }

        return view;
    }



    /**
     * Marks the view as present before the first tick, because the timer's first run has no delay.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewpresent = true;
        startDetailTimer();
    }

    /**
     * Calls startDetailTimer, which does nothing if a timer is already running, so repeated
     * resumes never stack timers.
     */
    @Override
    public void onResume() {
        super.onResume();
        startDetailTimer();
    }

    /**
     * The timer keeps running while paused. Only hiding the page or destroying the view or the
     * fragment stops it.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The timer ends with the view; onViewCreated starts it again with a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewpresent = false;
        stopTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewpresent = false;
        stopTimer();
    }

    /**
     * Called with the page's visibility. Showing it also sets MainActivity's static flag and hides
     * the status bar. If this comes before the view exists, the timer runs, but displayData skips
     * until viewpresent is true.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            MainActivity.FragmentDetaildatenvisible = true;
            helper.removeStatusBar();
            startDetailTimer();
        } else {
            MainActivity.FragmentDetaildatenvisible = false;
            stopTimer();
        }
    }


    /**
     * Runs on the Timer's own thread and only starts the task; the views are touched in the task's
     * onPostExecute.
     */
    public void displayData(){
        if(viewpresent){
            new FragDetaildatenSubThread(this).execute();
        }
    }

    void startDetailTimer(){
        if (timer == null) {
            timer = new Timer();
            // Delay 0 and period 500 give a first tick at once and then two per second. At fixed
            // rate, late runs are followed by catch-up runs in quick succession.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Display
                    displayData();
                }
            }, 0, 500);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again. Resetting the field to null lets
     * startDetailTimer create a fresh one.
     */
    private void stopTimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }
}
