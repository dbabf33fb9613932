/*
 * Shows the bundled terms-of-use HTML in a zoomable WebView and returns the user's answer to the
 * calling activity. Both buttons and the back key finish with RESULT_OK, and the boolean extra
 * at.wana.schutzengel.terms_agreed carries the choice, which is true only for the yes button.
 */
package at.wana.schutzengel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public class TermsOfUseActivity extends Activity {
	private WebView webview = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_terms_of_use);

		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setBuiltInZoomControls(true);
		InputStream in_s = getResources().openRawResource(R.raw.terms_of_use);

		byte[] b;
		try {
			// The buffer is sized from available() and filled by a single read, then decoded with
			// the platform charset and given to the WebView as HTML.
			b = new byte[in_s.available()];
			in_s.read(b);
			webview.loadData(new String(b), "text/html", "US-ASCII");

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in_s.close();
			} catch (IOException e) {
			}
		}
	}
	
	public void onBtnYesClick(View v){
		Intent i = new Intent();
		i.putExtra("at.wana.schutzengel.terms_agreed",true);
		setResult(RESULT_OK,i);
		finish();
	}
	
	public void onBtnNoClick(View v){
		Intent i = new Intent();
		i.putExtra("at.wana.schutzengel.terms_agreed",false);
		setResult(RESULT_OK,i);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			    // the back key counts as declining the terms
				onBtnNoClick(null);
		    	// Super is not called here, so the default back handling does not run; the
		    	// declined result is already set and finish() requested.
		    	return false;
	      } 
		
		return super.onKeyDown(keyCode, event);
	}
}
