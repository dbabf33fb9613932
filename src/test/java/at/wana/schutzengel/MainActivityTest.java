package at.wana.schutzengel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import at.wana.schutzengel.service.SchutzengelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Phone phone = new Phone();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int shown(Drawable d) {
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	static AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		Phone.wait(0);
		return dialog;
	}

	/** Answers the terms of use with a click on the given button, or with Back for 0. */
	private MainActivity answerTerms(int button) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(5, asked.requestCode);
		TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class, asked.intent).setup().get();
		assertTrue(shadowOf((WebView) terms.findViewById(R.id.webView1)).getLastLoadData().data.contains("<h3>Terms of use</h3>"));
		if (button == 0) terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		else terms.findViewById(button).performClick();
		assertTrue(terms.isFinishing());
		shadowOf(main).receiveResult(asked.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
		Phone.wait(1);
		return main;
	}

	@Test
	public void agreeingToTheTermsStartsAndBindsTheService() {
		phone.startService();
		MainActivity main = answerTerms(R.id.buttonYes);
		assertTrue(prefs.getBoolean("agreed_terms_v10", false));
		assertTrue(main.mBound);
		assertEquals(SchutzengelService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void refusingTheTermsByNoOrBackClosesTheApp() {
		assertTrue(answerTerms(R.id.buttonNo).isFinishing());
		assertTrue(answerTerms(0).isFinishing());
		assertFalse(prefs.getBoolean("agreed_terms_v10", false));
		assertNull(shadowOf(phone.app).getNextStartedService());
	}

	@Test
	public void mainScreenShowsTheServiceStateEverySecond() throws Exception {
		Phone.store("Anna", "+43111");
		MainActivity main = phone.launch();
		ImageView waves = main.findViewById(R.id.imgAnim), gps = main.findViewById(R.id.imgSignalStrength);
		assertEquals(R.drawable.gps_icon_red, shown(gps.getDrawable()));
		phone.sense(0, 0, 9.81f);
		phone.sense(0, 0, 9.81f);
		Phone.wait(1);
		assertEquals("", text(main, R.id.txtViewStatus));
		assertEquals(R.drawable.radiowavesgreen0013, shown(waves.getBackground()));

		phone.lieStill(5);
		Phone.wait(1);
		assertEquals(main.getString(R.string.status_resting, 89L), text(main, R.id.txtViewStatus));
		assertEquals(R.drawable.radiowavesorange0013, shown(waves.getBackground()));

		Phone.wait(90);
		assertEquals(main.getString(R.string.status_alarm_noloc), text(main, R.id.txtViewStatus));
		assertEquals(R.drawable.radiowavesred0013, shown(waves.getBackground()));
		phone.locate(LocationManager.GPS_PROVIDER, 48.2, 16.37, 30);
		Phone.wait(10);
		assertEquals(main.getString(R.string.status_alarm), text(main, R.id.txtViewStatus));
		assertEquals(R.drawable.gps_icon_green, shown(gps.getDrawable()));
		phone.locate(LocationManager.GPS_PROVIDER, 48.2, 16.37, 31);
		Phone.wait(1);
		assertEquals(R.drawable.gps_icon_yellow, shown(gps.getDrawable()));

		assertEquals("", text(main, R.id.txtViewAlarmedLog));
		phone.answer("+43111", Activity.RESULT_OK, Activity.RESULT_OK);
		Phone.wait(5);
		assertEquals(main.getString(R.string.sms_sent_to) + "\n+43111 (Anna)", text(main, R.id.txtViewAlarmedLog));
	}

	@Test
	public void withoutContactsTheMainScreenSaysSoAndShowsNoWaves() {
		MainActivity main = phone.launch();
		assertEquals(main.getString(R.string.status_no_contacts), text(main, R.id.txtViewStatus));
		assertNull(((ImageView) main.findViewById(R.id.imgAnim)).getBackground());
	}
}
