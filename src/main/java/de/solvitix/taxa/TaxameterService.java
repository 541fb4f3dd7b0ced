/*
 * Runs as an Android service that turns GPS fixes into a driven distance and a waiting time, and
 * prices them with the running Tarif. Live location updates, or in replay mode a ReplayThread over
 * a recorded file, reach getGPSData. getGPSData filters fixes by accuracy and implausible speed
 * jumps, skips a warm-up count and starts a 500 ms timer on the first accepted fix. Each tick
 * calls calc, which adds GPS distance and speed times elapsed time while in FAHRT mode, counts
 * waiting time below the tariff's minimum speed, smooths the distance and writes formatted prices
 * into static fields. The service stops itself once the activity has been inactive longer than the
 * configured timeout.
 */
package de.solvitix.taxa;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class TaxameterService extends Service implements LocationListener {

    /**
     * Formats cent amounts already divided by 100 with digit grouping and exactly two decimals;
     * the separator characters follow the default locale.
     */
    static DecimalFormat df2nk = new DecimalFormat("###,##0.00");

    /**
     * Meter state read by calc: FAHRT accumulates distance and waiting time, KASSE shows fare plus
     * surcharge, FREI shows zero; replay start sets FAHRT.
     */
    static String modus = "FREI";

    static int tarif_index_running = 0; //tarifxml index des laufenden Tarifs
    static int tarif_index_edit = 0; //tarifxml index des aktuellen Tarifs
    /**
     * Display strings rewritten by calc on every tick; preis depends on modus, while zuschlag
     * always shows the tariff surcharge.
     */
    static String preis="0,00";
    static String zuschlag="0,00";

    /**
     * Fare in cents from Tarif.getPreis; zuschlagpreis holds the tariff surcharge in cents.
     */
    static double fahrpreis = 0.0d;
    static double wartepreis = 0.0d;
    static double zuschlagpreis = 0.0d;

    private static String LOG_TAG = "TaxameterService";

    /**
     * Set on the first accepted fix and cleared when calc shuts down after a main timeout.
     */
    static boolean gpsFix = false;
    static boolean runReplay;

    /**
     * True from onCreate until onDestroy; the ads check loop keeps retrying only while it is set.
     */
    static boolean running;

    /**
     * Sum of distances between consecutive accepted fixes, added only while in FAHRT above the
     * minimum speed.
     */
    static double gesamtgpsDist=0.0d;
    static long startzeit=0L;
    /**
     * Waiting time in ms passed to Tarif.getPreis; it grows by the tick length while slow (after
     * any grace period), and also while moving if the tariff's wartezeitmodus is parallel.
     */
    static long gesamtwartezeit=0L;
    /**
     * True once slow driving has started a grace period; any tick above the minimum speed clears
     * it, so the next stop starts a fresh grace period.
     */
    static boolean karenzzeitaktiv;

    /**
     * calcDist is the raw distance (GPS total plus speed integration since the last fix),
     * calcDist2 its running maximum, and calcDist3 the rate-limited value that becomes finalDist.
     */
    static double calcDist=0.0d;
    static double calcDist2=0.0d; //berechnete Distanz
    static double calcDist3=0.0d; //berechnete Distanz

    static FragmentWaitForGPS waitforgpsDialog;



    private final String urlString = "https://ads.example/taxameterShowAds.txt"; //für Werbeanzeige Online abgleichen

    /**
     * Tariff used for pricing; calc does nothing while it is null, and init dereferences it, so it
     * must be set first.
     */
    static Tarif tarifrunning;
	static Tarif tarifedit;

	public TaxameterService() {
	}

    /**
     * Polls for up to 10 s on the calling thread for settings, then works only if the activity
     * exists; firstfix takes from the settings how many fixes are discarded as warm-up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(LOG_TAG, "TaxamterService startet in onCreate");
        service=this;
        gpsFix = false;
        for (int i=10;i>0&&MainActivity.einstellung==null;i--) { //in 10s wird maximal der Wert gewartet
            Log.d(LOG_TAG,"Warte auf Einstellungen. Noch "+i+"Versuch(e)");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        if (MainActivity.main==null)
            stopSelf(); //Wenn die Gui beendet wurde ist der Service unnötig und wird beendent
            else {
            if (MainActivity.einstellung==null)
                MainActivity.einstellung=new ExtEinstellungen (); //wenn Einstellungsobjekt leer ist ein neues Initialisieren, dass dann null vergleiche ausschließt
            firstfix=MainActivity.einstellung.getAnzfirstfix();
            running = true;
            startGPS();

            // Pro builds never show ads; otherwise the network check may enable them.
            if (new Helper().checkPro()) //Version überprüfen
                this.showAds=false;
            else
                checkAds();

        }
    }


    //Service
    private IBinder mBinder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * had unbound.
     */
    @Override
    public boolean onUnbind (Intent intent){
        return true;
    }

    @Override
    public  void onRebind (Intent intent){
        super.onRebind(intent);
    }

    /**
     * Lets a bound client in the same process reach the service object directly.
     */
    public class MyBinder extends Binder {
        TaxameterService getService() {
            return TaxameterService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(LOG_TAG,"in onDestroy");
        // runReplay is cleared first, and the 2 s pause gives the replay thread time to react
        // before running is cleared and timer, GPS and the recording file are shut down.
        runReplay = false;
        try {
            Thread.sleep(2000); //warten ob Thread replay abgeschlossen ist
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        running=false;
        stopAll();
    }

    /**
     * Cancels the timer, removes GPS listeners and closes the recording writer if one was opened;
     * calc also calls it on a main timeout.
     */
    public void stopAll (){
        stopTimer();
        stopGPS();
        if (out!=null)
            try { out.close();
            } catch (IOException e) {
            e.printStackTrace();
        }

    }


    //ende Service


    //MAIN
	private boolean mainactive;
    long stoppedAt=Long.MAX_VALUE;
    public boolean isMainactive() {
        return mainactive;
    }

    public void setMainactive(boolean mainactive) {
        // stoppedAt marks when the activity went away. Long.MAX_VALUE means active, and then the
        // timeout check in the timer cannot fire.
        if (!mainactive) this.stoppedAt=System.currentTimeMillis();
        this.mainactive=mainactive;
    }

    /**
     * calc calls stopAll on this activity on a main timeout; while it is null that call is
     * skipped.
     */
    MainActivity main = null;


    public MainActivity getMain() {
        return main;
    }

    public void setMain(MainActivity main) {
        this.main = main;
    }
    //ende MAIN


    TaxameterService service = null;



    /**
     * count is incremented once per timer tick, so it counts half-second steps since the timer
     * started.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;

    }

    /**
     * gpson gates getGPSData: while it is false, every fix is ignored apart from the speed
     * correction applied before the check.
     */
    public boolean isReadGps() {
        return gpson;
    }

    public void setReadGps(boolean readGps) {
        this.gpson = readGps;
    }

    /**
     * calc subtracts this from the current time; a difference above servicetimeout shuts the whole
     * service down.
     */
    static long mainInBackgroundSince = 0L;


    Timer timer;

    /**
     * Set only by checkAds when the remote text contains a YES line; stays false for pro builds.
     */
    boolean showAds=false;

    /**
     * Does nothing unless the activity is active; with record set, it opens a new file named rec
     * followed by yyyyMMdd_HHmmss and .txt under the activity's rootpath, so MainActivity.main
     * must exist.
     */
    private void initFileSystem() throws IOException {
        if (mainactive) {
            helper.initFileSystem();

            if (record) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Timestamp zeitstempel = new Timestamp(System.currentTimeMillis());
                String path=MainActivity.main.rootpath + "/records";
                outfilename = path + "/rec" + sdf.format(zeitstempel) + ".txt";

                out = new FileWriter(outfilename);
            }
        }
    }

	/**
	 * neuTimer stays Long.MAX_VALUE until the first tick stamps it; ticks run every 500 ms on the
	 * Timer thread, checking how long the activity has been inactive before calling calc.
	 */
	private void startTimer() {
		neuTimer=Long.MAX_VALUE;
        timer = new Timer();
        timer.schedule(new TimerTask() {
			@Override
			public void run() {
				neuTimer=System.currentTimeMillis();
                count++;
                if (mainactive) stoppedAt=Long.MAX_VALUE; //Main hat sich wohl reactiviert
                // Can only fire after setMainactive(false); with servicetimeout 60000, the service
                // stops a minute after the activity went away unless it became active again first.
                if (System.currentTimeMillis()-stoppedAt>MainActivity.einstellung.servicetimeout) {
                    //Hauptprogramm ist wohl beendet, das Service muss deswegen auch beendet werden
                    stopGPS();
                    stopTimer();
                    stopService();
                }
					calc();
			}
		}, 0L, 500L);
	}

    /**
     * A cancelled Timer cannot be rescheduled, so startTimer always creates a new one.
     */
    private void stopTimer() {
        if (timer!=null) timer.cancel();
    }



    private void checkAds(){

        new Thread( new Runnable(){
            @Override
            public void run() {

                boolean done=false;

                // Retries every 4 s until a response with at least one line arrives or the service
                // ends. Any line equal to YES, ignoring case, enables ads. Errors only lead to
                // another try.
                while (!done && running) {
                    Log.d(LOG_TAG, "try to read from " + urlString);
                    try {

                        URL urlCurrent = new URL(urlString);
                        URLConnection connection = urlCurrent.openConnection();
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                        String line = "";

                        while ((line = reader.readLine()) != null) {
                            Log.d(LOG_TAG, "read from " + urlString + "=" + line);
                            done = true;
                            if (line.equalsIgnoreCase("YES")) showAds = true;
                        }

                        inputStream.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }).start();

    }


	//GPS
    boolean replay=false;
    boolean record=false;

    int testcounter = 0;

    final int delay=500;

    /**
     * Live mode requests GPS updates with no minimum time or distance and tracks the satellite
     * count, but only if a location permission is granted, otherwise no fixes arrive. Replay mode
     * instead sets FAHRT, creates taxameter/records under external storage if needed and replays
     * records/data.txt when it exists.
     */
    private void startGPS (){
        if (replay==false) {
            locm = (LocationManager) getSystemService(LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    mGnssStatusCallback = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {
                            anzSat = status.getSatelliteCount();
                        }
                    };

                    locm.registerGnssStatusCallback(mGnssStatusCallback);
                locm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
        } else {
            runReplay=true;
            modus="FAHRT";
            File root = Environment.getExternalStorageDirectory();
            String rootpath="";
            try {
               rootpath= root.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String path=rootpath+"/"+"taxameter";
            File p=new File(path);
            if (!p.exists()) {
                p.mkdir();
            }
            path=path+"/"+"records";
            p=new File(path);
            if (!p.exists()) {
                p.mkdir();
            }

            infilename=path+"/"+"data.txt";

            File f = new File(infilename);
            if(f.exists()) {
               new Thread(new ReplayThread(this, infilename)).start();
            }

        }

    }

    String infilename="";

    /**
     * Only live mode has listeners to remove; startzeit is reset in both modes, so the next
     * accepted fix sets a new start time.
     */
    private void stopGPS() {
        if (!replay && locm != null) {
            locm.removeUpdates(this);
            if (mGnssStatusCallback != null) locm.unregisterGnssStatusCallback(mGnssStatusCallback);
        }

        startzeit=0L;
    }

    /**
     * Largest accepted speed change per second between fixes; a larger jump makes the new fix keep
     * the previous speed.
     */
    final float   maxSpeedDiff=20;
	boolean timerstarted;
    private LocationManager locm;
    private GpsStatus gpsStatus;
    GnssStatus.Callback mGnssStatusCallback;
    LocationManager mLocationManager;
    int anzSat;
    boolean pause = false;

    /**
     * Wall-clock time in ms when the current grace period ends; waiting time counts only from then
     * on.
     */
    long endKarenzzeit=0L;

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    boolean gpson=true;
    int count=0;

    /**
     * Previous and latest accepted fixes; calc measures the distance between them and reads the
     * speed of neuGPS.
     */
    Location altGPS = null;
    Location neuGPS = null;

    /**
     * Set for each accepted fix and cleared by calc after one tick, so a fix's distance is added
     * only once even when ticks outnumber fixes.
     */
    boolean gpsverarbeiten = false;
    boolean validGPS = false;
    float accuracy;

    float aktspeed = -9999.0f;
    float minspeed=2.22f; // 8 km/h
    /**
     * Warm-up count from the settings; getGPSData decrements it for each fix that passes the
     * accuracy check and accepts fixes only once it is 0 or below.
     */
    int firstfix=0;
    
    double teilgpsDist=0.0d;
    double teilcalcDist=0.0d;

    double gesamtcalcDist = 0.0d;
    
    double finalDist = 0.0d;

    long lastgpsevent = 0L;


    Helper helper = new Helper();

    /**
     * Synchronized with calc, so a tick never sees altGPS and neuGPS half updated. The order is:
     * correct the speed, drop the fix if reading is off or accuracy exceeds maxAccuracy, clamp a
     * speed jump, count down the warm-up, then accept the fix.
     */
    public synchronized void getGPSData(Location neuGPS) {
        neuGPS.setSpeed((float) helper.korr(neuGPS.getSpeed()));
        if (!gpson) return;
        accuracy = neuGPS.getAccuracy();
        if (accuracy > MainActivity.einstellung.maxAccuracy) return;
        if (altGPS != null) {
            //Zeit seit letztem GPS Event in ms
            float timediff = System.currentTimeMillis() - lastgpsevent;
            double speedDiff = Math.abs(neuGPS.getSpeed() - this.neuGPS.getSpeed());
            float acceleration = (float) speedDiff / (timediff / 1000.0f);
            if (acceleration > maxSpeedDiff) {
                neuGPS.setSpeed(this.neuGPS.getSpeed());
            }
        }

        // With firstfix 3, fixes one and two only become this.neuGPS (firstfix 2, then 1); the
        // third reaches 0 and is accepted, with the second fix as its previous fix.
        firstfix--;
        if (firstfix > 0) {
            this.neuGPS = neuGPS;
            return;
        }

        validGPS=true;

        // The stored fix becomes the previous one and the new one is copied, so calc compares two
        // distinct objects. Without a stored fix (warm-up of 1) the new one is its own previous.
        altGPS = this.neuGPS != null ? this.neuGPS : new Location(neuGPS);

        this.neuGPS = new Location(neuGPS);

        lastgpsevent = System.currentTimeMillis();

        if (startzeit == 0L) startzeit = System.currentTimeMillis();

        gpsverarbeiten = true;
        // testcounter starts at 0 and is decremented after every accepted fix, so from that start
        // only the first accepted fix sets gpsFix here.
        if (testcounter==0) gpsFix = true;
        if (gpsFix) {
            if (waitforgpsDialog!=null) {
                waitforgpsDialog.dismiss();
                waitforgpsDialog=null;
            }
        }
        testcounter--;
        // altTimer equals the time of this fix, so the first tick's timerDiff is the time from
        // this fix to that tick.
        if (!timerstarted) {
            timerstarted=true;
            neuTimer= System.currentTimeMillis();
            altTimer=neuTimer;

            startTimer();
            try {
                initFileSystem();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // writeData relies on out, which initFileSystem opens only when the activity was active
        // and record was set.
        if (record) writeData(lastgpsevent,this.altGPS,this.neuGPS);

    }

    private void stopService() {
        stopSelf();
    }
    //ENDE GPS

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onLocationChanged(Location location) {
       getGPSData(location);
    }

    //FILESYSTEM

    private double calcDistance(Location neuLocation, Location altLocation) {
        // distanceTo gives meters, which then go through the same helper.korr as the speeds.
        double res = altLocation.distanceTo(neuLocation);
        return helper.korr(res);
    }

    String outfilename = "";

    FileWriter out = null;

    /**
     * Writes one CRLF-terminated, semicolon-separated line: the timestamp, then accuracy, speed,
     * latitude and longitude of the previous fix, then the same four values of the new fix.
     */
    private void writeData(long timestamp,Location a,Location n){

        String line="";
        line=timestamp+";";
        line=line+a.getAccuracy()+";";
        line=line+a.getSpeed()+";";
        line=line+a.getLatitude()+";";
        line=line+a.getLongitude()+";";

        line=line+n.getAccuracy()+";";
        line=line+n.getSpeed()+";";
            line=line+n.getLatitude()+";";
            line=line+n.getLongitude();
       line=line+"\r\n";

        try {
            out.write(line);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //ENDE FILE

    long altTimer=0L;
    /**
     * Time of the latest tick; altTimer holds the one before, and their difference is the tick
     * length used for distance and waiting time.
     */
    long neuTimer=Long.MAX_VALUE;

    boolean warten = false;

    long kumulwartezeit = 0;



    /**
     * Runs on each timer tick under the same lock as getGPSData. It checks the main timeout, needs
     * a running tariff, derives the tick length, updates distance and waiting time in FAHRT mode
     * and finally prices finalDist and gesamtwartezeit.
     */
    private synchronized void calc() {
        long t;

        //timer  vom Hauptprogramm wird kontrolliert
        if ((t = System.currentTimeMillis() - mainInBackgroundSince) > 0)
            Log.v(LOG_TAG, "main in background since " + t);

        if (t>MainActivity.einstellung.servicetimeout){
            Log.v(LOG_TAG, "service stopped cause main timeout ");
            if (main!=null) main.stopAll();
            modus = "FAHRT";
            helper.initData();
            gpsFix = false;
            stopAll();
            stopService();
        }


       //keine Tarifaktiv ausgewählt, deswegen keine Berechnung des Fahrpreises
        if (tarifrunning==null) return;

        long timerDiff=neuTimer-altTimer;

        altTimer=neuTimer;


        //Pruefen ob GPS gueltig ist
        if (neuTimer-lastgpsevent>MainActivity.einstellung.gpsTimeout) validGPS=false;

        //neuen minspeed zum abrechnen der Strecke
        minspeed=tarifrunning.getMinSpeed((long)finalDist);

        if (gpsverarbeiten){
            aktspeed=neuGPS.getSpeed();
            if (modus.equals("FAHRT")&&(aktspeed>minspeed)){
                //Strecke wird hier berechnet
                karenzzeitaktiv=false;
                // GPS distance is added once per new fix and calcDist restarts from the GPS total,
                // so speed-based estimates since the previous fix are replaced.
                teilgpsDist=calcDistance(neuGPS,altGPS); //hier nehme ich direkt die gpsDistanz
                calcDist=gesamtgpsDist=gesamtgpsDist+teilgpsDist;
            }
        }
        //Berechnung über Geschwindigkeit
        if (modus.equals("FAHRT")){
            if (this.aktspeed>minspeed){
                //Fahrt

                karenzzeitaktiv=false;
                // Speed times tick length in seconds: 10 over 500 ms adds 5 m.
                teilcalcDist=this.aktspeed*timerDiff/1000.0f;
                calcDist=calcDist+teilcalcDist;
                if (tarifrunning.wartezeitmodus.equals("parallel")) gesamtwartezeit=gesamtwartezeit+timerDiff;

            }
            else {
                //Wartezeit beim Tarif berücksichtigen und auch die Karrenzzeit
                if (tarifrunning.karrenzzeit > 0) {
                    //Karrenzzeit wird hier berücksichtigt
                    if (karenzzeitaktiv) {
                        long aktuellezeit = System.currentTimeMillis();
                        if (aktuellezeit >= endKarenzzeit) {
                            gesamtwartezeit = gesamtwartezeit + timerDiff;
                        }
                    } else {
                        // The first slow tick only starts the grace period; karrenzzeit is in
                        // seconds, so 30 puts endKarenzzeit 30000 ms ahead, and only ticks after
                        // that add waiting time.
                        karenzzeitaktiv = true;
                        endKarenzzeit = System.currentTimeMillis() + tarifrunning.karrenzzeit * 1000;
                    }
                }
                else {
                    gesamtwartezeit = gesamtwartezeit + timerDiff;

                }
            }
            // Keeps the highest raw distance, so the meter never runs backwards when calcDist
            // restarts from a lower GPS total.
            if (calcDist2<calcDist) calcDist2=calcDist;
            if (modus.equals("FAHRT")){
                //Zuwachs der Distanz je Takt auf die doppelte Geschwindigkeit begrenzen
                if ((this.calcDist2-this.calcDist3)/(timerDiff/1000.0)>2.0f*this.aktspeed){
                    calcDist3=calcDist3+(teilcalcDist=this.aktspeed*timerDiff/1000.0f)*2.0d;
                }
                else {
                    calcDist3=this.calcDist2;
                }
                finalDist=calcDist3;
            }

        }

        gpsverarbeiten = false;
        // getPreis takes meters and ms and returns cents; the fare is computed in every mode, and
        // only the shown text differs.
        fahrpreis = tarifrunning.getPreis((long)finalDist, gesamtwartezeit);
        zuschlagpreis = tarifrunning.zuschlag;

        // KASSE shows fare plus surcharge and the other modes the fare alone; FREI then overrides
        // the text with zero.
        if (modus.equals("KASSE")) {
            preis = TaxameterService.df2nk.format((fahrpreis + zuschlagpreis) / 100.0d);
        } else {
            preis = TaxameterService.df2nk.format(fahrpreis / 100.0d);
        }
        if (modus.equals("FREI")) {
            preis = TaxameterService.df2nk.format(0);
        }

        zuschlag = TaxameterService.df2nk.format(zuschlagpreis / 100.0d);
    }

    /**
     * Refreshes only the surcharge fields from the running tariff, so 250 cents shows as 2.50 with
     * two decimals; tarifrunning must not be null.
     */
    public static void init() {
        zuschlagpreis = tarifrunning.zuschlag;
        zuschlag = TaxameterService.df2nk.format(zuschlagpreis / 100.0d);
    }

}
