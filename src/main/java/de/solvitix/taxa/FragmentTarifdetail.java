/*
 * Shows one tariff, the Tarif object held in TaxameterService.tarifedit, as a form of text fields,
 * a checkbox and two spinners, and writes the edited form back into that same object. onCreateView
 * binds the widgets, and displayData fills them once the view exists and again each time
 * setUserVisibleHint reports the page visible. Inputs are enabled only while
 * MainActivity.main.anzeigeModus is false, and both visibility changes set it to true. plausi
 * checks the form and speichern copies it into tarifedit, relying on the gap-free km bounds that
 * plausi enforces. Most numeric values are stored as longs scaled by 100.
 */
package de.solvitix.taxa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

// Bildschirm zur Detaileditierung von Tarifen

public class FragmentTarifdetail extends Fragment {
	/**
	 * Inflated layout; it stays null until onCreateView runs, which is how setUserVisibleHint
	 * tells whether the widgets can be filled yet.
	 */
	View view;
	Helper helper = new Helper();
	TextView tarifdetailname;
	EditText detname, detgrundpreis, detzuschlag,
	         detwartepreis, detkarrenzzeit, detwartetakt,
	         detminspeed,  detkmtaktung,
	         detkmab1, detkmab2, detkmab3, detkmab4,
	         detpreisab1, detpreisab2, detpreisab3, detpreisab4;
	CheckBox aktiv;
	Spinner speedmodus, wartezeitmodus;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The widgets below are looked up in this inflated view, so every field is null before
		// this method has run, and displayData or plausi would fail if called earlier.
		view = inflater.inflate (R.layout.tarifdetail, container, false);
		super.onCreate (savedInstanceState);
		// Publishes this instance through a static field of MainActivity, so code outside the
		// fragment can reach it.
		MainActivity.fTarifdetail = this;
		// Keeps this fragment object across configuration changes, so the static reference above
		// stays valid after a rotation.
		setRetainInstance (true);
		tarifdetailname = view.findViewById (R.id.tarifueber); // Ueberschrift mit Tarifnummer
		detname = view.findViewById (R.id.accuracy);
		detgrundpreis = view.findViewById (R.id.anzsat);
		detzuschlag = view.findViewById (R.id.genauigkeit);
		detwartepreis = view.findViewById (R.id.gpslaenge);
		detkarrenzzeit = view.findViewById (R.id.gpsspeed);
		detwartetakt = view.findViewById (R.id.gpsentfernung);
		detminspeed = view.findViewById (R.id.kalkentfernung);
		detkmtaktung = view.findViewById (R.id.wartezeit);
		detkmab1 = view.findViewById (R.id.tarifdetail_kmab1);
		detpreisab1 = view.findViewById (R.id.detpreisab1);
		detkmab2 = view.findViewById (R.id.tarifdetail_kmab2);
		detpreisab2 = view.findViewById (R.id.detpreisab2);
		detkmab3 = view.findViewById (R.id.tarifdetail_kmab3);
		detpreisab3 = view.findViewById (R.id.detpreisab3);
		detkmab4 = view.findViewById (R.id.tarifdetail_kmab4);
		detpreisab4 = view.findViewById (R.id.detpreisab4);
		wartezeitmodus = view.findViewById (R.id.spinner1);
		speedmodus = view.findViewById (R.id.spinner2);
		aktiv = view.findViewById (R.id.aktiv);
		return view;
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated (view, savedInstanceState);
		// Fills the form here because setUserVisibleHint may have fired before the view existed
		// and then skipped displayData.
		displayData ();
	}

	@Override
	public void onPause () {
		super.onPause ();
	}

	/**
	 * Rebuilds the options menu from flags: the menu is cleared, then entries 0 and 4 are enabled
	 * in display mode and entries 1 and 2 otherwise.
	 */
	public void updateMenu () {
		MainActivity.main.clearMenu ();
		if (MainActivity.main.anzeigeModus) {
			MainActivity.main.menuepunkt[0] = true;
			MainActivity.main.menuepunkt[4] = true;
		} else {
			MainActivity.main.menuepunkt[1] = true;
			MainActivity.main.menuepunkt[2] = true;
		}
		// Makes the activity recreate its options menu so the flags set above take effect.
		MainActivity.main.invalidateOptionsMenu ();
	}

	@Override
	public void setUserVisibleHint (boolean isVisibleToUser) {
		if (isVisibleToUser) {
			// The data is redrawn each time the page becomes visible, since tarifedit may have
			// changed in the meantime. Before the view exists, onViewCreated fills it.
			MainActivity.FragmentTarifdetailvisible = true;
			// Each time the page is shown it starts in display mode, so the inputs come up
			// disabled and any earlier edit mode is dropped.
			MainActivity.main.anzeigeModus = true;
			updateMenu ();
			if (view != null) displayData ();
			MainActivity.main.showbars(true);
			helper.showNavBar();
		} else {
			MainActivity.FragmentTarifdetailvisible = false;
			// Leaving the page also resets to display mode, so returning to it never resumes
			// editing.
			MainActivity.main.anzeigeModus = true;
		}
	}

	public void displayData () {
		// Reads the shared object each time rather than caching it, so a tariff swapped in by
		// other code shows on the next call.
		Tarif tarifedit = TaxameterService.tarifedit;
		tarifdetailname.setText(MainActivity.main.getResources().getString(R.string.ft_tarifueberschrift) + tarifedit.tarifid);
		detname.setText (tarifedit.tarifname + "");
		// Amounts are stored as longs scaled by 100, for example grundpreis 350 becomes 3.5 before
		// df2nk formats it; speichern applies the inverse factor.
		detgrundpreis.setText (MainActivity.df2nk.format(tarifedit.grundpreis / 100.0) + "");
		detzuschlag.setText (MainActivity.df2nk.format(tarifedit.zuschlag / 100.0) + "");
		detwartepreis.setText (MainActivity.df2nk.format(tarifedit.wartepreis / 100.0) + "");
		// karrenzzeit is shown unscaled, matching the factor 1 used when saving it.
		detkarrenzzeit.setText (tarifedit.karrenzzeit + "");
		detwartetakt.setText (MainActivity.df2nk.format(tarifedit.wartetaktung / 100.0) + "");
		// minspeed is a double shown without scaling, formatted with df1nk.
		detminspeed.setText (MainActivity.df1nk.format (tarifedit.minspeed) + "");
		detkmtaktung.setText (MainActivity.df2nk.format(tarifedit.kmtaktung / 100.0) + "");
		// Index 0 is read without a length check, so kmstart and kmpreis must hold at least one
		// entry; kmpreis must also be at least as long as kmstart.
		detkmab1.setText (tarifedit.kmstart [0] + "");
		detpreisab1.setText (MainActivity.df2nk.format(tarifedit.kmpreis[0] / 100.0) + "");
		// Up to four km bounds are shown; slots beyond the array length are blanked so values from
		// a previously shown tariff do not remain.
		if (tarifedit.kmstart.length > 1) {
			detkmab2.setText (tarifedit.kmstart [1] + "");
			detpreisab2.setText (MainActivity.df2nk.format(tarifedit.kmpreis[1] / 100.0) + "");
		} else {
			detkmab2.setText ("");
			detpreisab2.setText ("");
		}
		if (tarifedit.kmstart.length > 2) {
			detkmab3.setText (tarifedit.kmstart [2] + "");
			detpreisab3.setText (MainActivity.df2nk.format(tarifedit.kmpreis[2] / 100.0) + "");
		} else {
			detkmab3.setText ("");
			detpreisab3.setText ("");
		}
		if (tarifedit.kmstart.length > 3) {
			detkmab4.setText (tarifedit.kmstart [3] + "");
			detpreisab4.setText (MainActivity.df2nk.format(tarifedit.kmpreis[3] / 100.0) + "");
		} else {
			detkmab4.setText ("");
			detpreisab4.setText ("");
		}
		aktiv.setChecked (tarifedit.active);
		int speedauswahl;
		// Maps the stored speed mode to a spinner position: "aus" gives 2, "fix" gives 1, and
		// "auto" or any unknown or other value gives 0. speichern maps the positions back the
		// other way.
		switch (tarifedit.minspeedmodus) {
			case "aus":
				speedauswahl = 2;
				break;
			case "fix":
				speedauswahl = 1;
				break;
			case "auto":
			default:
				speedauswahl = 0;
				break;
		}
		speedmodus.setSelection (speedauswahl);
		switch (tarifedit.wartezeitmodus) {
			case "normal":
				wartezeitmodus.setSelection (0);
				break;
			case "parallel":
				wartezeitmodus.setSelection (1);
				break;
			default: // sonstige Werte uebernehmen die Auswahl des Geschwindigkeitsmodus
				wartezeitmodus.setSelection (speedauswahl);
				break;
		}
		// Every input, including the checkbox and both spinners, is enabled only outside display
		// mode.
		detname.setEnabled (!MainActivity.main.anzeigeModus);
		detgrundpreis.setEnabled (!MainActivity.main.anzeigeModus);
		detzuschlag.setEnabled (!MainActivity.main.anzeigeModus);
		detwartepreis.setEnabled (!MainActivity.main.anzeigeModus);
		detkarrenzzeit.setEnabled (!MainActivity.main.anzeigeModus);
		detwartetakt.setEnabled (!MainActivity.main.anzeigeModus);
		detminspeed.setEnabled (!MainActivity.main.anzeigeModus);
		detkmtaktung.setEnabled (!MainActivity.main.anzeigeModus);
		detkmab1.setEnabled (!MainActivity.main.anzeigeModus);
		detpreisab1.setEnabled (!MainActivity.main.anzeigeModus);
		detkmab2.setEnabled (!MainActivity.main.anzeigeModus);
		detpreisab2.setEnabled (!MainActivity.main.anzeigeModus);
		detkmab3.setEnabled (!MainActivity.main.anzeigeModus);
		detpreisab3.setEnabled (!MainActivity.main.anzeigeModus);
		detkmab4.setEnabled (!MainActivity.main.anzeigeModus);
		detpreisab4.setEnabled (!MainActivity.main.anzeigeModus);
		aktiv.setEnabled (!MainActivity.main.anzeigeModus);
		speedmodus.setEnabled (!MainActivity.main.anzeigeModus);
		wartezeitmodus.setEnabled (!MainActivity.main.anzeigeModus);
	}

	/**
	 * Checks the form in a fixed order and stops at the first failure, showing an error titled
	 * message031 with a specific message, moving focus to that field and returning false.
	 */
	public boolean plausi () { // Plausibilitaetskontrolle
		if (detname.getText ().length () < 1) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message007));
			detname.requestFocus();
			return false;
		}
		// The tariff whose id equals that of TaxameterService.tarifrunning cannot be saved as
		// inactive.
		if (aktiv.isChecked()==false && TaxameterService.tarifedit.tarifid == TaxameterService.tarifrunning.tarifid) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message001));
			aktiv.requestFocus();
			return false;
		}
		if (detgrundpreis.getText ().length () < 1) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message006));
			detgrundpreis.requestFocus();
			return false;
		}
		if (detzuschlag.getText ().length () < 1) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message008));
			detzuschlag.requestFocus();
			return false;
		}
		// A positive karrenzzeit is rejected when the selected waiting mode text equals
		// "parallel"; the value is truncated, so 0.5 counts as zero and passes.
		if ((long) (helper.getDoubleFromText(detkarrenzzeit)*1.0) > 0 && wartezeitmodus.getSelectedItem().toString().equals("parallel")) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message017));
			detkarrenzzeit.requestFocus();
			return false;
		}
		// Scaled by 100 and truncated, so any step below 0.01 becomes zero and is rejected, for
		// example 0.004 gives 0.4 and then 0.
		if ((long) (helper.getDoubleFromText(detwartetakt).doubleValue()*100.0) == 0) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message024));
			detwartetakt.requestFocus();
			return false;
		}
		if ((long) (helper.getDoubleFromText(detkmtaktung).doubleValue()*100.0) == 0) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message018));
			detkmtaktung.requestFocus();
			return false;
		}
		if (detpreisab1.getText ().length () < 1) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message026));
			detpreisab1.requestFocus();
			return false;
		}
		if (detkmab1.getText ().length () < 1) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message028));
			detkmab1.requestFocus();
			return false;
		}
		// The km bound and its price must be filled together; a filled bound must be strictly
		// greater than the one before it, for example 10 after 10 is rejected while 11 passes.
		if (detkmab2.getText ().length () > 0) {
			if (Integer.parseInt(detkmab2.getText ().toString()) <= Integer.parseInt(detkmab1.getText ().toString())) {
				helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message027));
				detkmab2.requestFocus();
				return false;
			}
			if (detpreisab2.getText ().length () < 1) {
				helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message026));
				detpreisab2.requestFocus();
				return false;
			}
		} else if (detpreisab2.getText ().length () > 0) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message028));
			detpreisab2.requestFocus();
			return false;
		}
		// A third bound needs a second one; with the check on the fourth bound this keeps the
		// filled bounds contiguous from the first, which speichern relies on for its array
		// indexes.
		if (detkmab3.getText ().length () > 0 && detkmab2.getText ().length () == 0) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message010));
			detkmab3.requestFocus();
			return false;
		}
		if (detkmab3.getText ().length () > 0) {
			if (Integer.parseInt(detkmab3.getText ().toString()) <= Integer.parseInt(detkmab2.getText ().toString())) {
				helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message027));
				detkmab3.requestFocus();
				return false;
			}
			if (detpreisab3.getText ().length () < 1) {
				helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message026));
				detpreisab3.requestFocus();
				return false;
			}
		} else if (detpreisab3.getText ().length () > 0) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message028));
			detpreisab3.requestFocus();
			return false;
		}
		if (detkmab4.getText ().length () > 0 && detkmab3.getText ().length () == 0) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message010));
			detkmab4.requestFocus();
			return false;
		}
		if (detkmab4.getText ().length () > 0) {
			if (Integer.parseInt(detkmab4.getText ().toString()) <= Integer.parseInt(detkmab3.getText ().toString())) {
				helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message027));
				detkmab4.requestFocus();
				return false;
			}
			if (detpreisab4.getText ().length () < 1) {
				helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message026));
				detpreisab4.requestFocus();
				return false;
			}
		} else if (detpreisab4.getText ().length () > 0) {
			helper.showError (MainActivity.main.getResources().getString(R.string.message031), MainActivity.main.getResources().getString(R.string.message028));
			detpreisab4.requestFocus();
			return false;
		}
        return true;
	}

	/**
	 * Copies the form into tarifedit and returns true, or returns false when a
	 * Helper.CheckException is thrown. The name is written before the try block, so on failure it
	 * and any fields assigned before the failing check keep their new values.
	 */
	public boolean speichern () { // Daten aus der Anzeige in den Tarif schreiben
		Tarif tarifedit = TaxameterService.tarifedit;
		tarifedit.tarifname = detname.getText ().toString();
		try {
			// The factor passed mirrors displayData: 100 for values shown divided by 100.0, and 1
			// for karrenzzeit and the km bounds.
			tarifedit.grundpreis = helper.checkLong (detgrundpreis, 100);
			tarifedit.zuschlag = helper.checkLong (detzuschlag, 100);
			tarifedit.wartepreis = helper.checkLong (detwartepreis, 100);
			tarifedit.karrenzzeit = helper.checkLong (detkarrenzzeit, 1);
			tarifedit.wartetaktung = helper.checkLong (detwartetakt, 100);
			tarifedit.minspeed = helper.checkDouble (detminspeed, 1);
			tarifedit.kmtaktung = helper.checkLong (detkmtaktung, 100);
			// Counts the filled km bound fields to size both arrays, for example bounds "0" and
			// "5" with the rest empty give arrays of length 2.
			int anzahlab = 0;
			if (detkmab1.getText ().toString ().length () > 0) anzahlab = anzahlab+1;
			if (detkmab2.getText ().toString ().length () > 0) anzahlab = anzahlab+1;
			if (detkmab3.getText ().toString ().length () > 0) anzahlab = anzahlab+1;
			if (detkmab4.getText ().toString ().length () > 0) anzahlab = anzahlab+1;
			tarifedit.kmstart = new long [anzahlab];
			tarifedit.kmpreis = new long [anzahlab];
			// Each bound is written at a fixed index, which fits the array size only when the
			// filled fields start at the first one and have no gaps, as plausi ensures.
			if (detkmab1.getText ().toString ().length () > 0) {
				tarifedit.kmstart [0] = helper.checkLong(detkmab1, 1);
				tarifedit.kmpreis [0] = helper.checkLong (detpreisab1, 100);
			}
			if (detkmab2.getText ().toString ().length () > 0) {
				tarifedit.kmstart [1] = helper.checkLong(detkmab2, 1);
				tarifedit.kmpreis [1] = helper.checkLong (detpreisab2, 100);
			}
			if (detkmab3.getText ().toString ().length () > 0) {
				tarifedit.kmstart [2] = helper.checkLong(detkmab3, 1);
				tarifedit.kmpreis [2] = helper.checkLong (detpreisab3, 100);
			}
			if (detkmab4.getText ().toString ().length () > 0) {
				tarifedit.kmstart [3] = helper.checkLong(detkmab4, 1);
				tarifedit.kmpreis [3] = helper.checkLong (detpreisab4, 100);
			}
			tarifedit.active = aktiv.isChecked ();
			// Inverse of the mapping in displayData; any position other than 0, 1 or 2 leaves
			// minspeedmodus unchanged.
			switch (speedmodus.getSelectedItemPosition ()) {
				case 0:
					tarifedit.minspeedmodus = "auto";
					break;
				case 1:
					tarifedit.minspeedmodus = "fix";
					break;
				case 2:
					tarifedit.minspeedmodus = "aus";
					break;
			}
			// Stores the selected spinner text itself, which displayData later matches against
			// "normal" and "parallel".
			tarifedit.wartezeitmodus = (String) wartezeitmodus.getSelectedItem ();
			return true;
		} catch (Helper.CheckException ex) {
			return false;
		}
	}
}
