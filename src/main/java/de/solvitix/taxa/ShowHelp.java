/*
 * Shows the bundled HTML help in a WebView. It picks the German page when the device language code
 * is "de" and the general page otherwise, and it enables JavaScript and zoom controls after
 * loading starts.
 */
package de.solvitix.taxa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

public class ShowHelp extends Activity {
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showhelp);
		WebView hilfetext = findViewById(R.id.hilfetext);
		Locale systemLoc = Locale.getDefault();
		String lang = systemLoc.getLanguage();

		if (lang.equalsIgnoreCase("DE")) {
			hilfetext.loadUrl("file:///android_asset/hilfe-ger.html");
		} else {
			hilfetext.loadUrl("file:///android_asset/hilfe.html");
		}
		hilfetext.getSettings().setJavaScriptEnabled(true);
		hilfetext.getSettings().setBuiltInZoomControls(true);
	}
}
