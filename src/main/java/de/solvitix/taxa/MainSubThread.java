/*
 * Loads the app's start-up data in an AsyncTask. onPreExecute marks loading as running.
 * doInBackground reads the tariffs, and unless a trip is running it picks the first active tariff
 * as both running and edited. It then starts ads for non-pro builds and starts the tour.
 * onPostExecute clears the running flag and checks GPS. Once the caller's initData flag is set,
 * later runs skip the loading.
 */
package de.solvitix.taxa;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;

public class MainSubThread extends AsyncTask<String, String, String> {

	MainActivity caller = null;
	Helper helper = new Helper();

	MainSubThread(Activity activity) {
		caller = (MainActivity) activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		caller.initDatarunning = true;

	}

	@Override
	protected String doInBackground(String... status) {
		
		if (!caller.initData) {

			if (caller.mp == null) {
				caller.mp = MediaPlayer.create(MainActivity.main, R.raw.klick);
				caller.mp.setVolume(0.25f, 0.25f);
			}

			// proVersion must be set before the ads check below reads it.
			caller.proVersion = helper.checkPro();
			helper.readTarifdaten();
			if (!TaxameterService.running) {
				if (caller != null) {
					if (caller != null && MainActivity.main.tarifliste != null) {
						if (caller == null || MainActivity.main.tarifliste == null) {
							helper.readTarifdaten();
						}
						// The first entry is the fallback when no tariff is marked active.
						TaxameterService.tarifrunning = MainActivity.main.tarifliste.get(0);
						TaxameterService.tarifedit = MainActivity.main.tarifliste.get(0);

						for (int i = 0; i < MainActivity.main.tarifliste.size(); i++) {
							if (MainActivity.main.tarifliste.get(i).active == true) {
								TaxameterService.tarifrunning = MainActivity.main.tarifliste.get(i);
								TaxameterService.tarifedit = MainActivity.main.tarifliste.get(i);
								break;
							}
						}
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
			if (!caller.proVersion) {
				MainActivity.startWerbung(caller.delay, caller.period);
			}
			caller.startTour();
		}
		caller.initData = true;

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		caller.initData = true;
		caller.initDatarunning = false;
		helper.CheckEnableGPS();
	}
}
