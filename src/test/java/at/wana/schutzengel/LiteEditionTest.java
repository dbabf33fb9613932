/*
 * Runs the lite edition, through LiteRunner, and checks four things: it starts with the service
 * bound, and it refuses a second contact, any sensitivity but medium, and the answering machine.
 * Each refusal shows a dialog, and its positive button opens the market page of the full package.
 * Each test gets a fresh Phone and the default preferences of its application. The static helpers
 * come from MainActivityTest.
 */
package at.wana.schutzengel;

import static at.wana.schutzengel.MainActivityTest.click;
import static at.wana.schutzengel.MainActivityTest.openSettings;
import static at.wana.schutzengel.MainActivityTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import at.wana.schutzengel.service.SchutzengelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(LiteRunner.class)
public class LiteEditionTest {
	private final Phone phone = new Phone();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);

	/**
	 * Reads the newest dialog and presses its positive button. It asserts that this starts a view
	 * of the full edition's market URI, then returns the dialog's message so the caller can
	 * compare it with the expected limitation string.
	 */
	private String limitationShown(MainActivity main) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=at.wana.schutzengel", shadowOf(main).getNextStartedActivity().getDataString());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startsTheLiteEditionWithTheServiceRunning() {
		MainActivity main = phone.launch();
		assertEquals("at.wana.schutzengel.lite", main.getPackageName());
		assertTrue(main.isLite());
		assertTrue(main.mBound);
		assertEquals(SchutzengelService.STATE_NO_CONTACTS, main.mService.getState());
		assertEquals(main.getString(R.string.status_no_contacts), MainActivityTest.text(main, R.id.txtViewStatus));
	}

	@Test
	public void aSecondContactIsRefused() {
		// contacts() clears the address book and registers the provider, so entries must be put
		// after it.
		phone.contacts();
		Phone.CONTACTS.put("1", new String[] { "Anna", "2:+43111" });
		MainActivity main = phone.launch();
		openSettings(main);
		// Anna becomes the one contact allowed. The next click on add must start no picker, only
		// the limitation dialog.
		pick(main, "1");
		main.findViewById(R.id.btnAddContact).performClick();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals(main.getString(R.string.lite_contacts_limited), limitationShown(main));
	}

	@Test
	public void sensitivityStaysMediumAndTheAnsweringMachineOff() {
		// High sensitivity (2) and the answering machine are stored before launch, so the log
		// lines below show that the lite edition overrides stored values: sensitivity 1 and
		// answering machine false.
		prefs.edit().putInt("sensitivity", 2).putBoolean("answering_machine", true).commit();
		MainActivity main = phone.launch();
		assertTrue(ShadowLog.getLogsForTag("at.wana.schutzengel").stream().anyMatch(l -> l.msg.startsWith("SensorReader: new sensitivity: 1 ")));
		assertEquals("Service: answering machine: false", MainActivityTest.lastLog());
		openSettings(main);
		assertFalse(main.findViewById(R.id.rdoSensLow).isEnabled());
		assertFalse(main.findViewById(R.id.rdoSensHigh).isEnabled());
		// performClick still fires on a disabled radio button, yet the stored value stays at
		// medium (1) and the dialog appears.
		main.findViewById(R.id.rdoSensHigh).performClick();
		assertEquals(1, prefs.getInt("sensitivity", -1));
		assertEquals(main.getString(R.string.lite_sensitivity_limited), limitationShown(main));
		CheckBox am = main.findViewById(R.id.chkAM);
		assertFalse(am.isChecked());
		// The click is undone: the box stays unchecked and false is written to the preferences.
		am.performClick();
		assertFalse(am.isChecked());
		assertFalse(prefs.getBoolean("answering_machine", true));
		assertEquals(main.getString(R.string.lite_am_limited), limitationShown(main));
	}
}
