/*
 * Drives the taxameter screen, which shows fare, surcharge, tariff and mode. A 500 ms timer calls
 * displayData, and while the view exists each call starts a FragTaxameterSubThread for this
 * fragment to refresh the display. The timer is started from onViewCreated, onResume and on
 * becoming visible, and stopped on becoming hidden and in onDestroyView and onDestroy. A start
 * while a timer is already running does nothing, so timers never stack. A tap on the tariff button
 * calls tarifclicked with 1, while holding it posts tarifclicked with -1 every 500 ms until the
 * finger lifts.
 */
package de.solvitix.taxa;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentTaxameter extends Fragment {
    View view;
    TextView fahrpreis;
    TextView zuschlag;
    TextView tarif;
    TextView tariftxt;
    TextView modus;
    ImageView gpsSymbol;
    ImageView driveSymbol;
    ImageView modusButton;
    ImageView tarifButton;
    AdView adView;
    Helper helper = new Helper();




    private final String TAG = "FragmentTaxameter";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.taxameter, container, false);
        MainActivity.fTaxameter=this;
        gpsSymbol = view.findViewById(R.id.imageGPS);
        driveSymbol = view.findViewById(R.id.imageDrive);
        fahrpreis = view.findViewById(R.id.fahrpreis);
        zuschlag = view.findViewById(R.id.zuschlag);
        tarif = view.findViewById(R.id.tarif);
        tariftxt = view.findViewById(R.id.tariftxt);
        modus = view.findViewById(R.id.modus);
        modusButton = view.findViewById(R.id.modusButton);
        tarifButton = view.findViewById(R.id.tarifButton);
        // Both buttons hand their click to MainActivity, passing the clicked view.
        modusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.main.modusclicked(v);

            }
        });
        tarifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.main.tarifclicked(v,1);
            }
        });

        // A long press starts the repeating steps, and the touch listener below stops them on
        // ACTION_UP or ACTION_CANCEL.
        tarifButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                stillpressed=true;
                startPreviousTarif();

                return true;
            }
        });

        // Returns false so the touch still reaches the click and long-click listeners. This
        // listener only tracks press state and stops the repeat timer.
        tarifButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    stillpressed = true;
                    // PRESSED
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stillpressed = false;
                    // Setting the field to null lets the next long press create a new timer in
                    // startPreviousTarif.
                    if(clicktimer!=null) {
                        clicktimer.cancel();
                        clicktimer=null;
                    }
                    // RELEASED
                }
                return false;
            }
        });



        // Collects the device IDs that receive test ads. An MD5 of this device's ID is added only
        // when helper.testadsinstalled reports true.
        List<String> testDeviceIds = new ArrayList<String>();
        testDeviceIds.add("A0C9B6AF4D3133A3926186B1F827591B");
        if(helper.testadsinstalled(getActivity())) {
            testDeviceIds.add(helper.MD5(helper.getDeviceId(getActivity())));
        }
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        AdRequest adRequest = new AdRequest.Builder().build();
        MobileAds.setRequestConfiguration(configuration);
        adView =  view.findViewById(R.id.fusszeile);
        // Without pro, the listener is set and an ad is requested. In both branches the banner
        // view ends up GONE.
        if(!MainActivity.main.helper.checkPro()) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Log.d(TAG, "bannerFlop loaded");
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    Log.d(TAG, "bannerFlop closed");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // Code to be executed when an ad request fails.
                    Log.d("FragmentTaxameter", "AdView onAdFailedToLoad adError=" + loadAdError.toString());
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    Log.d("FragmentTaxameter", "AdView onAdOpened");
                }

                @Override
                public void onAdClicked() {
                    Log.d("FragmentTaxameter", "AdView onAdClicked");
                }

            });

            adView.loadAd(adRequest);
            adView.setVisibility(View.GONE);
        }else{
            adView.setVisibility(View.GONE);

        }

        // am Anfang wird auf ein GPS-Signal gewartet
        if(TaxameterService.gpsFix==false){
            Log.d("FragTaxameter","launch wait for gps");
            helper.waitForGPSDialog();
        }
         return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // viewpresent becomes true only here and false in onDestroyView. displayData does nothing
        // outside that span.
        viewpresent=true;
        startTaxameterTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fonts are applied on every resume. The timer start does nothing if a timer is already
        // running.
        setFont();
        startTaxameterTimer();
    }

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
        stopTimer();
        viewpresent=false;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if(isVisibleToUser) {
            MainActivity.FragmentTaxametervisible=true;
            MainActivity.main.showbars(false);
            startTaxameterTimer();
        }else{
            MainActivity.FragmentTaxametervisible=false;
            stopTimer();
        }
    }



    /**
     * Runs on the timer's background thread. Each call starts a separate FragTaxameterSubThread,
     * so a refresh is started every 500 ms while the view exists.
     */
    public void displayData(){
        if(viewpresent) {
            FragTaxameterSubThread subThread = new FragTaxameterSubThread(this);
            subThread.execute();
        }
    }


    //Lokaler Timer um die Anzeige zu aktualierne, alternativ updateGUI
    private Timer taxametertimer = null;
    /**
     * Timer runs its task on its own background thread. The delay 0 refreshes at once, and
     * schedule then waits 500 ms after each run, giving about two refreshes per second.
     */
    public void startTaxameterTimer() {
        if(taxametertimer == null) {
            taxametertimer = new Timer();
            taxametertimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    displayData();
                }
            }, 0, 500);
        }
    }

    private void stopTimer(){
        if(taxametertimer != null){
            taxametertimer.cancel();
            taxametertimer = null;
        }
    }

    /**
     * The handler belongs to the thread that creates the fragment. updateGUI posts displayData to
     * it instead of calling it directly.
     */
    final Handler myHandler = new Handler();
    final Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            displayData();
        }
    };

    private void updateGUI() {
        myHandler.post(myRunnable);
    }




    boolean viewpresent = false;


    private void setFont() {
        // The font asset is loaded again on every call and applied bold to all five display
        // fields. Focus is switched off on each of them.
        Typeface font = Typeface.createFromAsset(MainActivity.main.getAssets(), "fonts/digifaceregular.ttf");
        fahrpreis.setTypeface(font, Typeface.BOLD);
        zuschlag.setTypeface(font, Typeface.BOLD);
        tarif.setTypeface(font, Typeface.BOLD);
        tariftxt.setTypeface(font, Typeface.BOLD);
        modus.setTypeface(font,Typeface.BOLD);
        fahrpreis.setFocusable(false);
        zuschlag.setFocusable(false);
        tarif.setFocusable(false);
        tariftxt.setFocusable(false);
        modus.setFocusable(false);
    }

    boolean stillpressed=false;
    /**
     * Static, so all instances share one repeat timer and only one repeat sequence can run.
     */
    static Timer clicktimer;

    Handler myClickHandler = new Handler();
    int hidecount=0;


    private void startPreviousTarif() {
        if(clicktimer==null) {
            clicktimer = new Timer();
            // scheduleAtFixedRate with delay 0 steps at once on the long press and then every 500
            // ms. For example, holding 1.2 s after the long press gives three steps, at 0, 500 and
            // 1000 ms.
            clicktimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    backClick();
                }
            }, 0, 500);
        }
    }

    private void backClick(){

        // Runs on the timer thread, so the step is posted to the handler created with the
        // fragment.
        myClickHandler.post(myClickRunnable);

    }

    boolean on = true;
    private final Runnable myClickRunnable = new Runnable(){
        @Override
        public void run() {
            // Passes -1 where a tap passes 1, using the fragment's root view as the view.
            MainActivity.main.tarifclicked(view,-1);
        }

    };


}
