/*
 * Main screen of a taximeter app: it hosts a ViewPager of fragments and publishes itself, the
 * fragments and shared state through static fields, so the fragments, TaxameterService and timers
 * can call back into it. Startup runs through onCreate, a one-time first-run warning, and then
 * onCreate2 once the permissions are granted; onCreate2 picks a storage root, loads settings, sets
 * up the pager, hides the system bars and starts data loading. Menu actions and button handlers
 * switch between display and edit mode, save or delete tariffs, and step the service's modus
 * through FREI, FAHRT and KASSE. Interstitial ads are loaded, reloaded after dismissal and shown
 * at most once per period, unless proVersion is set.
 */
package de.solvitix.taxa;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    private final String TAG = "MainActivity";
    /**
     * Posted to myHandler by werbung(), so it runs on the handler's looper and not on the Timer
     * thread. It reads main.proVersion when it runs, so a pro check made after the timer started
     * still suppresses the WerbeFenster activity. It needs main to be set, which onCreate does
     * first.
     */
    private static final Runnable myRunnable = new Runnable() {
        public void run() {
            boolean sd = main.proVersion;
            if (!sd) main.startActivity(new Intent(main, WerbeFenster.class));
        }
    };

    /**
     * Set in onCreate to the newest instance. Static callers such as myRunnable and the service
     * (through setMain) reach the activity through it, so after a recreation it points at the new
     * instance.
     */
    static MainActivity main;
    /**
     * Earliest wall-clock time in ms at which showAd may show an interstitial. It is static, so it
     * survives recreation, and onCreate only fills it while it is still null, at now plus period.
     */
    static Long nextwerbung;
    static boolean imHintergrund;
    static boolean erstwerbungerzeugt;
    static TaxameterService mTaxameterService;
    /**
     * Indexed by TaxameterService.tarif_index_running in tarifclicked, where the index is tarifid
     * minus 1.
     */
    static ArrayList<Tarif> tarifliste=null;
    /**
     * Grouping and decimal symbols come from the default locale; with English symbols 1234.5
     * formats as "1,234.50". df8nk has no grouping separator.
     */
    static DecimalFormat df2nk = new DecimalFormat("###,##0.00");
    static DecimalFormat df1nk = new DecimalFormat("###,##0.0");
    static DecimalFormat df4nk = new DecimalFormat("###,##0.0000");
    static DecimalFormat df8nk = new DecimalFormat("##0.00000000");
    static FragmentTarifuebersicht fTarifübersicht;
    static FragmentTarifdetail fTarifdetail;
    static FragmentEinstellungen fEinstellungen;
    static Timer werbetimer;

    static FragmentTaxameter fTaxameter;

    /**
     * Visibility flags for the pages; the menu actions and UiChangeListener only act on the
     * fragments whose flag is set.
     */
    static boolean FragmentTarifübersichtvisible;
    static boolean FragmentDetaildatenvisible;
    static boolean FragmentTarifdetailvisible;
    static boolean FragmentEinstellungenvisible;
    static boolean FragmentTaxametervisible;
    static FragmentDetaildaten fDetaildaten;

    static ExtEinstellungen einstellung;

    static ActionBar actionbar;
    static boolean lastbar; // Sichtbarkeit Menu-Bar
    /**
     * Created when the class is initialized and bound to that thread's Looper; it carries timer
     * ticks over to it.
     */
    static Handler myHandler = new Handler();

    boolean proVersion =false;
    String[] permission = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    boolean allgranted=false;
    private MainViewPagerAdapter vpa;
    boolean initDatarunning=false;
    static Typeface font;
    boolean newsettings=false;
    /**
     * 3*60*1000 = 180000 ms; period is 2*60*1000 = 120000 ms.
     */
    int delay=3*60*1000;
    int period=2*60*1000; // Time between 2 subsequent ads in milliseconds
    boolean configChange=false;

    /**
     * Chosen in onCreate2: external storage plus "/taxameter" when WRITE_EXTERNAL_STORAGE is
     * granted, otherwise the app's files directory. It stays empty if getCanonicalPath throws.
     */
    String rootpath="";
    static long lastTimeCanceledStatusBar;
    int runColor = Color.rgb(255,150,150);
    int normColor = Color.rgb(0,0,0);
    ViewPager viewPager = null;
    /**
     * Visibility of the five items of R.menu.actionmode, by item index 0 to 4. onCreateOptionsMenu
     * reads it, so changes only show after the menu is rebuilt.
     */
    boolean[] menuepunkt = new boolean[5];
    /**
     * True for display mode, false for edit mode. bearbeiten sets it to false; abbruch, a
     * successful speichern and a confirmed delete set it back to true.
     */
    boolean anzeigeModus = true;
    /**
     * On connect, the service is stored in the static mTaxameterService and given this activity
     * through setMain and setMainactive(true). A disconnect only clears mServiceBound, so
     * mTaxameterService keeps the old reference.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TaxameterService.MyBinder myBinder = (TaxameterService.MyBinder) service;
            mTaxameterService = myBinder.getService();
            mServiceBound = true;
            mTaxameterService.setMainactive(true);
            mTaxameterService.setMain(main);
        }
    };
    /**
     * Guards unbindService in onDestroy and stopTour, so only a connection that actually completed
     * gets unbound.
     */
    boolean mServiceBound = false;
    long lastTimeBack=0;
    Toast mtoast = null;
    MediaPlayer mp=null;
    /**
     * Read by UiChangeListener. While it is set and the detail or meter page is visible, the next
     * system UI change hides the bars again and clears the flag.
     */
    static boolean cancelNextStatusBar;
    static WindowInsetsControllerCompat  windowInsetsController;
    static InterstitialAd interstitialAd;
    boolean initData=false;
    int version = Build.VERSION.SDK_INT;

    Helper helper = new Helper();
    /**
     * True while a permission request is pending, so checkPermissions sends no second request
     * until the result arrives.
     */
    boolean asking=false;
    /**
     * Kept so that onRequestPermissionsResult can hand the original bundle to onCreate2.
     */
    Bundle mySavedInstanceState = null;

    /**
     * Sets main before anything else, so the code after it can use the static reference. On the
     * first run it stores the flag, shows helper.warnDialog and returns without calling onCreate2,
     * so the pager and data are not set up in that call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d("Main", "onCreate");

        main=this;
        mySavedInstanceState = savedInstanceState;
        // **********************************************************
        setContentView(R.layout.activity_main);
        actionbar = getSupportActionBar();
        // Only filled while null, so a recreated activity keeps the pending deadline.
        if (MainActivity.nextwerbung==null) MainActivity.nextwerbung = System.currentTimeMillis()+period;

        // proVersion still has its initial false here, since initData sets it later, so this call
        // always initializes the ad SDK and starts a load.
        loadAd();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With the default true, an install that has never stored the "fristRun" key counts as a
        // first run.
        firstRun = sharedPrefs.getBoolean("fristRun", true);
        if (firstRun){
            SharedPreferences.Editor e = sharedPrefs.edit();
            e.putBoolean("fristRun", false);
            firstRun=true;
            // commit writes at once, so the flag is stored before the warning dialog appears.
            e.commit();
            helper.warnDialog();
            return;
        }
        onCreate2(savedInstanceState);
    }

    boolean firstRun = true;


    public void onCreate2(Bundle savedInstanceState) {
        firstRun=false;
        asking=false;
        // The request is answered later; onRequestPermissionsResult calls onCreate2 again.
        if (checkPermissions(true) == false) {
            return;
        }
        // WRITE_EXTERNAL_STORAGE is not in the permission array, so the external path is used only
        // if that permission was granted some other way.
        File f = Environment.getExternalStorageDirectory();
        try {
            String rp = f.getCanonicalPath() + "/taxameter";
            if (checkPermissionExternalStorageDirectory()== false) {
                Log.d("MainActivity","app has no permisson for WRITE_EXTERNAL_STORAGE");
                File fi = getFilesDir();
                rootpath = fi.getPath();
            } else {
                Log.d("MainActivity","app has permisson for WRITE_EXTERNAL_STORAGE");
                main.rootpath = rp;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // initFileSystem comes after rootpath is chosen.
        try {
           helper.initFileSystem();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Settings are only read while the static einstellung is null, so a recreated activity
        // reuses the loaded settings. The newsettings message is shown once and the flag is then
        // cleared.
        if (einstellung == null) {
            helper.readEinstellungsdaten();
            if (newsettings) {
                Log.d("Main", "newsettings");
                newsettings = false;
                helper.showError(main.getResources().getString(R.string.message033), main.getResources().getString(R.string.message025));
            }
        }
        UiChangeListener();
        // A saved state means the activity was recreated. Rebinding points mTaxameterService and
        // the service's activity reference at this new instance.
        if (savedInstanceState != null) {
            // Not the first time
            configChange=true;
            Intent intent = new Intent(this, TaxameterService.class);
            bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
        } else {
            configChange=false;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ************************************************************************
        viewPager = findViewById(R.id.viewpager);
        // ************************************************************************
        vpa = new MainViewPagerAdapter( getSupportFragmentManager());
        viewPager.setAdapter(  vpa);

        // The app starts with the system bars and the action bar hidden.
        showbars(false);

        initData();
        // The single Toast that showToast and onBackPressed reuse.
        mtoast = Toast.makeText(getApplicationContext(),"", Toast.LENGTH_SHORT);

    } // Ende onCreate2

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("Main", "onStart imHintergrund=false;");
        // Long.MAX_VALUE tells TaxameterService that the activity is in the foreground; onStop
        // stores the real time instead.
        TaxameterService.mainInBackgroundSince = Long.MAX_VALUE;
        // allgranted is only true after checkPermissions has passed, so data is not loaded before
        // onCreate2 has run.
        if (allgranted) {
            initData();
            imHintergrund=false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Main", "onResume");
        if (allgranted) {
            initData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("Main", "onStop imHintergrund=true;");
        imHintergrund=true;
        TaxameterService.mainInBackgroundSince=System.currentTimeMillis();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Main", "onDestroy");
        // Stops the timers and releases the MediaPlayer, then tells the service this activity is
        // gone and unbinds. A service started with startService keeps running after the unbind.
        helper.stopAllTimer();
        if (mp!=null) {
            mp.stop();
            mp.release();
            mp=null;
        }
        if (mTaxameterService!=null) {
            mTaxameterService.setMainactive(false);
        }
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
    } // Ende onDestroy

        /**
         * proVersion is refreshed on every call, even while a load is already running. A
         * MainSubThread is started only when initDatarunning is false; this method only reads that
         * flag.
         */
        private void initData() {
            proVersion = helper.checkPro();
            if (initDatarunning == true) return;
                MainSubThread mst = new MainSubThread(this);
                mst.execute();
    } // initData


    /**
     * Fetches the insets controller on every call. In both branches swiping shows the bars only
     * transiently. Hiding sets setDecorFitsSystemWindows to true, so content stays laid out inside
     * the system bar insets, and hides the action bar as well.
     */
    public void showbars(boolean showbar) {
        windowInsetsController =
                WindowCompat.getInsetsController(getWindow(),
                        getWindow().getDecorView());

        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        if (showbar==true) {
            if (windowInsetsController != null) {
                windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
                if (getSupportActionBar() != null) getSupportActionBar().show();
            }
        } else {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            if (windowInsetsController != null) {
                windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
                if (getSupportActionBar() != null) getSupportActionBar().hide();
            }
        }
    }

    /**
     * Flag-based variant. Showing applies the immersive fullscreen flags when
     * einstellung.immersive is set and shows the action bar. Hiding only acts while the detail or
     * meter page is visible and records lastTimeCanceledStatusBar. invalidateOptionsMenu rebuilds
     * the menu from menuepunkt.
     */
    public void showbars_alt(boolean showbar) {
        //
        //  Merken, ob die Menu-Bar zuletzt an oder aus ist
        //
        lastbar = showbar;
        View dv = getWindow().getDecorView();
        if (showbar) {
            if (main.version >= Build.VERSION_CODES.KITKAT && einstellung.immersive == true)
                dv.setSystemUiVisibility(
                        (View.SYSTEM_UI_FLAG_IMMERSIVE) | (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) |
                                (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) |
                                (View.SYSTEM_UI_FLAG_FULLSCREEN) | (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
            actionbar.show();
        } else {
            if (FragmentDetaildatenvisible || FragmentTaxametervisible) {
                // setzt nur, wenn sichtbar
                if (main.version > Build.VERSION_CODES.KITKAT && einstellung.immersive == true)
                    dv.setSystemUiVisibility(
                            (View.SYSTEM_UI_FLAG_IMMERSIVE) | (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) |
                                    (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) |
                                    (View.SYSTEM_UI_FLAG_FULLSCREEN) | (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
                actionbar.hide();
                MainActivity.lastTimeCanceledStatusBar = System.currentTimeMillis();
            }
        }
        invalidateOptionsMenu();
    } // Ende showbars_alt

    /**
     * With einstellung.verlassen set, leaving takes two presses within 3000 ms. A press at 10000
     * followed by one at 12500 leaves, since the gap of 2500 is under 3000. A second press at
     * 13500 shows the toast again and restarts the count.
     */
    @Override
    public void onBackPressed() {
        if (einstellung==null) super.onBackPressed();
        else if (einstellung.verlassen==true) {
            if (System.currentTimeMillis()-lastTimeBack<3000) {
                mtoast.cancel();
                super.onBackPressed();
            } else {
                lastTimeBack = System.currentTimeMillis();
                showToast(getResources().getString(R.string.ft_beendenerneut));
            }
        } else {
            mtoast.cancel();
            super.onBackPressed();
        }
    } // Ende Hardware back pressed


    public void clearMenu() {
        for (int i=0;i<menuepunkt.length;i++) {
            menuepunkt[i]=false;
        }
    } // Ende clearMenu

    /**
     * The menu resource needs at least five items, because getItem fails for a missing index. All
     * five are hidden first and then shown again according to menuepunkt.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionmode, menu);
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(false);
        menu.getItem(2).setVisible(false);
        menu.getItem(3).setVisible(false);
        menu.getItem(4).setVisible(false);

        if (menuepunkt[0]) menu.getItem(0).setVisible(true);
        if (menuepunkt[1]) menu.getItem(1).setVisible(true);
        if (menuepunkt[2]) menu.getItem(2).setVisible(true);
        if (menuepunkt[3]) menu.getItem(3).setVisible(true);
        if (menuepunkt[4]) menu.getItem(4).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    } // Ende onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each known id runs its action and consumes the event; any other item goes to the
        // superclass.
        if (item.getItemId() == R.id.action_abbruch) {
            abbruch();
            return true;
        }
        if (item.getItemId() == R.id.action_bearbeiten) {
            bearbeiten();
            return true;
        }
        if (item.getItemId() == R.id.action_speichern) {
            speichern();
            return true;
        }
        if (item.getItemId() == R.id.action_neu) {
            neu();
            return true;
        }
        if (item.getItemId() == R.id.action_loesch) {
            loesch();
            return true;
        }

        return super.onOptionsItemSelected(item);
    } // Ende onOptionsItemSelected

    /**
     * Leaves edit mode. Only the visible fragments redraw their data and menu.
     */
    private void abbruch() {
        anzeigeModus = true;
        if (FragmentTarifdetailvisible) {
            fTarifdetail.displayData();
            fTarifdetail.updateMenu();
        }
        if (FragmentEinstellungenvisible) {
            fEinstellungen.displayData();
            fEinstellungen.updateMenu();
        }
    } // Ende abbruch()
    private void bearbeiten() {
        anzeigeModus = false;
        if (FragmentTarifdetailvisible) {
            fTarifdetail.displayData();
            fTarifdetail.updateMenu();
        }
        if (FragmentEinstellungenvisible) {
            fEinstellungen.displayData();
            fEinstellungen.updateMenu();
        }
    } // Ende bearbeiten()
    /**
     * A fragment's changes are kept only when its plausi check passes and its speichern returns
     * true; then display mode is restored and the data is written through helper. If either check
     * fails, the app stays in edit mode.
     */
    private void speichern() {
        if (FragmentTarifdetailvisible) {
            if (fTarifdetail.plausi()) {
                if (fTarifdetail.speichern()) {
                    anzeigeModus = true;
                    fTarifdetail.displayData();
                    fTarifdetail.updateMenu();
                    fTarifübersicht.displayData();
                    helper.saveTarifdaten();
                }
            }
        }
        if (FragmentEinstellungenvisible) {
            if (fEinstellungen.plausi()) {
                if (fEinstellungen.speichern()) {
                    anzeigeModus = true;
                    fEinstellungen.displayData();
                    fEinstellungen.updateMenu();
                    helper.saveEinstellungsdaten();
                }
            }
        }
    } // Ende speichern()

    /**
     * The new tariff becomes TaxameterService.tarifedit. The fragments are refreshed before the
     * pager switches. Showing the page resets anzeigeModus, so edit mode is entered after the switch.
     */
    private void neu() {
            TaxameterService.tarifedit = helper.insTarif(tarifliste);
            fTarifübersicht.displayData();
            fTarifdetail.updateMenu();
            fTarifdetail.displayData();
            viewPager.setCurrentItem(3, true);
            bearbeiten();
    } // Ende neu

    /**
     * The title reads TaxameterService.tarifedit, so a tariff must be selected. A yes deletes it,
     * redraws both tariff fragments and writes the tariff data; a no only closes the dialog.
     */
    private void loesch() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(TaxameterService.tarifedit.tarifname);
        builder.setMessage(
                getResources().getString(R.string.ft_tarifloeschfrage));
        builder.setPositiveButton( getResources().getString(R.string.ft_ja),

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        helper.loeTarif(TaxameterService.tarifedit);
                        anzeigeModus = true;
                        fTarifübersicht.displayData();
                        fTarifdetail.displayData();
                        fTarifdetail.updateMenu();
                        helper.saveTarifdaten();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton( getResources().getString(R.string.ft_nein),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    } // Ende loesch

    /**
     * startService comes first, so the service outlives the binding, for example the unbind in
     * onDestroy. The binding then delivers mTaxameterService through mServiceConnection.
     */
    void startTour() {
        Intent intent = new Intent(this,TaxameterService.class);
        startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    } // Ende startTour()

    /**
     * Unbinds first and then stops. A service that is both started and bound stops only when it
     * has been told to stop and no binding is left.
     */
    public void stopTour() {
        if (mServiceBound){
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
        Intent intent = new Intent(this,TaxameterService.class);
        stopService(intent);
    }


    /**
     * Ignored without a GPS fix. FREI goes to FAHRT and starts the tour; FAHRT and KASSE switch
     * with each other. Any other modus value is left unchanged, but the click sound and showAd
     * still run.
     */
    public void modusclicked(View view) {
        if (TaxameterService.gpsFix==true ) {
            helper.klicksound();
            switch(TaxameterService.modus) {
                case "FREI":
                    TaxameterService.modus = "FAHRT";
                    startTour();
                    break;
                case "FAHRT":
                    TaxameterService.modus = "KASSE";
                    break;
                case "KASSE":
                    TaxameterService.modus = "FAHRT";
                    break;
            }
            showAd();
        }
    } // Ende modusclicked

    /**
     * In FREI or FAHRT this moves to the next tariff. In KASSE it ends the tour by going to FREI
     * and resetting the data. The running tariff's id, renumbered on every list change, gives its
     * index.
     */
    public void tarifclicked(View view,int clicktarifindex) {
        if (TaxameterService.gpsFix==true ) {
            helper.klicksound();
            TaxameterService.tarif_index_running = TaxameterService.tarifrunning.tarifid - 1;
            switch (TaxameterService.modus) {
                case "FREI":
                    helper.nextTarif(clicktarifindex);
                    break;
                case "FAHRT":
                    helper.nextTarif(clicktarifindex);
                    break;
                case "KASSE":
                    TaxameterService.modus = "FREI";
                    helper.initData();
                    break;
            }
            // The running tariff is taken from tarifliste at the possibly new index, and
            // TaxameterService.init resets the service for it before the fragments redraw.
            TaxameterService.tarifrunning = tarifliste.get(TaxameterService.tarif_index_running);
            TaxameterService.init();
            if (fTarifübersicht!=null) fTarifübersicht.displayData();
            if (fTarifdetail!=null) fTarifdetail.displayData();
            fTaxameter.displayData();
            showAd();
        }
    } // Ende tarifclicked


    /**
     * When helper.testadsinstalled holds, the hashed device id is registered as a test device
     * before the request. A failed load is only logged, and interstitialAd keeps its previous
     * value.
     */
    private void loadAd() {
        if (proVersion) return;
        MobileAds.initialize(this);

        List<String> testDeviceIds = new ArrayList<>();
        if (helper.testadsinstalled(this)) {
            String androidId = helper.MD5(helper.getDeviceId(this));
            testDeviceIds.add(androidId);
        }
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        AdRequest adRequest = new AdRequest.Builder().build();
        MobileAds.setRequestConfiguration(configuration);
        String adId = "ca-app-pub-0000000000000000/0000000000";    // Interstitial

        Log.d("MainActivity","load fullScreenAd with adId="+adId);

        InterstitialAd.load(this, adId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                MainActivity.interstitialAd = ad;
                Log.d("MainActivity","fullScreenAd loaded");
                // Attaches the full-screen callbacks to the new ad before showAd can show it.
                onInterstitialAdLoaded(interstitialAd);
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Log.d("MainActivity","fullScreenAd onAdFailedToLoad adError="+adError.toString());
            }
        });
    }

    /**
     * After an ad is dismissed, loadAd requests the next one, so one ad is kept ready for the next
     * showAd. Failures to show are only logged.
     */
    private void onInterstitialAdLoaded(InterstitialAd ad) {
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.d(TAG, "onAdFailedToShowFullScreenContent: ");
                Log.d(TAG,String.format("onAdFailedToLoad code="+adError.toString()));
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                Log.d(TAG, "onAdOpened");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "onAdClosed");
                loadAd();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Log.d(TAG, "onAdClicked");
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });
    }

    /**
     * Relies on onCreate having set nextwerbung, because the comparison unboxes the Long. After a
     * show attempt, the deadline moves one period ahead even if no ad was loaded. An ad shown at
     * time t allows the next one at t + 120000.
     */
    private void showAd() {
        if (proVersion) return;
        if (System.currentTimeMillis()<MainActivity.nextwerbung) return;
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
        if (MainActivity.nextwerbung!=null) MainActivity.nextwerbung = System.currentTimeMillis()+period;
    } // Ende showAd()


    /**
     * Handler for the reset button: helper resets the data, then the detail page redraws.
     */
    public void reset(View view) {
        // Ausgelöst durch Reset-Button
        helper.initData();
        fDetaildaten.displayData() ;
    }

    /**
     * Layout click handler, an overload of Context.stopService(Intent) that differs only in its
     * parameter type. It stops the tour and then puts modus back to FREI.
     */
    public void stopService(View view) {
        // Ausgelöst durch Stop-Button
        stopTour();
        TaxameterService.modus = "FREI";
    }


    /**
     * Reuses the single Toast, so a new message replaces the text on the same instance.
     */
    private void showToast(String text) {
        mtoast.setText(text);
        mtoast.show();

    }
    public void stopAll() {
        stopTour();
        finish();
    }

    /**
     * After confirmation, helper.initTarife rebuilds the tariffs and both tariff fragments redraw.
     */
    public void initTarif(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ft_tarifinitialisierung));
        builder.setMessage(
                getResources().getString(R.string.ft_tarifinitialisierungfrage));
        builder.setPositiveButton( getResources().getString(R.string.ft_ja),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        helper.initTarife();
                        fTarifübersicht.displayData();
                        fTarifdetail.displayData();
                        fTarifdetail.updateMenu();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton( getResources().getString(R.string.ft_nein),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    } // Ende initTarif

    /**
     * After confirmation, helper.initEinstellungen rebuilds the settings and the settings page
     * redraws.
     */
    public void initEinstellung(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ft_einstellunginitialisierung));
        builder.setMessage(
                getResources().getString(R.string.ft_einstellunginitialisierungfrage));
        builder.setPositiveButton( getResources().getString(R.string.ft_ja),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        helper.initEinstellungen();
                        fEinstellungen.displayData();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton( getResources().getString(R.string.ft_nein),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    } // Ende initEinstellung

    public void anleitung(View view) {
        // Wird in einem neuen Fenster angezeigt
            Intent startShowHelp = new Intent(this, ShowHelp.class);
            // Starts ShowHelp as a separate activity with request code 2.
            startActivityForResult(startShowHelp, 2);
    }

    /**
     * Uses the system UI visibility listener. The flag is cleared after one use, so only the next
     * bar appearance on the detail or meter page is cancelled.
     */
    public void UiChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (MainActivity.cancelNextStatusBar==true && (MainActivity.FragmentDetaildatenvisible||MainActivity.FragmentTaxametervisible) ) {
                    showbars(false);
                    MainActivity.cancelNextStatusBar=false;
                }
            }
        });

    }
    /**
     * A timer is created only while none exists, so repeated calls never stack timers. The task
     * first runs after delay ms and then every period ms on the Timer's thread, and werbung hands
     * it to myHandler.
     */
    private static void startWerbetimer(int delay, int period) {
        if (MainActivity.werbetimer==null) {
            MainActivity.werbetimer = new Timer();
            MainActivity.werbetimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.werbung();
                }
            }, delay, period);

        }
    }


    /**
     * Before the first ad, any running timer is cancelled and a new one starts with a 10000 ms
     * delay. startWerbung(180000, 120000) in that state fires after 10 s and then every 120 s.
     * Otherwise the given delay is used, and an existing timer is left unchanged.
     */
    static void startWerbung(int delay, int period) {
        if (erstwerbungerzeugt==false) {
            Log.d("Helper","Starte Erstwerbung");
            stopWerbeTimer();
            startWerbetimer(10000, period);
        } else {
            Log.d("Helper","Starte periodische Werbung");
            startWerbetimer(delay, period);
        }
    }

    private static void werbung() {
        myHandler.post(myRunnable);
    }

    /**
     * Nulling the field lets startWerbetimer create a fresh timer. Clearing erstwerbungerzeugt
     * means the next start uses the 10 s first delay.
     */
    static void stopWerbeTimer() {
        if (MainActivity.werbetimer!=null) {
            MainActivity.werbetimer.cancel();
            MainActivity.werbetimer=null;
        }
        MainActivity.erstwerbungerzeugt = false;
    }

    /**
     * Returns true only when all permissions in the array are granted. While asking is set, no
     * second request is sent. With withRequest false, a dialog is shown whose OK button retries
     * with a request.
     */
    private boolean checkPermissions(boolean withRequest) {
        ArrayList<String> perqueue = new ArrayList();
        allgranted = true;
        // Starts from true and clears allgranted for each permission that is not granted,
        // collecting those permissions in perqueue.
        for (String perm : permission) {

            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                perqueue.add(perm);
                allgranted = false;
            }
        }

        // When all are granted, or a request is already pending, nothing more is done.
        if (allgranted) {
        } else if (asking==true) {
        } else if (!withRequest) {
            showDialog("Error launching code", "There are missing permissions");
        } else {
            // The array shrinks to the missing permissions, so later checks only test those. If
            // only the two location permissions are missing, permission then holds just those two.
            permission = perqueue.toArray(new String[0]);
            final int PERMISSION_CALLBACK_CONSTANT = 4712;
            ActivityCompat.requestPermissions(this,
                    permission,
                    PERMISSION_CALLBACK_CONSTANT);
            asking=true;
        }
        return allgranted;

    }

    /**
     * Once all are granted the start goes on; otherwise the dialog's OK asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clearing asking lets checkPermissions(false) show the retry dialog instead of being
        // skipped.
        asking = false;
        if (checkPermissions(false)) onCreate2(mySavedInstanceState);
    }

    /**
     * The OK button calls checkPermissions(true), so each denial leads to a new request until all
     * permissions are granted.
     */
    public void showDialog(String title, String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkPermissions(true);
                    }
                });
        alertDialog.show();
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is granted; onCreate2 uses this to choose between the
     * external and the internal root path.
     */
    private boolean checkPermissionExternalStorageDirectory() {
        if (checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

}// Ende class
