/*
 * Drives MainActivity through Robolectric against Phone's simulated sensors, location, SMS radio
 * and address book. It covers the terms of use flow, the status screen, the settings screen
 * (contacts, sensitivity, answering machine), the menu, exit and the rating prompt. Most tests
 * start through Phone.launch, which stores agreement to the terms and creates the service before
 * the activity is set up. Time passes only through Phone.wait, which idles the main looper. The
 * static helpers here are also used by LiteEditionTest.
 */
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
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import at.wana.schutzengel.model.DB;
import at.wana.schutzengel.service.SchutzengelService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Phone phone = new Phone();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id a drawable was created from, or 0 for no drawable. Tests compare it
	 * with R.drawable ids to see which image is shown.
	 */
	static int shown(Drawable d) {
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/**
	 * Presses a button of the newest dialog, then runs the looper tasks due now, so that work
	 * posted by the click happens. It returns the dialog so callers can still read its message
	 * after it closes.
	 */
	static AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		Phone.wait(0);
		return dialog;
	}

	/** Answers the terms of use with a click on the given button, or with Back for 0. */
	private MainActivity answerTerms(int button) {
		// With no stored agreement, setting up MainActivity starts the terms screen for a result
		// with request code 5.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(5, asked.requestCode);
		TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class, asked.intent).setup().get();
		assertTrue(shadowOf((WebView) terms.findViewById(R.id.webView1)).getLastLoadData().data.contains("<h3>Terms of use</h3>"));
		// A button of 0 stands for the Back key instead of a click.
		if (button == 0) terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		else terms.findViewById(button).performClick();
		assertTrue(terms.isFinishing());
		// Robolectric does not pass results between activities itself, so the terms screen's
		// result code and intent are handed to main by hand.
		shadowOf(main).receiveResult(asked.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
		Phone.wait(1);
		return main;
	}

	@Test
	public void agreeingToTheTermsStartsAndBindsTheService() {
		// The service must exist before agreeing, so the bind that follows finds its binder.
		phone.startService();
		MainActivity main = answerTerms(R.id.buttonYes);
		assertTrue(prefs.getBoolean("agreed_terms_v10", false));
		assertTrue(main.mBound);
		assertEquals(SchutzengelService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void refusingTheTermsByNoOrBackClosesTheApp() {
		// Each call builds a new MainActivity, so both refusal paths are checked from a fresh
		// start.
		assertTrue(answerTerms(R.id.buttonNo).isFinishing());
		assertTrue(answerTerms(0).isFinishing());
		assertFalse(prefs.getBoolean("agreed_terms_v10", false));
		assertNull(shadowOf(phone.app).getNextStartedService());
	}

	@Test
	public void mainScreenShowsTheServiceStateEverySecond() throws Exception {
		// A stored contact lets the service leave the no-contacts state and watch the sensor.
		Phone.store("Anna", "+43111");
		MainActivity main = phone.launch();
		ImageView waves = main.findViewById(R.id.imgAnim), gps = main.findViewById(R.id.imgSignalStrength);
		assertEquals(R.drawable.gps_icon_red, shown(gps.getDrawable()));
		// Two level samples put the service into the moving state: an empty status and green
		// waves.
		phone.sense(0, 0, 9.81f);
		phone.sense(0, 0, 9.81f);
		Phone.wait(1);
		assertEquals("", text(main, R.id.txtViewStatus));
		assertEquals(R.drawable.radiowavesgreen0013, shown(waves.getBackground()));

		// Five seconds of lying still give the resting state. The status text then carries the
		// countdown, 89 after this one-second wait.
		phone.lieStill(5);
		Phone.wait(1);
		assertEquals(main.getString(R.string.status_resting, 89L), text(main, R.id.txtViewStatus));
		assertEquals(R.drawable.radiowavesorange0013, shown(waves.getBackground()));

		// After 90 more seconds with no location, the alarm shows its no-location text and red
		// waves.
		Phone.wait(90);
		assertEquals(main.getString(R.string.status_alarm_noloc), text(main, R.id.txtViewStatus));
		assertEquals(R.drawable.radiowavesred0013, shown(waves.getBackground()));
		// A reading with accuracy 30 shows the green GPS icon and one with 31 the yellow one, so
		// the colour switches between these two values.
		phone.locate(LocationManager.GPS_PROVIDER, 48.2, 16.37, 30);
		Phone.wait(10);
		assertEquals(main.getString(R.string.status_alarm), text(main, R.id.txtViewStatus));
		assertEquals(R.drawable.gps_icon_green, shown(gps.getDrawable()));
		phone.locate(LocationManager.GPS_PROVIDER, 48.2, 16.37, 31);
		Phone.wait(1);
		assertEquals(R.drawable.gps_icon_yellow, shown(gps.getDrawable()));

		assertEquals("", text(main, R.id.txtViewAlarmedLog));
		// Both parts of Anna's SMS report success. Five seconds later the log lists her number
		// with her name.
		phone.answer("+43111", Activity.RESULT_OK, Activity.RESULT_OK);
		Phone.wait(5);
		assertEquals(main.getString(R.string.sms_sent_to) + "\n+43111 (Anna)", text(main, R.id.txtViewAlarmedLog));
	}

	static void openSettings(MainActivity main) {
		main.findViewById(R.id.btnSettings).performClick();
		Phone.wait(1);
	}

	/**
	 * Takes the newest message under the app's log tag. It fails if nothing was logged.
	 */
	static String lastLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("at.wana.schutzengel");
		return logs.get(logs.size() - 1).msg;
	}

	/**
	 * Reads the text of the contact button at that index, in the form "name: number".
	 */
	static String button(Activity a, int index) {
		return ((Button) ((LinearLayout) a.findViewById(R.id.lstContacts)).getChildAt(index)).getText().toString();
	}

	/**
	 * Acts as the system contact picker. It checks that add starts ACTION_PICK, then returns a
	 * Contacts URI ending in the given id, which Phone.Contacts answers.
	 */
	static void pick(MainActivity main, String contactId) {
		main.findViewById(R.id.btnAddContact).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
		Phone.wait(0);
	}

	@Test
	public void settingsShowTheStoredChoicesAndBackResumesTheStatus() {
		Phone.store("Anna", "+43111");
		prefs.edit().putInt("sensitivity", 2).putBoolean("answering_machine", false).commit();
		MainActivity main = phone.launch();
		openSettings(main);
		assertEquals("Anna: +43111", button(main, 0));
		// The add button sits after the contact buttons as the list's last child.
		assertEquals(R.id.btnAddContact, ((LinearLayout) main.findViewById(R.id.lstContacts)).getChildAt(1).getId());
		assertTrue(((RadioButton) main.findViewById(R.id.rdoSensHigh)).isChecked());
		assertFalse(((CheckBox) main.findViewById(R.id.chkAM)).isChecked());
		// Back leaves the settings, so the list is gone, and the status screen updates the waves
		// again.
		main.onBackPressed();
		Phone.wait(1);
		assertNull(main.findViewById(R.id.lstContacts));
		phone.sense(0, 0, 9.81f);
		phone.sense(0, 0, 9.81f);
		Phone.wait(1);
		assertEquals(R.drawable.radiowavesgreen0013, shown(main.findViewById(R.id.imgAnim).getBackground()));
	}

	@Test
	public void addsThePickedContactsNumberOrTheOneChosenOfSeveral() {
		phone.contacts();
		Phone.CONTACTS.put("1", new String[] { "Anna", "2:+43111" });
		Phone.CONTACTS.put("2", new String[] { "Ben", "1:+43222", "2:+43223" });
		Phone.CONTACTS.put("3", new String[] { "Cleo" });
		MainActivity main = phone.launch();
		openSettings(main);
		assertEquals(SchutzengelService.STATE_NO_CONTACTS, phone.service.getState());
		// The service registers no sensor listener until the first contact is added.
		assertTrue(shadowOf(phone.sensors).getListeners().isEmpty());
		pick(main, "1");
		assertEquals("Anna: +43111", button(main, 0));
		assertEquals(1, shadowOf(phone.sensors).getListeners().size());
		pick(main, "2");
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Home: +43222", shadowOf(numbers).getItems()[0].toString());
		shadowOf(numbers).clickOnItem(1);
		assertEquals("Ben: +43223", button(main, 0));
		pick(main, "3");
		assertEquals(main.getString(R.string.no_phone_number), ShadowToast.getTextOfLatestToast());
		// Cleo was refused, so only Anna and Ben are stored.
		assertEquals(2, new DB(phone.app).getContacts().size());
	}

	@Test
	public void longPressDeletesAContactOnlyOnceConfirmed() {
		Phone.store("Anna", "+43111");
		Phone.store("Ben", "+43222");
		MainActivity main = phone.launch();
		openSettings(main);
		LinearLayout list = main.findViewById(R.id.lstContacts);
		// Child 0 is Ben, the newest contact, because the list shows it first. Cancelling keeps
		// the three children, two contacts plus add. Confirming leaves Anna alone, both in the
		// list and in the database.
		list.getChildAt(0).performLongClick();
		assertEquals(main.getString(R.string.delete_contact) + " Ben: +43222",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, list.getChildCount());
		list.getChildAt(0).performLongClick();
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, list.getChildCount());
		assertEquals("Anna: +43111", button(main, 0));
		assertEquals("Anna", new DB(phone.app).getContacts().get(0).contactName);
		assertEquals(1, new DB(phone.app).getContacts().size());
	}

	/** Whether the running service takes a sway of the still phone for movement. */
	private boolean moves(float sway) {
		// Each call starts from resting: five still seconds, and the state is asserted before the
		// sway on the x axis.
		phone.lieStill(5);
		assertEquals(SchutzengelService.STATE_RESTING, phone.service.getState());
		phone.sense(sway, 0, 9.81f);
		return phone.service.getState() == SchutzengelService.STATE_MOVING;
	}

	@Test
	public void sensitivityIsStoredAndSetsHowTheServiceJudgesMovements() {
		Phone.store("Anna", "+43111");
		MainActivity main = phone.launch();
		openSettings(main);
		// Low ignores a 2.5 sway. Medium takes 2.5 for movement but not 1. High takes even 1.
		main.findViewById(R.id.rdoSensLow).performClick();
		assertEquals(0, prefs.getInt("sensitivity", -1));
		assertFalse(moves(2.5f));
		main.findViewById(R.id.rdoSensMedium).performClick();
		assertEquals(1, prefs.getInt("sensitivity", -1));
		assertTrue(moves(2.5f));
		assertFalse(moves(1f));
		main.findViewById(R.id.rdoSensHigh).performClick();
		assertEquals(2, prefs.getInt("sensitivity", -1));
		assertTrue(moves(1f));
	}

	@Test
	public void answeringMachineChoiceIsStoredAndPassedToTheService() {
		MainActivity main = phone.launch();
		openSettings(main);
		CheckBox am = main.findViewById(R.id.chkAM);
		// With nothing stored, the answering machine starts checked.
		assertTrue(am.isChecked());
		am.performClick();
		assertFalse(prefs.getBoolean("answering_machine", true));
		// The change reaches the running service, which logs it.
		assertEquals("Service: answering machine: false", lastLog());
	}

	@Test
	public void menuShowsTermsAndAboutAndAsksBeforeExit() {
		MainActivity main = phone.launch();
		shadowOf(main).clickMenuItem(R.id.menu_terms_of_use);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Terms of use\n"));
		shadowOf(main).clickMenuItem(R.id.menu_about);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Schutzengel\n"));
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		assertEquals(main.getString(R.string.terminate_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void exitStopsTheServiceOnlyOnYesAndCountsTheExit() {
		MainActivity main = phone.launch();
		// Cancelling the exit dialog keeps the activity running and bound. Confirming it finishes
		// the activity, unbinds and stops the service, and raises exited_count from 0 to 1.
		main.findViewById(R.id.btnExit).performClick();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		assertTrue(main.mBound);
		assertNull(shadowOf(phone.app).getNextStoppedService());
		main.findViewById(R.id.btnExit).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertFalse(main.mBound);
		assertEquals(SchutzengelService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
		assertEquals(1, prefs.getInt("exited_count", 0));
	}

	@Test
	public void theStartAfterTheTenthExitAsksOnceForARating() {
		// The count starts at 9, so this exit makes it 10 and the next start asks for a rating.
		// After the dialogs are reset, a further start shows none, so the prompt comes once.
		prefs.edit().putInt("exited_count", 9).commit();
		phone.launch().findViewById(R.id.btnExit).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(next.getString(R.string.please_rate_me_in_the_market),
				shadowOf(click(AlertDialog.BUTTON_POSITIVE)).getMessage().toString());
		assertEquals("market://details?id=at.wana.schutzengel", shadowOf(next).getNextStartedActivity().getDataString());
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
