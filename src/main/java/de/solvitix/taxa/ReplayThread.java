/*
 * Replays a recorded track. Each semicolon-separated line of the file becomes a Location that is
 * passed to the service's getGPSData. Between records the thread sleeps for the difference of
 * their timestamps, so the service receives them at the recorded pace. Clearing
 * TaxameterService.runReplay stops the replay before the next record.
 */
package de.solvitix.taxa;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ReplayThread implements Runnable {
	TaxameterService service;
	String infilename;

	public ReplayThread(TaxameterService service, String infilename) {
		this.service = service;
		this.infilename = infilename;
	}

	@Override
	public void run() {
		File infile = new File(infilename);
		FileReader recordReader = null;
		String value;

		try {
			recordReader = new FileReader(infile);

			BufferedReader bufferedReader = new BufferedReader(recordReader);

			value = bufferedReader.readLine();
			if (value == null) return;
			Location lastLocation = getLocationFromRecord(value);
			service.getGPSData(lastLocation);
			while (value != null && TaxameterService.runReplay) {
				Location actLocation = getLocationFromRecord(value);
				// A record whose time is not later than the last delivered one is skipped. This
				// also covers the first line, which was already sent above.
				long sleepTime = actLocation.getTime() - lastLocation.getTime();
				if (sleepTime > 0) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					service.getGPSData(actLocation);
					lastLocation = actLocation;
				}
				value = bufferedReader.readLine();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (recordReader != null) recordReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Field 0 is the time in milliseconds, 5 the accuracy, 6 the speed, 7 the latitude and 8 the
	 * longitude; the other fields are ignored.
	 */
	private Location getLocationFromRecord(String value) {
		String[] s = value.split(";");
		Location l = new Location("");
		l.setTime(Long.parseLong(s[0]));
		l.setAccuracy(Float.parseFloat(s[5]));
		l.setSpeed(Float.parseFloat(s[6]));
		l.setLatitude(Double.parseDouble(s[7]));
		l.setLongitude(Double.parseDouble(s[8]));
		return l;
	}

}
