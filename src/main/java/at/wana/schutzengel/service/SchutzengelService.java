/*
 * Runs in the background, watching device motion, and when the device stays still it escalates
 * through timed alarm stages that end in emergency text messages. Those messages carry the last
 * known position and go to every stored contact. The sensor and position readers call back into
 * onDeviceMoving, onDeviceResting and onNewLocation. One Handler sequences the red-blinking stage,
 * the red stage and a repeating watchdog that reads the sent-message results and resends failures.
 * State, the countdown deadline, the current location and the pending-message queue are shared
 * between these callbacks and bound clients. After the final stage a looping beacon plays, and, if
 * enabled, incoming callers are texted the position.
 */
package at.wana.schutzengel.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import at.wana.schutzengel.FileLogger;
import at.wana.schutzengel.MainActivity;
import at.wana.schutzengel.R;
import at.wana.schutzengel.model.DB;
import at.wana.schutzengel.position.DevicePositionHandler;
import at.wana.schutzengel.position.PositionReader;
import at.wana.schutzengel.sensor.AcceleratorSensorReader;
import at.wana.schutzengel.sensor.DeviceActivityHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SchutzengelService extends Service implements DeviceActivityHandler, DevicePositionHandler
{
	/**
	 * The values are not consecutive. STATE_FINAL_NOLOC is held while the red stage waits for a
	 * first location, and STATE_FINAL is set once messages have gone out.
	 */
	public static int STATE_INIT = -1, STATE_NO_CONTACTS = 7, STATE_RESTING = 0, STATE_MOVING = 1, STATE_FINAL_NOLOC = 8, STATE_FINAL = 9;
	private int state = STATE_INIT;
	
	/**
	 * Wall-clock milliseconds at which the red stage is due; 0 means no countdown is running,
	 * which getAlarmCountdown relies on.
	 */
	private long alarmTimestamp;
	/**
	 * Time of the last movement, or of the start of sensing; sendEmergencySMS reports the minutes
	 * elapsed since then.
	 */
	private long lastMovedTimestamp;
	
	// eindeutiger Request-Code je PendingIntent für versendete SMS
	private int nextRequestCode = 0;
	
	private SmsManager smsManager = null;
	private AcceleratorSensorReader sensorReader = null;
	
	private PositionReader positionReader = null;
	
	private MediaPlayer mediaPlayerAlarm = null, mediaPlayerBeacon = null;
	private AudioManager audioManager = null;
	private TelephonyManager tManager = null;
	
	private Location currentLocation = null;
	
	private PowerManager.WakeLock wakeLock = null;
	
	private DB db = null;
	/**
	 * Entries are a number plus " (name)", added only when all message parts were handed off;
	 * getAlarmedLog returns this same list.
	 */
	private ArrayList<String> alarmedLog = new ArrayList<String>();
	
	/**
	 * Read only in reachedFinalState, so changing it after the final stage has no effect.
	 */
	private boolean answeringMachineEnabled = false;
	
	// Verzögerungen in Sekunden
	private int alarm_yellow_to_redblinking_delay = 5;
	/**
	 * Overwritten in onCreate from integer resources; these values are only used if reading them
	 * fails.
	 */
	private int alarm_redblinking_to_red_delay = 5;
	private int smsWatchdogInterval = 5;
	
	private NotificationManager mNM;
	/**
	 * A string resource id reused as the notification id; onDestroy cancels with the same id.
	 */
	private int NOTIFICATION = R.string.local_service_started;
	/**
	 * Created during construction of the service, so every posted runnable runs on that thread and
	 * never concurrently with another.
	 */
	private final Handler mAlarmHandler = new Handler();
	
	private final IBinder mBinder = new LocalBinder();
	  /**
	   * Gives in-process clients the service instance so they can call its getters and setters
	   * directly.
	   */
	  public class LocalBinder extends Binder {
		    public SchutzengelService getService() {
		      return SchutzengelService.this;
		    }
		  }
	
	@Override
	public void onCreate()
	{
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
		mediaPlayerAlarm = MediaPlayer.create(this, R.raw.alarm);
		mediaPlayerAlarm.setLooping(true); 
		mediaPlayerBeacon = MediaPlayer.create(this, R.raw.beacon);
		mediaPlayerBeacon.setLooping(true); 
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		smsManager = SmsManager.getDefault();
		tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
		sensorReader = new AcceleratorSensorReader(this, this);
		positionReader = new PositionReader(this, this);
		
		alarm_redblinking_to_red_delay = getResources().getInteger(R.integer.alarm_redblinking_to_red_delay);
		alarm_yellow_to_redblinking_delay = getResources().getInteger(R.integer.alarm_yellow_to_redblinking_delay);
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off, so the delayed stages and
		// the watchdog still fire; it is released in onDestroy.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "at.wana.schutzengel");
		wakeLock.acquire();
		
		db = new DB(this);
		
		showNotification();
		
		// Must be registered before any message is sent, or sent-status broadcasts would be missed
		// and the watchdog would see every message as in transit.
		registerReceiver(messageSentReceiver, new IntentFilter(SENT));
		
		//
		// Kontakteliste prüfen
		//
		ArrayList<DB.ContactInfo> ci = db.getContacts();
		// With no contacts, sensing is not started at all; setUserMessedWithContactsList starts it
		// later once contacts exist.
		if (ci.size() == 0)
			state = STATE_NO_CONTACTS;
		else
		{
			// Alles ok
			lastMovedTimestamp = System.currentTimeMillis();
			sensorReader.startSensing();
			positionReader.startSensing();
		}
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
	 * again.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("LocalService", "onStartCommand: Received start id " + startId + ": "
                + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    
	/**
	 * Undoes everything onCreate and the alarm stages set up. The LISTEN_NONE call also covers the
	 * case where the telephone listener was never registered.
	 */
	@Override
	public void onDestroy()
	{
		mNM.cancel(NOTIFICATION); 
		sensorReader.stopSensing(); 
		positionReader.stopSensing(); 
		wakeLock.release(); 
		unregisterReceiver(messageSentReceiver);
		clearAlarmTimers();
		clearSMSTimer();
		
		if (mediaPlayerAlarm != null)
		{
			mediaPlayerAlarm.release();
			mediaPlayerAlarm = null;
		}

		if (mediaPlayerBeacon != null)
		{
			mediaPlayerBeacon.release();
			mediaPlayerBeacon = null;
		}

		tManager.listen(mTelephoneListener, PhoneStateListener.LISTEN_NONE);
	}
	
	
	/**
	 * This is the only place the watchdog is removed, so it keeps running across clearAlarmTimers
	 * calls until the service is destroyed.
	 */
	private void clearSMSTimer()
	{
		mAlarmHandler.removeCallbacks(mSMSRunnable);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/**
	 * Posts an ongoing notification that cannot be swiped away; tapping it opens MainActivity as a
	 * launcher entry.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification()
	{ 
		CharSequence text = getText(R.string.local_service_started);

		Notification notification = new Notification(R.drawable.ic_clean, text,
				System.currentTimeMillis());
		Intent nextIntent = new Intent(getApplicationContext(), MainActivity.class); 
		nextIntent.setAction(Intent.ACTION_MAIN);
		nextIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				nextIntent, Intent.FILL_IN_DATA);

		notification.setLatestEventInfo(this, getText(R.string.local_service_label),
				text, contentIntent);

		notification.flags = Notification.FLAG_ONGOING_EVENT;

		mNM.notify(NOTIFICATION, notification);
	}

	//
	// ALARMZEUGS
	//

	
	private final Runnable mRedBlinkingAlarmRunnable = new Runnable()
	{
		// Second stage. It clears timers first, so no earlier red stage stays queued, then
		// schedules the red stage. It resets the deadline to just the remaining delay, for example
		// 5 s gives a countdown of 5, and starts the looping alarm sound under transient ducking
		// focus.
		public void run()
		{
			Log.d("at.wana.schutzengel", "Red blinking ALARM!");
			clearAlarmTimers();
			mAlarmHandler.postDelayed(mRedAlarmRunnable, alarm_redblinking_to_red_delay * 1000);
			alarmTimestamp = System.currentTimeMillis() + alarm_redblinking_to_red_delay * 1000;
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			mediaPlayerAlarm.start();
		}
	};

	/**
	 * Final stage. Stopping the sensor means movement can no longer cancel it. clearAlarmTimers
	 * also pauses the alarm sound. alarmTimestamp is left unchanged, so the countdown turns
	 * negative from here.
	 */
	private final Runnable mRedAlarmRunnable = new Runnable()
	{
		public void run()
		{
			state = STATE_FINAL_NOLOC;			
			sensorReader.stopSensing();
			clearAlarmTimers();
			
			Log.d("at.wana.schutzengel", "Red ALARM - SEND SMS!");
			
			if (currentLocation != null)
			{
				// Posted once here; the watchdog reposts itself from then on.
				mAlarmHandler.postDelayed(mSMSRunnable, smsWatchdogInterval*1000);
				
				ArrayList<DB.ContactInfo> recipients = db.getContacts();
				
				// send sms messages to all stored contacts
				for (DB.ContactInfo recipient : recipients) {
					sendEmergencySMS(recipient.phoneNumber, recipient.contactName);
				}
				
				reachedFinalState();
				
			} else {
				Log.d("at.wana.schutzengel", "Don't have a location yet - waiting for it to come in!");
				clearAlarmTimers();
				// Without a location this stage retries every 10 s, and the state stays
				// STATE_FINAL_NOLOC until onNewLocation supplies one.
				mAlarmHandler.postDelayed(mRedAlarmRunnable, 10000);
			}
		}
	};

	/**
	 * The keys are copied first because entries are removed while looping. For example, 3 parts
	 * with 2 OK and 1 error means 3 >= 3, so the message is resent; 1 OK and 1 error means a part
	 * is still in transit, so it waits.
	 */
	private final Runnable mSMSRunnable = new Runnable()
	{
		public void run()
		{
			// Prüft den Versandstatus aller SMS in der Warteschlange und sendet fehlgeschlagene erneut
			ArrayList<String> l = new ArrayList<String>(sentQueue.keySet());
			for (String recipient : l)
			{
				Log.d("at.wana.schutzengel", "SMS: " + recipient + " investigating...");
				SentMessage sms = sentQueue.get(recipient);
				if (sms.numSentOK == sms.msgparts.size()) // all parts sent out - this
															// actually means that SmsManager gave the msgs away for
															// transport to the network, not that these are delivered to
															// the recipient
				{
					// everything ok!
					Log.d("at.wana.schutzengel", "SMS: " + recipient + " all parts sent out OK!");
					
					// Wrapping the name in place is safe only because the entry is removed right
					// after; resent entries keep the plain name.
					if (!sms.contactName.equals("")) {
						sms.contactName = " (" + sms.contactName + ")";
					}
					
					alarmedLog.add(recipient + sms.contactName);
					sentQueue.remove(recipient);
				}
				else if (sms.numError > 0) 	// msg has error
				{
					// resend if there are no more msgs in transit
					Log.d("at.wana.schutzengel", "SMS: " + recipient + " has an error part!");
					if (sms.numError + sms.numSentOK >= sms.msgparts.size()) // means: no more msgs waiting in transit
					{
						Log.d("at.wana.schutzengel", "SMS: " + recipient + " resending!");
						sentQueue.remove(recipient);
						// doSendSMS puts a fresh entry with zeroed counters, so earlier failures
						// are not carried over.
						doSendSMS(recipient, sms.contactName, sms.msgparts);
					}
					else
						Log.d("at.wana.schutzengel", "SMS: " + recipient + " message still in transit, not resending yet");
				}
				else	// msg is in transit
				{
					Log.d("at.wana.schutzengel", "SMS: " + recipient + " message in transit");
				}
			}
			
			// Reposted unconditionally, even when the queue is empty.
			mAlarmHandler.postDelayed(mSMSRunnable, smsWatchdogInterval*1000);
		}
	};

	/**
	 * Uses pause rather than stop, so a later start resumes the same looping player. The watchdog
	 * is deliberately left scheduled.
	 */
	private void clearAlarmTimers()
	{
		if (mediaPlayerAlarm != null && mediaPlayerAlarm.isPlaying())
			mediaPlayerAlarm.pause(); 
		audioManager.abandonAudioFocus(null);
		mAlarmHandler.removeCallbacks(mRedBlinkingAlarmRunnable); 
		mAlarmHandler.removeCallbacks(mRedAlarmRunnable);
	}

	/**
	 * Per-recipient send record. The receiver increments the counters once per part result, and
	 * the parts are copied so a resend uses the same text.
	 */
	private class SentMessage {
		public String recipient = null;
		public String contactName = null;
		public ArrayList<String> msgparts = null;
		public int numSentOK = 0, numError = 0;
		public long lastRetry = 0; 
		
		public SentMessage(String recipient, String contactName, ArrayList<String> msgparts) {
			this.recipient = recipient;
			this.contactName = contactName;
			this.msgparts = new ArrayList<String>(msgparts);
			lastRetry = System.currentTimeMillis();
		}
	}
	
	/**
	 * Keyed by phone number. Sending again to the same number replaces its entry and resets its
	 * counters.
	 */
	private HashMap<String, SentMessage> sentQueue = new HashMap<String, SentMessage>();
	
	/**
	 * Action string shared by the sent intents and the receiver's filter.
	 */
	static String SENT = "at.wana.schutzengel.SMS_SENT";

	/**
	 * Receives one broadcast per message part. Result codes not listed below change neither
	 * counter, so such a part keeps counting as in transit.
	 */
	private BroadcastReceiver messageSentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String recipient = intent.getExtras().getString("at.wana.schutzengel.recipient");
			SentMessage sms = sentQueue.get(recipient);
			if (sms == null)
				Log.e("at.wana.schutzengel", "Critical: sent sms queue item not found!");
			else
			{
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					sms.numSentOK++;
					break;
				
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					sms.numError++;
					break;
				
				case SmsManager.RESULT_ERROR_NULL_PDU:
					sms.numError++;
					break;
				
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					sms.numError++;
					break;
					
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					sms.numError++;
					break;
				}
			}
		}
	};
	
	/**
	 * Requires currentLocation to be non-null. Minutes are rounded up, so 90 s gives 1.5 and then
	 * 2. A null Locale formats with a '.' decimal point and 5 decimals, whatever the device
	 * language.
	 */
	private void sendEmergencySMS(String recipient, String contactName)
	{
		Log.i("at.wana.schutzengel", "Sending emergency SMS to " + recipient + " (" + contactName + ")");
		
		long currentTimestamp = System.currentTimeMillis();
		long lastMovedMinutes = (long) Math.ceil((currentTimestamp - lastMovedTimestamp) / 1000.0 / 60.0);

		String mapurl = String.format((Locale) null, "http://osm.org/?mlat=%.5f&mlon=%.5f&zoom=14", currentLocation.getLatitude(), currentLocation.getLongitude());
			
        String text = getString(R.string.alarm_sms, lastMovedMinutes, currentLocation.getLatitude(), currentLocation.getLongitude(), mapurl, currentLocation.getAccuracy());
        // Splits text too long for one message into parts; each part yields its own sent
        // broadcast.
        ArrayList<String> msg = smsManager.divideMessage(text);
		doSendSMS(recipient, contactName, msg);
	}
	
	
	/**
	 * All parts share one PendingIntent. With flags 0, getBroadcast would return an existing
	 * matching PendingIntent with its old recipient extra, so each send takes a fresh request
	 * code.
	 */
	private void doSendSMS(String recipient, String contactName, ArrayList<String> msg)
	{
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(msg.size());
        Intent sent = new Intent(SENT); 
        sent.putExtra("at.wana.schutzengel.recipient", recipient);
        PendingIntent pi = PendingIntent.getBroadcast(this, ++nextRequestCode, sent, 0); 
        for (int j = 0; j < msg.size(); j++) 
        {
                sentIntents.add(pi);
        }

        // Queued before sending, so the receiver finds the entry when the first broadcast arrives.
        sentQueue.put(recipient, new SentMessage(recipient, contactName, msg));
		smsManager.sendMultipartTextMessage(recipient, null, msg, sentIntents, null);
	}
	
	/**
	 * Registered only in the final stage, where a location exists. A ringing call with a known
	 * number is answered with the emergency text, labelled with the caller string; the state
	 * parameter shadows the field.
	 */
	private final PhoneStateListener mTelephoneListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);
			switch (state)
			{
				case TelephonyManager.CALL_STATE_OFFHOOK:
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// Incoming call! Reply with SMS
					Log.d("at.wana.schutzengel", "Incoming call from " + incomingNumber);
					if (incomingNumber != null && incomingNumber.length() > 0)
						sendEmergencySMS(incomingNumber, getString(R.string.caller));
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					break;
			}
		}
	};

	private boolean checkHasReadPhoneStatePermission() {
		String permission = "android.permission.READ_PHONE_STATE";
		int res = checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	
	/**
	 * Returns to green: no countdown, pending stages cancelled and the alarm silenced. After the
	 * red stage the sensor is stopped, so this no longer arrives.
	 */
	public void onDeviceMoving()
	{
		FileLogger.log("Sensor Interface: device moving");
		state = STATE_MOVING; 
		alarmTimestamp = 0;
		lastMovedTimestamp = System.currentTimeMillis();
		clearAlarmTimers();
		
		Log.d("at.wana.schutzengel", "Back to GREEN");
	}

	
	/**
	 * First stage. Clearing first keeps repeated resting callbacks from queuing two escalations.
	 * The deadline covers both delays, for example 5 + 5 gives a 10 s countdown.
	 */
	public void onDeviceResting()
	{
		FileLogger.log("Sensor Interface: device resting");
		state = STATE_RESTING;
		clearAlarmTimers();
		
		Log.d("at.wana.schutzengel", "Yellow ALARM!");
		mAlarmHandler.postDelayed(mRedBlinkingAlarmRunnable, alarm_yellow_to_redblinking_delay * 1000);
		alarmTimestamp = System.currentTimeMillis()
				+ alarm_yellow_to_redblinking_delay * 1000
				+ alarm_redblinking_to_red_delay * 1000;
	}
	
	
	public int getState()
	{
		return state;
	}

	
	/**
	 * Integer division truncates, so 9.7 s remaining reports 9.
	 */
	public long getAlarmCountdown()
	{
		return (alarmTimestamp==0) ? 0 : (alarmTimestamp - System.currentTimeMillis())/1000;
	}
	
	
	/**
	 * Each fix replaces the previous one without comparing accuracy; l is dereferenced, so it must
	 * be non-null.
	 */
	@Override
	public void onNewLocation(Location l)
	{
		currentLocation = l;
		Log.d("at.wana.schutzengel", "SchutzengelService: got new location from " + l.getProvider()
				+ ": " + l.getLatitude() + ", " + l.getLongitude() + ", " + l.getAccuracy() + ", " + l.getSpeed());
	}
	
	public Location getCurrentLocation()
	{
		return currentLocation;
	}
	
	
	public void setSensorSensitivity(int newsens)
	{
		if (sensorReader != null)
			sensorReader.setSensitivity(newsens);
	}
	
	/**
	 * Acts only in STATE_NO_CONTACTS. It starts sensing, but the state stays STATE_NO_CONTACTS
	 * until the first sensor callback changes it.
	 */
	public void setUserMessedWithContactsList()
	{
		if (state == STATE_NO_CONTACTS)
		{
			// check contacts list again
			ArrayList<DB.ContactInfo> ci = db.getContacts();
			if (ci.size() > 0)
			{
				// Alles ok
				lastMovedTimestamp = System.currentTimeMillis();
				sensorReader.startSensing();
				positionReader.startSensing();
			}
		}
	}

	/**
	 * Returns the live list, which the watchdog keeps appending to.
	 */
	public ArrayList<String> getAlarmedLog()
	{
		return alarmedLog;
	}

	public void setAnsweringMachine(boolean am)
	{
		answeringMachineEnabled = am;
		Log.d("at.wana.schutzengel", "Service: answering machine: " + am);
	}

	
	/**
	 * The beacon loops until onDestroy releases it. Call listening starts only when the answering
	 * machine was enabled beforehand and the permission is held.
	 */
	private void reachedFinalState()
	{
		// we're done - continually announce location
		state = STATE_FINAL;
		mediaPlayerBeacon.start();
		
		if (answeringMachineEnabled)
		{
			if (!checkHasReadPhoneStatePermission())
			{
				// This is inconsistent state!
				Log.e("at.wana.schutzengel", "answering machine enabled but don't have READ_PHONE_STATE permission?? Bug!");
			}
			else
			{
				Log.d("at.wana.schutzengel", "Listening for incoming phone calls...");
				tManager.listen(mTelephoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
		else
			Log.d("at.wana.schutzengel", "Answering machine not enabled - NOT listening for incoming phone calls");
	}
}
