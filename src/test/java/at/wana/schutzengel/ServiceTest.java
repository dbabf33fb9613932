/*
 * Drives SchutzengelService directly through Phone, with no activity. With contacts, the service
 * watches the accelerometer and both location providers. When the phone lies still after moving it
 * rests, sounds the alarm after 60 seconds and texts every contact its position at 90 seconds,
 * retrying every ten seconds when no location is known. Other tests cover SMS results and resends,
 * answering-machine replies, the notification, release on destroy and the filtering of location
 * readings. Private media players are read by reflection.
 */
package at.wana.schutzengel;

import static at.wana.schutzengel.service.SchutzengelService.STATE_FINAL;
import static at.wana.schutzengel.service.SchutzengelService.STATE_FINAL_NOLOC;
import static at.wana.schutzengel.service.SchutzengelService.STATE_MOVING;
import static at.wana.schutzengel.service.SchutzengelService.STATE_NO_CONTACTS;
import static at.wana.schutzengel.service.SchutzengelService.STATE_RESTING;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import at.wana.schutzengel.service.SchutzengelService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private final Phone phone = new Phone();

	/**
	 * Reads a private MediaPlayer field of phone.service by its name. The value is null once the
	 * service is destroyed.
	 */
	private MediaPlayer player(String name) throws Exception {
		java.lang.reflect.Field field = SchutzengelService.class.getDeclaredField(name);
		field.setAccessible(true);
		return (MediaPlayer) field.get(phone.service);
	}

	/** The phone moves once, then lies still until the red alarm. */
	private SchutzengelService moveThenLieStill() {
		// Stores Anna and starts the service. Two level samples give moving, and four still
		// seconds give resting.
		Phone.store("Anna", "+43111");
		SchutzengelService service = phone.startService();
		phone.sense(0, 0, 9.81f);
		phone.sense(0, 0, 9.81f);
		assertEquals(STATE_MOVING, service.getState());
		phone.lieStill(4);
		assertEquals(STATE_RESTING, service.getState());
		return service;
	}

	/**
	 * Builds the expected alarm text from the alarm_sms resource. The OSM link carries the
	 * coordinates with five decimals, so 48.2 appears as 48.20000.
	 */
	private String emergencySms(long minutes, double lat, double lon, float accuracy) {
		return phone.app.getString(R.string.alarm_sms, minutes, lat, lon,
				String.format("http://osm.org/?mlat=%.5f&mlon=%.5f&zoom=14", lat, lon), accuracy);
	}

	@Test
	public void watchesSensorAndLocationOnlyWithContacts() {
		// No stored contact means no sensor or location listener.
		assertEquals(STATE_NO_CONTACTS, phone.startService().getState());
		assertTrue(shadowOf(phone.sensors).getListeners().isEmpty());
		assertTrue(shadowOf(phone.locations).getLocationUpdateListeners().isEmpty());
		Phone.store("Anna", "+43111");
		// A second startService, after storing a contact, builds a new service in the init state,
		// with one listener on the sensor and one on each provider.
		assertEquals(SchutzengelService.STATE_INIT, phone.startService().getState());
		assertEquals(1, shadowOf(phone.sensors).getListeners().size());
		assertEquals(1, shadowOf(phone.locations).getLocationUpdateListeners(GPS_PROVIDER).size());
		assertEquals(1, shadowOf(phone.locations).getLocationUpdateListeners(NETWORK_PROVIDER).size());
	}

	@Test
	public void restingPhoneSoundsTheAlarmThenTextsEveryContactWhereItIs() throws Exception {
		// Ben is stored before Anna, and here Ben's number gets the first SMS.
		Phone.store("Ben", "+43222");
		SchutzengelService service = moveThenLieStill();
		phone.locate(GPS_PROVIDER, 48.2, 16.37, 20);
		assertEquals(90, service.getAlarmCountdown());
		// 59 seconds stay silent. The alarm sounds at 60 and nothing is texted yet.
		Phone.wait(59);
		assertFalse(player("mediaPlayerAlarm").isPlaying());
		Phone.wait(1);
		assertTrue(player("mediaPlayerAlarm").isPlaying());
		assertTrue(Phone.Radio.SENT.isEmpty());
		// At 90 seconds the service is final and two SMS went out, each in two parts, with 2
		// minutes in the text. The alarm stops, the beacon plays and the sensor listener is gone.
		Phone.wait(30);
		assertEquals(STATE_FINAL, service.getState());
		assertEquals(2, Phone.Radio.SENT.size());
		assertEquals("+43222", Phone.Radio.SENT.get(0).getDestinationAddress());
		assertEquals("+43111", Phone.Radio.SENT.get(1).getDestinationAddress());
		List<String> parts = Phone.Radio.SENT.get(0).getParts();
		assertEquals(2, parts.size());
		assertEquals(emergencySms(2, 48.2, 16.37, 20), String.join("", parts));
		assertFalse(player("mediaPlayerAlarm").isPlaying());
		assertTrue(player("mediaPlayerBeacon").isPlaying());
		assertTrue(shadowOf(phone.sensors).getListeners().isEmpty());
	}

	@Test
	public void withoutALocationTheAlarmRetriesEveryTenSecondsUntilAFixComes() {
		SchutzengelService service = moveThenLieStill();
		// With no location after 90 seconds the state is final without location, still so 10
		// seconds later.
		Phone.wait(90);
		assertEquals(STATE_FINAL_NOLOC, service.getState());
		Phone.wait(10);
		assertEquals(STATE_FINAL_NOLOC, service.getState());
		// A network reading with accuracy 500 is sent only at the next ten-second retry: nothing
		// after 9 seconds, the SMS after 10.
		phone.locate(NETWORK_PROVIDER, 48.2, 16.37, 500);
		Phone.wait(9);
		assertTrue(Phone.Radio.SENT.isEmpty());
		Phone.wait(1);
		assertEquals(STATE_FINAL, service.getState());
		assertEquals(emergencySms(2, 48.2, 16.37, 500), String.join("", Phone.Radio.SENT.get(0).getParts()));
	}

	@Test
	public void movingBeforeTheRedAlarmSilencesIt() throws Exception {
		SchutzengelService service = moveThenLieStill();
		Phone.wait(60);
		assertTrue(player("mediaPlayerAlarm").isPlaying());
		// A strong movement at 60 seconds stops the alarm and sets the countdown to 0. No SMS
		// follows in the next 60 seconds.
		phone.sense(5, 5, 15);
		assertEquals(STATE_MOVING, service.getState());
		assertFalse(player("mediaPlayerAlarm").isPlaying());
		assertEquals(0, service.getAlarmCountdown());
		Phone.wait(60);
		assertEquals(STATE_MOVING, service.getState());
		assertTrue(Phone.Radio.SENT.isEmpty());
	}

	@Test
	public void watchdogLogsSentSmsAndResendsFailedOnesOnceAllPartsAnswered() throws Exception {
		Phone.store("Ben", "+43222");
		SchutzengelService service = moveThenLieStill();
		phone.locate(GPS_PROVIDER, 48.2, 16.37, 20);
		Phone.wait(90);
		// Both of Anna's parts succeed, so she is logged. The first failure report for Ben's
		// two-part SMS brings no resend, so the count stays at 2.
		phone.answer("+43111", Activity.RESULT_OK, Activity.RESULT_OK);
		phone.answer("+43222", SmsManager.RESULT_ERROR_NO_SERVICE);
		Phone.wait(5);
		assertEquals(Arrays.asList("+43111 (Anna)"), service.getAlarmedLog());
		assertEquals(2, Phone.Radio.SENT.size());
		// A second failure report for Ben brings a third SMS with the same parts. Once both report
		// success, Ben is logged too.
		phone.answer("+43222", SmsManager.RESULT_ERROR_RADIO_OFF);
		Phone.wait(5);
		TextMultipartParams again = Phone.Radio.SENT.get(2);
		assertEquals("+43222", again.getDestinationAddress());
		assertEquals(Phone.Radio.SENT.get(1).getParts(), again.getParts());
		phone.answer("+43222", Activity.RESULT_OK, Activity.RESULT_OK);
		Phone.wait(5);
		assertEquals(Arrays.asList("+43111 (Anna)", "+43222 (Ben)"), service.getAlarmedLog());
	}

	private void callAfterTheAlarm(boolean answeringMachine, String caller) {
		// The phone-state permission is granted before the service starts.
		shadowOf(phone.app).grantPermissions("android.permission.READ_PHONE_STATE");
		SchutzengelService service = moveThenLieStill();
		// The answering machine is set on the running service before the alarm reaches its final
		// state.
		service.setAnsweringMachine(answeringMachine);
		phone.locate(GPS_PROVIDER, 48.2, 16.37, 20);
		Phone.wait(90);
		// A ringing call from the caller comes after the alarm SMS to Anna, which is Radio.SENT
		// index 0.
		shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, caller);
	}

	@Test
	public void answeringMachineTextsACallerTheEmergencySms() {
		callAfterTheAlarm(true, "+43999");
		TextMultipartParams reply = Phone.Radio.SENT.get(1);
		assertEquals("+43999", reply.getDestinationAddress());
		assertEquals(Phone.Radio.SENT.get(0).getParts(), reply.getParts());
	}

	@Test
	public void withoutTheAnsweringMachineCallsGetNothing() {
		callAfterTheAlarm(false, "+43999");
		assertEquals(1, Phone.Radio.SENT.size());
	}

	@Test
	public void aCallFromAHiddenNumberGetsNoSms() {
		// An empty caller number means a hidden number, and it gets no reply.
		callAfterTheAlarm(true, "");
		assertEquals(1, Phone.Radio.SENT.size());
	}

	@Test
	public void showsAnOngoingNotificationAndStoppingReleasesAll() throws Exception {
		Phone.store("Anna", "+43111");
		SchutzengelService service = phone.startService();
		NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the id R.string.local_service_started. It must be
		// ongoing and open MainActivity.
		Notification notification = shadowOf(nm).getNotification(R.string.local_service_started);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// onDestroy must remove the notification and every listener, release the wake lock,
		// unregister all receivers and clear both players.
		service.onDestroy();
		assertNull(shadowOf(nm).getNotification(R.string.local_service_started));
		assertTrue(shadowOf(phone.sensors).getListeners().isEmpty());
		assertTrue(shadowOf(phone.locations).getLocationUpdateListeners().isEmpty());
		assertFalse(wakeLock.isHeld());
		assertTrue(shadowOf(phone.app).getRegisteredReceivers().isEmpty());
		assertNull(player("mediaPlayerAlarm"));
		assertNull(player("mediaPlayerBeacon"));
	}

	@Test
	public void onlyBetterFixesReachTheService() {
		Phone.store("Anna", "+43111");
		SchutzengelService service = phone.startService();
		// The first reading has accuracy 20. Six seconds later a reading with accuracy 300 is
		// ignored. Another six seconds on, accuracy 10 replaces it.
		phone.locate(GPS_PROVIDER, 48.2, 16.37, 20);
		Phone.wait(6);
		phone.locate(GPS_PROVIDER, 48.3, 16.37, 300);
		assertEquals(48.2, service.getCurrentLocation().getLatitude(), 0);
		Phone.wait(6);
		phone.locate(GPS_PROVIDER, 48.4, 16.37, 10);
		assertEquals(48.4, service.getCurrentLocation().getLatitude(), 0);
	}
}
