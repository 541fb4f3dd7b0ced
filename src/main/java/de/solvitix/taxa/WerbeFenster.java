/*
 * Shows a banner ad on its own full-screen screen. Opening it stops MainActivity's ad timer and
 * marks that a first ad was created. The first touch restarts that timer and closes the screen.
 */
package de.solvitix.taxa;

import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class WerbeFenster extends AppCompatActivity {
    AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("WerbeFenster","onCreate");
        MainActivity.stopWerbeTimer();
        MainActivity.erstwerbungerzeugt=true;
        setContentView(R.layout.werbefenster);

ActionBar actionBar = getSupportActionBar();
        // Immersive flags need API 19 (KITKAT), so older versions keep the action bar and system
        // bars.
        if (  MainActivity.main.version>=Build.VERSION_CODES.KITKAT) {getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN|
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                View.SYSTEM_UI_FLAG_IMMERSIVE);
            actionBar.hide();
        }
        mAdView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("4df16a6518e15f8f")

                .addTestDevice("0A7EDB972D1180315ED2F2DFDA7580C2")
                .addTestDevice("9885e64b4a50364243")

               .build();
        mAdView.loadAd(adRequest);

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAdView != null) {
            // Releases the ad view once the window is gone.
            mAdView.destroy();
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Restarts the timer with the main activity's delay and period before closing, and returns
        // true to consume the touch.
        MainActivity.startWerbung(MainActivity.main.delay, MainActivity.main.period);
        finish();
        return true;
    }


}
