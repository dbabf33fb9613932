/*
 * Launches the full edition through Phone and checks its package name. It also checks that the
 * activity is bound to a started service, which reports no contacts in the status text.
 */
package at.wana.schutzengel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import at.wana.schutzengel.service.SchutzengelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsTheMainScreenWithTheServiceRunning() {
		MainActivity activity = new Phone().launch();
		assertEquals("at.wana.schutzengel", activity.getPackageName());
		assertTrue(activity.mBound);
		assertEquals(SchutzengelService.STATE_NO_CONTACTS, activity.mService.getState());
		assertEquals(activity.getString(R.string.status_no_contacts),
				((TextView) activity.findViewById(R.id.txtViewStatus)).getText().toString());
		// With no contacts, the wave animation has no background image.
		assertNull(activity.findViewById(R.id.imgAnim).getBackground());
		assertEquals(SchutzengelService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}
}
