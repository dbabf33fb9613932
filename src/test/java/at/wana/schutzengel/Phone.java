/*
 * Each Phone registers an accelerometer, an "isms" binder, and media info giving every source a
 * one-day duration, and it clears the shared sent-SMS list. Tests then push accelerometer samples,
 * location readings, SMS results and address book rows through it, and move time forward with
 * wait. startService and launch keep the created service in the service field for tests to
 * inspect. CONTACTS and Radio.SENT are static, so the constructor and contacts() reset them for
 * each test.
 */
package at.wana.schutzengel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import at.wana.schutzengel.model.DB;
import at.wana.schutzengel.service.SchutzengelService;

import com.android.internal.telephony.ISms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Stands in for the phone: what Android on a device does by itself and Robolectric doesn't
 * (accelerometer, sound, SMS radio, location, contacts, the service's binding).
 */
public class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	public final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	public final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Set by startService, and replaced on each call.
	 */
	public SchutzengelService service;
	/**
	 * Sample timestamp in nanoseconds. It grows by 200,000,000 per sample, so samples are 200 ms
	 * apart.
	 */
	private long sensorTime = 1;

	public Phone() {
		Radio.SENT.clear();
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// 86,400,000 ms is one day, with zero preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
		// Registers an ISms binder under "isms", so SmsManager finds an SMS service.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
	}

	/** Creates the service as Android does for startService, and serves its binder to bindService. */
	public SchutzengelService startService() {
		// Only onCreate runs. The binder from onBind is registered so that bindService from
		// MainActivity connects to this same instance.
		service = Robolectric.buildService(SchutzengelService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SchutzengelService.class), service.onBind(null));
		return service;
	}

	/** Android's start of the app: terms agreed, the service created and bound, MainActivity resumed. */
	public MainActivity launch() {
		// Stored agreement makes MainActivity skip the terms screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("agreed_terms_v10", true).commit();
		startService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// One second of looper time lets work posted during setup, such as the bind, finish.
		wait(1);
		return activity;
	}

	/**
	 * Writes the contact straight to the app database and returns what addContact returns.
	 */
	public static long store(String name, String number) {
		DB db = new DB(RuntimeEnvironment.getApplication());
		DB.ContactInfo ci = db.new ContactInfo();
		ci.contactName = name;
		ci.phoneNumber = number;
		return db.addContact(ci);
	}

	/** One accelerometer sample, 200 ms after the previous one. */
	public void sense(float x, float y, float z) {
		sensorTime += 200_000_000L;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, z }).setTimestamp(sensorTime).build());
	}

	/** The phone lies flat and still for the given seconds of samples. */
	public void lieStill(int seconds) {
		// Five samples per second match sense's 200 ms step. A z of 9.81 is gravity on a phone
		// lying flat.
		for (int i = 0; i < seconds * 5; i++) sense(0, 0, 9.81f);
	}

	public void locate(String provider, double lat, double lon, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		// Stamps the reading with the shadow clock's wall time and elapsed time.
		l.setTime(ShadowSystem.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(l);
		// Runs the location callbacks now due.
		wait(0);
	}

	public static void wait(int seconds) {
		// Advances the main looper's clock by that many seconds and runs the tasks due; 0 runs
		// only the tasks due now.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	/** The SMS radio: keeps every multipart SMS handed to it, not only the last one. */
	@Implements(SmsManager.class)
	public static class Radio extends ShadowSmsManager {
		/**
		 * Holds the sent SMS in the order they were sent.
		 */
		public static final List<TextMultipartParams> SENT = new ArrayList<TextMultipartParams>();

		@Implementation
		@Override
		protected void sendMultipartTextMessage(String to, String from, ArrayList<String> parts,
				ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
			super.sendMultipartTextMessage(to, from, parts, sentIntents, deliveryIntents);
			// The parent stores only the latest message, so it is copied here after the parent has
			// recorded it.
			SENT.add(getLastSentMultipartTextMessageParams());
		}
	}

	/** The radio reports each part of the last SMS to this number sent (Activity.RESULT_OK) or failed. */
	public void answer(String number, int... partResults) throws PendingIntent.CanceledException {
		TextMultipartParams sms = null;
		// The loop keeps the last match, so the newest SMS to that number is answered. If none was
		// sent, sms stays null and the next line throws.
		for (TextMultipartParams p : Radio.SENT) if (p.getDestinationAddress().equals(number)) sms = p;
		// Fires each part's sent PendingIntent with the given result code, as the radio would.
		// There must be no more results than the SMS has parts.
		for (int i = 0; i < partResults.length; i++) sms.getSentIntents().get(i).send(app, partResults[i], null);
		wait(0);
	}

	/** The phone's address book: contact id to its display name and "type:number" entries. */
	public static final Map<String, String[]> CONTACTS = new HashMap<String, String[]>();

	/**
	 * Answers two kinds of query. A phone data URI gives one row per number of the contact whose
	 * id is args[0]. Any other URI takes its last path segment as the contact id and tells whether
	 * that contact has a phone number.
	 */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				String[] contact = CONTACTS.get(args[0]);
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.TYPE });
				for (int i = 1; i < contact.length; i++) {
					// Splits an entry such as "1:+43222" into type 1 and number +43222.
					String[] typeAndNumber = contact[i].split(":");
					c.addRow(new Object[] { typeAndNumber[1], contact[0], typeAndNumber[0] });
				}
				return c;
			}
			String id = uri.getLastPathSegment();
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			// Entry 0 is the name, so a length above 1 means at least one number: Cleo's {"Cleo"}
			// gives "0".
			c.addRow(new Object[] { id, CONTACTS.get(id).length > 1 ? "1" : "0" });
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	public void contacts() {
		CONTACTS.clear();
		// Registers the provider under the contacts authority, so the app's contact queries reach
		// CONTACTS.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}
}
