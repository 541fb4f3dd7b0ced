/*
 * Holds the app's shared helper routines, which work through the static MainActivity.main instance
 * and the static fields of TaxameterService rather than their own state. The tariff list and the
 * settings are each stored as one zipped, Java-serialized object under rootpath/data. When a file
 * is missing, it is first seeded from a bundled asset by copyFileFromAsset and then read back
 * through loadData. After each reorder, insert or delete, the tarifid values are set to list
 * position plus one, and the running and edited tariff selections are moved to match. The
 * remaining methods build dialogs, parse decimal input fields, hide or show the system bars and
 * play the key click.
 */
package de.solvitix.taxa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Helper {
	boolean ret = false;
	Timer navBartimer;

	/**
	 * Asks about GPS only when the GPS provider is switched off.
	 */
	public void CheckEnableGPS() {
		LocationManager lm = (LocationManager) MainActivity.main.getSystemService(Context.LOCATION_SERVICE);
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showSettingsAlert();
		}
	}

	/**
	 * Yes opens the system location source settings as a new activity and No just cancels the
	 * dialog. Nothing here waits for the user's choice or checks GPS again afterwards.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.main);

		// Setting Dialog Title
		alertDialog.setTitle(MainActivity.main.getResources().getString(R.string.ft_gpseinstellungen));
		// Setting Dialog Message
		alertDialog.setMessage(MainActivity.main.getResources().getString(R.string.ft_gpsnichtinitialisiert));
		// On pressing Settings button
		alertDialog.setPositiveButton(MainActivity.main.getResources().getString(R.string.ft_ja), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				MainActivity.main.startActivity(intent);
			}
		});
		// on pressing cancel button
		alertDialog.setNegativeButton(MainActivity.main.getResources().getString(R.string.ft_nein), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Resets the fare and distance counters of the service before a new trip. The string prices
	 * use the locale's decimal separator.
	 */
	public void initData() {
		TaxameterService.startzeit = 0;
		TaxameterService.preis = TaxameterService.df2nk.format(0);
		TaxameterService.zuschlag = TaxameterService.df2nk.format(0);
		TaxameterService.fahrpreis = 0;
		TaxameterService.wartepreis = 0;
		TaxameterService.zuschlagpreis = 0;

		TaxameterService.karenzzeitaktiv = false;
		TaxameterService.gesamtwartezeit = 0;
		TaxameterService.gesamtgpsDist = 0;
		TaxameterService.calcDist = 0;
		TaxameterService.calcDist2 = 0;
		TaxameterService.calcDist3 = 0;
		// finalDist is an instance field, so it is reset only while the service is bound; the
		// static counters above are reset either way.
		if (MainActivity.mTaxameterService != null) MainActivity.mTaxameterService.finalDist = 0;
	}

	public void showNavBar() {
		MainActivity.main.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	public void removeStatusBar() {
		long timeNow = System.currentTimeMillis();
		// hide the bars at most once every 5 seconds
		if (MainActivity.lastTimeCanceledStatusBar + 5000L < timeNow) {
			// The timestamp is stored before showbars runs, so a repeated call within the window
			// returns without touching the UI.
			MainActivity.lastTimeCanceledStatusBar = timeNow;
			MainActivity.main.showbars(false);
		}
	}
	/**
	 * Moves dummy to the position of actTarif. The list is rebuilt with dummy inserted before the
	 * entry at position actTarif.tarifid and dropped from its old position, then renumbered.
	 * Example: ids 1 to 4, dummy id 4, actTarif id 2; n=1 adds dummy and then t2, and n=3 skips
	 * t4, giving t1, dummy, t2, t3. This relies on tarifid matching position before the call.
	 * Dummy is reinserted only when actTarif.tarifid lies between 1 and the list size.
	 */
	public void reorgTarif(Tarif dummy, Tarif actTarif) {
		ArrayList<Tarif> tarifliste = MainActivity.main.tarifliste;
		ArrayList<Tarif> neuTarifliste = new ArrayList<Tarif>();
		
		for (int n = 0; n < tarifliste.size(); n++) {
			if (n + 1 == actTarif.tarifid) {
				neuTarifliste.add(dummy);
			}
			if (n + 1 != dummy.tarifid) {
				neuTarifliste.add(tarifliste.get(n));
			}
		}
		MainActivity.main.tarifliste = neuTarifliste;
		tarifliste = MainActivity.main.tarifliste;
		for (int n = 0; n < tarifliste.size(); n++) {
			tarifliste.get(n).tarifid = n + 1;
		}
	}

	/**
	 * Any value other than exactly "true" in the proVersion string resource, including a different
	 * case, counts as not pro.
	 */
	public boolean checkPro() {
		if (MainActivity.main.getString(R.string.proVersion).equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	public void stopAllTimer() {
		MainActivity.stopWerbeTimer();
		if (navBartimer != null) {
			navBartimer.cancel();
			// Nulling the field makes later calls skip the cancel.
			navBartimer = null;
		}
	}

	/**
	 * Shows the install fragment once per app version. A marker file named after versionName in
	 * the internal files directory records that it was shown; version 1.2 gives
	 * files/versionV1.2.txt. The marker is created before the dialog opens, so the dialog counts
	 * as shown even if it is never finished. Returns true only when this call showed it; a package
	 * lookup or file error returns false.
	 */
	public boolean installDialog() {

		PackageInfo pinfo;
		String versionName = null;
		boolean ret = false;
		try {
			pinfo = MainActivity.main.getApplicationContext().getPackageManager().getPackageInfo(MainActivity.main.getApplicationContext().getPackageName(), 0);
			versionName = pinfo.versionName;

			String versionFileName = MainActivity.main.getFilesDir().getCanonicalPath() + "/" + "versionV" + versionName + ".txt";
			if (!new File(versionFileName).exists()) {
				new File(versionFileName).createNewFile();
				FragmentInstall newFragment = FragmentInstall.newInstance();
				newFragment.setCancelable(false);
				newFragment.show(MainActivity.main.getSupportFragmentManager(), "");
				ret = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public void warnDialog() {
		// Shown on first run, or when the warnung setting is on and no trip is running.
		// setCancelable(false) blocks dismissal by the back key or an outside touch.
		if (MainActivity.main.firstRun || (MainActivity.einstellung.warnung && !TaxameterService.running)) {
			FragmentWarnung warnung = FragmentWarnung.newInstance();
			warnung.setCancelable(false);
			warnung.show(MainActivity.main.getSupportFragmentManager(), "");
		}
	}

	public void waitForGPSDialog() {
		// The new dialog replaces any earlier reference in TaxameterService.waitforgpsDialog
		// before it is shown.
		TaxameterService.waitforgpsDialog = FragmentWaitForGPS.newInstance();
		TaxameterService.waitforgpsDialog.setCancelable(false);
		TaxameterService.waitforgpsDialog.show(MainActivity.main.getSupportFragmentManager(), "");
	}

	public double korr(double wert) {
		// Adds korrsatz percent of the value. Example: korrsatz 2 on 1000 gives 1000 + 2 * 1000 /
		// 100 = 1020; a negative rate lowers the value.
		return wert + MainActivity.einstellung.korrsatz * wert / 100;
	}

	public void klicksound() {
		if (MainActivity.einstellung.tastenton) {
			// The player is created once, on the first click, and then reused. With tastenton off,
			// nothing is created or played.
			if (MainActivity.main.mp == null) {
				MainActivity.main.mp = MediaPlayer.create(MainActivity.main, R.raw.klick);
				MainActivity.main.mp.setVolume(0.25f, 0.25f);
			}
			MainActivity.main.mp.start();
		}
	}

	/**
	 * mkdir makes only one level, so rootpath is created before the records and data folders below
	 * it. Its false result is not checked here.
	 */
	public void initFileSystem() throws IOException {
		String path = MainActivity.main.rootpath;
		if (!new File(path).exists()) {
			new File(path).mkdir();
		}
		path = path + "/records";
		if (!new File(path).exists()) {
			new File(path).mkdir();
		}
		path = MainActivity.main.rootpath;
		path = path + "/data";
		if (!new File(path).exists()) {
			new File(path).mkdir();
		}
	}

	/**
	 * Failures are only printed, so the caller can't tell whether saving worked.
	 */
	public void saveTarifdaten() {
		ExtTarifdaten tarifDaten = new ExtTarifdaten();
		tarifDaten.setTarifliste(MainActivity.main.tarifliste);
		try {
			saveData(tarifDaten, MainActivity.main.rootpath + "/data/tarifdaten.ser");
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}
	}

	public void readTarifdaten() {
		ExtTarifdaten tarifDaten = null;
		try {
			// When the file is missing, initTarife copies the asset and calls this method itself,
			// so the file is then read a second time below. If initTarife writes nothing, loadData
			// throws, the error is printed and tarifliste keeps its old value.
			if (!new File(MainActivity.main.rootpath + "/data/tarifdaten.ser").exists()) {
				initTarife();
			}
			tarifDaten = (ExtTarifdaten) loadData(MainActivity.main.rootpath + "/data/tarifdaten.ser");
			MainActivity.main.tarifliste = tarifDaten.getTarifliste();
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}
	}

	public void saveEinstellungsdaten() {
		ExtEinstellungen extEinstellungen = MainActivity.main.einstellung;
		try {
			// Writes the live settings object that MainActivity holds, not a snapshot.
			saveData(extEinstellungen, MainActivity.main.rootpath + "/data/einstellungen.ser");
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}
	}

	public void readEinstellungsdaten() {
		ExtEinstellungen extEinstellungen = new ExtEinstellungen();
		try {
			String path = MainActivity.main.rootpath + "/data/einstellungen.ser";

			// initEinstellungen seeds the file, reads it, patches it and saves it, so the second
			// exists check below then loads that saved version. If no file appears, a fresh
			// ExtEinstellungen is used.
			if (!new File(path).exists()) {
				initEinstellungen();
			}
			if (new File(path).exists()) {
				extEinstellungen = (ExtEinstellungen) loadData(MainActivity.main.rootpath + "/data/einstellungen.ser");
			}

		} catch (ClassNotFoundException | IOException e) {
			// A read failure, such as a stored class that no longer matches, sets newsettings and
			// falls back to the defaults that initEinstellungen has just loaded into
			// MainActivity.einstellung.
			MainActivity.main.newsettings = true;
			Log.d("Helper", "Fehler beim Einlesen der Einstellungen (neues Format?)");
			initEinstellungen();
			extEinstellungen = MainActivity.einstellung;
		}
		MainActivity.einstellung = extEinstellungen;
	}

	/**
	 * Reads the single object from the first zip entry, matching what saveData writes; the entry
	 * name is not checked. Callers cast the result to the type they expect.
	 */
	public Object loadData(String filename) throws IOException, ClassNotFoundException {

		FileInputStream fileIn = new FileInputStream(filename);
		try {
			ZipInputStream zipIn = new ZipInputStream(fileIn);
			zipIn.getNextEntry();
			ObjectInputStream in = new ObjectInputStream(zipIn);
			Object t = in.readObject();
			in.close();
			return t;
		} finally {
			// Also on a corrupt file; a second close after in.close() does nothing.
			fileIn.close();
		}
	}

	/**
	 * Truncates any existing file and writes t as the only entry, named "data". Closing the
	 * ObjectOutputStream also closes the zip stream, which writes the zip directory, and the file
	 * stream.
	 */
	public void saveData(Object t, String filename) throws IOException, ClassNotFoundException {

		FileOutputStream fileOut = new FileOutputStream(filename);
		ZipOutputStream zipOut = new ZipOutputStream(fileOut);

		ZipEntry entry = new ZipEntry("data");
		zipOut.putNextEntry(entry);
		ObjectOutputStream out = new ObjectOutputStream(zipOut);
		out.writeObject(t);
		out.close();

	}

	/**
	 * Deletes nothing when only one tariff is left. If the removed entry lies at or before the
	 * running one, the running index moves back one so it keeps a valid entry. Example: running 2,
	 * remove 1, running becomes 1. Removing a running first entry makes the new first one run. The
	 * edit selection is clamped to the new last index.
	 */
	public void delTarif(ArrayList<Tarif> tarifliste, int index, int tarif_index_running) {
		if (tarifliste.size() > 1) {
			tarifliste.remove(index);
			// The if has no braces, so the else below belongs to the inner if. It runs only when
			// the removed index was at or before a running index of 0, and it leaves
			// tarif_index_running at 0.
			if (index <= tarif_index_running)
				if (tarif_index_running > 0) {
					TaxameterService.tarifrunning = tarifliste.get(tarif_index_running - 1); // aktuellen
																								// Tarif auf
																								// den vorhergehenden
																								// setzen
				    TaxameterService.tarif_index_running = tarif_index_running - 1;
				} else TaxameterService.tarifrunning = tarifliste.get(0);

			int editIndex = Math.min(index, tarifliste.size() - 1);
			TaxameterService.tarifedit = tarifliste.get(editIndex);
			TaxameterService.tarif_index_edit = editIndex;
		}
		for (int n = 0; n < tarifliste.size(); n++) {
			tarifliste.get(n).tarifid = n + 1;
		}
		MainActivity.main.tarifliste = tarifliste;
	}

	/**
	 * The id is size + 1, so it matches the new tariff's position once it is appended. Defaults
	 * give one distance zone starting at 0 with price 0. Saving is left to the caller.
	 */
	public Tarif insTarif(ArrayList<Tarif> tarifliste) {
		Tarif tarif = new Tarif();
		tarif.tarifid = tarifliste.size() + 1;
		tarif.tarifname = "neuer Tarif";
		tarif.grundpreis = 0;
		tarif.kmtaktung = 10;
		tarif.minspeedmodus = "fix";
		tarif.minspeed = 8;
		tarif.wartezeitmodus = "normal";
		tarif.wartepreis = 0;
		tarif.karrenzzeit = 0;
		tarif.wartetaktung = 10;
		tarif.zuschlag = 0;
		tarif.active = true;
		tarif.kmstart = new long[] { 0 };
		tarif.kmpreis = new long[] { 0 };
		tarifliste.add(tarif);
		return tarif;
	}

	/**
	 * Refuses to delete the running tariff by comparing ids. Otherwise it removes by position
	 * tarifid - 1, so ids must match positions. The edit selection moves to the tariff that took
	 * the deleted slot, or to the new last entry when the last one was deleted. Example: with 3
	 * tariffs, deleting id 3 leaves size 2, and 3 <= 2 fails, so get(1) is chosen.
	 */
	public void loeTarif(Tarif tarif) {
		if (tarif.tarifid == TaxameterService.tarifrunning.tarifid) {
			showError(MainActivity.main.getResources().getString(R.string.message032), MainActivity.main.getResources().getString(R.string.message029));
		} else {
			MainActivity.main.tarifliste.remove(tarif.tarifid - 1);
			for (int n = 0; n < MainActivity.main.tarifliste.size(); n++) {
				MainActivity.main.tarifliste.get(n).tarifid=n+1;
			}
			if (tarif.tarifid <= MainActivity.main.tarifliste.size()) {
				TaxameterService.tarifedit = MainActivity.main.tarifliste.get(tarif.tarifid - 1);
			} else {
				TaxameterService.tarifedit = MainActivity.main.tarifliste.get(tarif.tarifid - 2);
			}

		}
	}

	/**
	 * Replaces dest with a byte copy of the asset, read in 1 KB chunks. The loop ends when read
	 * returns 0 or -1. Any IOException is rethrown with the asset name in the message and the
	 * cause kept.
	 */
	public void copyFileFromAsset(String filename, String dest) throws IOException {
		File f = new File(dest);
		if (f.exists()) {
			f.delete();
		}

		int b;
		try (InputStream ais = MainActivity.main.getResources().getAssets().open(filename);
				FileOutputStream aos = new FileOutputStream(f)) {
			byte[] buff = new byte[1024];
			while ((b = ais.read(buff)) > 0) {
				aos.write(buff, 0, b);
			}
		} catch (IOException e) {
			throw new IOException("Kann " + filename + " nicht öffnen", e);
		}
	}

	public void initTarife() {
		try {
			// Only in FREI mode are the folders created and the asset tariffs copied and read,
			// with both the running and the edited tariff set to the first entry. Other modes only
			// show an error dialog and write nothing.
			if (TaxameterService.modus.equals("FREI")) {
				MainActivity.main.helper.initFileSystem();
				copyFileFromAsset("tarifdaten.ser", MainActivity.main.rootpath + "/data/tarifdaten.ser");
				readTarifdaten();
				TaxameterService.tarifrunning = MainActivity.main.tarifliste.get(0);
				TaxameterService.tarifedit = MainActivity.main.tarifliste.get(0);
			} else {
				showError(MainActivity.main.getResources().getString(R.string.message030),MainActivity.main.getResources().getString(R.string.message034));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the default settings asset, loads it, turns immersive off and writes it back, so the
	 * stored defaults start with immersive off.
	 */
	public void initEinstellungen() {

		try {
			copyFileFromAsset("einstellungen.ser", MainActivity.main.rootpath + "/data/einstellungen.ser");
			readEinstellungsdaten();
			MainActivity.main.einstellung.immersive = false;
			saveEinstellungsdaten();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Signals a rejected input field to callers of checkLong and checkDouble. As a non-static
	 * inner class, it can only be created through a Helper instance.
	 */
	public class CheckException extends Exception {
		private static final long serialVersionUID = 1L;

		CheckException() {
			super("Fehler beim Check");
		}
	}

	/**
	 * A comma is turned into a point so that both separators parse; "3,75" gives 3.75. A lone "-",
	 * an empty field or unparsable text such as "1.234,5" (which becomes "1.234.5") gives 0.
	 */
	public Double getDoubleFromText(EditText editText) {
		Double text = 0.;
		try {
			String text2 = editText.getText().toString().replace(",", ".");
			if (text2.equals("-")) {
				text2 = "0";
			}

			text = Double.valueOf(text2);
		} catch (NumberFormatException e) {
			text = 0.;
		}
		return text;
	}

	/**
	 * Builds a single dialog whose neutral OK button just dismisses it.
	 */
	public void showError(String title, String text) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(MainActivity.main);
		AlertDialog dlg = alertbox.create();
		dlg.setTitle(title);
		dlg.setMessage(text);
		dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Steps tarif_index_running by direction, wrapping at both ends, until it lands on an active
	 * tariff. count records the wraps, and after two wraps with no active tariff the index falls
	 * back to 0. Example: 3 tariffs, index 2, direction 1 moves to 0 with count 1, and stops there
	 * if tariff 0 is active. Only the index changes here; tarifrunning is not updated.
	 */
	public void nextTarif(int direction) {
		int count=0;
		boolean found=false;
		while (!found && count<2) {
			TaxameterService.tarif_index_running += direction;
			if (TaxameterService.tarif_index_running >= MainActivity.main.tarifliste.size()) {
				TaxameterService.tarif_index_running = 0;
				count++;
			}
			if (TaxameterService.tarif_index_running < 0) {
				TaxameterService.tarif_index_running = MainActivity.main.tarifliste.size() - 1;
				count++;
			}
			if (MainActivity.main.tarifliste.get(TaxameterService.tarif_index_running).active) {
				found=true;
			}
		}
		if (!found) {
			TaxameterService.tarif_index_running=0;
		}
	}
	
	/**
	 * Scales by mlt and truncates toward zero. Example: "2,5" with mlt 100 gives 250. The decimal
	 * value as typed is scaled, so "2,30" gives 230, not the 229 of 2.3 * 100 in binary.
	 */
	public long checkLong(EditText etxt, int mlt) throws Helper.CheckException {
		Double test = getDoubleFromText(etxt);
		if (test == null) {
			showError(MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message002));
			etxt.requestFocus();
			throw new Helper.CheckException();
		}
		// BigDecimal.valueOf takes the double's shortest decimal string, which is why 2.3 scales
		// exactly to 230.
		return BigDecimal.valueOf(test).multiply(BigDecimal.valueOf(mlt)).longValue();
	}

	public double checkDouble(EditText etxt, int mlt) throws Helper.CheckException {
		Double test = getDoubleFromText(etxt);
		if (test == null) {
			showError(MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message002));
			etxt.requestFocus();
			throw new Helper.CheckException();
		}
		// Unlike checkLong, this multiplies in binary, so 2.3 with mlt 100 gives
		// 229.99999999999997.
		return (test * mlt);
	}

	public boolean testadsinstalled(Activity activity) {

		// nutzt den PackageManager um zu ueberpruefen, ob ein Paket bereits
		// installiert ist.
		boolean exist = false;
		PackageManager pm = activity.getPackageManager();
		try {
			// Only whether the lookup throws matters; the returned icon is discarded.
			pm.getApplicationIcon("de.solvitix.tagtestads");
			exist = true;
		} catch (PackageManager.NameNotFoundException e) {
			exist = false;
		}
		return exist;
	}

	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 uppercase hex digits, or null for null or empty
	 * input.
	 */
	public String MD5(String text) {
		if (TextUtils.isEmpty(text))
			return null;
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			byte[] array = digest.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte anArray : array) {
				// OR-ing with 0x100 forces three hex digits, so substring(1, 3) keeps a leading
				// zero: byte 0x0A becomes "10a", which gives "0a".
				sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString().toUpperCase();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
		}
		return null;
	}

	/**
	 * Reads the platform ANDROID_ID; any exception during the lookup gives an empty string.
	 */
	public String getDeviceId(Context context) {
		String deviceId;
		try {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			deviceId = "";
		}
		return deviceId;
	}
}
