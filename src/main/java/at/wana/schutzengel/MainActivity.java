/*
 * Hosts two screens, a status screen and a settings screen, as fragments swapped in one container,
 * and drives a background SchutzengelService that it both starts and binds. A Runnable on the
 * main-thread handler reschedules itself every second. While the service is bound and the status
 * screen is shown, it reads the service's state, alarm log and location into the status text, a
 * coloured animation background and a GPS icon. Each fragment's onResume reports back through
 * FragmentDoesStuffListener, which keeps mShowingSettings in step with the visible screen.
 * Settings and picked contacts go to SharedPreferences and DB and are pushed to the bound service.
 * A package-name check restricts the lite build to one contact, medium sensitivity and no
 * answering machine.
 */
package at.wana.schutzengel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import at.wana.schutzengel.model.DB;
import at.wana.schutzengel.service.SchutzengelService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class MainActivity extends FragmentActivity implements FragmentDoesStuffListener {
	
	/**
	 * Runs from MainFragment.onResume. Clearing mShowingSettings lets the update loop touch the
	 * status views again. color_showing is reset to green, so setAnimColor treats the freshly
	 * inflated image as green and only swaps its background for another colour.
	 */
	@Override
	public void mainFragmentResumed() {
		mShowingSettings = false;
		color_showing = COLOR_GREEN;
	}
	
	/**
	 * Runs from SettingsFragment.onResume. The flag is set first because refreshContactsListView
	 * does nothing unless mShowingSettings is true. The controls are then restored from the same
	 * preference keys and defaults that setServicePreferences sends to the service.
	 */
	@Override
	public void settingsFragmentResumed() {
		mShowingSettings = true;
		refreshContactsListView();
		if (isLite()) {
			RadioButton rdoSensHigh = (RadioButton) findViewById(R.id.rdoSensHigh);
			rdoSensHigh.setEnabled(false);
			RadioButton rdoSensLow = (RadioButton) findViewById(R.id.rdoSensLow);
			rdoSensLow.setEnabled(false);
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int sens = sp.getInt("sensitivity", 1);
		// Stored values map 0 to low, 1 to medium and 2 to high, with 1 when nothing is stored.
		// Any other value leaves every radio button as the layout inflated it.
		switch (sens) {
			case 0:
				((RadioButton) findViewById(R.id.rdoSensLow)).setChecked(true);
				break;
			case 1:
				((RadioButton) findViewById(R.id.rdoSensMedium)).setChecked(true);
				break;
			case 2:
				((RadioButton) findViewById(R.id.rdoSensHigh)).setChecked(true);
				break;
		}
		boolean am = sp.getBoolean("answering_machine", true);
		if (isLite()) am = false;
		((CheckBox) findViewById(R.id.chkAM)).setChecked(am);
	}

	/**
	 * Identify which animation background setAnimColor last applied; COLOR_NULL means the
	 * background is cleared.
	 */
	private static int COLOR_NULL = -1;
	private static int COLOR_RED = 0;
	private static int COLOR_ORANGE = 1;
	private static int COLOR_GREEN = 2;
	
	/**
	 * Assigned in onServiceConnected and only dereferenced behind an mBound check.
	 */
	SchutzengelService mService;
    boolean mBound = false;
    /**
     * Cached so setAnimColor only resets the image background when the colour actually changes,
     * not on every one-second tick.
     */
    private int color_showing = COLOR_GREEN;
    /**
     * True while SettingsFragment replaces MainFragment in the container; the status views are
     * then not in the hierarchy, so the update loop must skip them.
     */
    private boolean mShowingSettings = false;
    
    private DB db = null;
    
    private final Handler mHandler = new Handler();
    
    /**
     * Polls the bound service once per second on the UI thread. onCreate starts it, and only
     * onDestroy or a confirmed exit removes it.
     */
    private final Runnable mUpdateUI = new Runnable() {
	    @Override
	    public void run() {
	    	if (mBound && !mShowingSettings) {
	    		TextView txtViewStatus = (TextView) findViewById(R.id.txtViewStatus);
	    		TextView txtViewAlarmedLog = (TextView) findViewById(R.id.txtViewAlarmedLog);
	    		ImageView imgSignalStrength = (ImageView) findViewById(R.id.imgSignalStrength);
	    		
	    		// No contacts clears the animation; resting shows the countdown in orange; moving
	    		// shows empty text in green; both final states show red with their own message. An
	    		// unrecognised state leaves text and colour unchanged.
	    		if (mService.getState() == SchutzengelService.STATE_NO_CONTACTS) {
	    			txtViewStatus.setText(R.string.status_no_contacts);
	    			setAnimColor(COLOR_NULL);
	    		} else if (mService.getState() == SchutzengelService.STATE_RESTING) {
	    			txtViewStatus.setText(getString(R.string.status_resting, mService.getAlarmCountdown()));
	    			setAnimColor(COLOR_ORANGE);
	    		} else if (mService.getState() == SchutzengelService.STATE_MOVING) {
	    			txtViewStatus.setText("");
	    			setAnimColor(COLOR_GREEN);
	    		} else if (mService.getState() == SchutzengelService.STATE_FINAL_NOLOC) {
	    			txtViewStatus.setText(R.string.status_alarm_noloc);
	    			setAnimColor(COLOR_RED);
	    		} else if (mService.getState() == SchutzengelService.STATE_FINAL) {
	    			txtViewStatus.setText(R.string.status_alarm);
	    			setAnimColor(COLOR_RED);
	    		}
	    		// Only a non-empty log is written, so an empty log leaves the previous text. The
	    		// line count is entries plus one header line: two entries give three lines,
	    		// header, entry, entry. Newlines go only between entries, so there is no trailing
	    		// blank line.
	    		ArrayList<String> alarmedLog = mService.getAlarmedLog();
				if (alarmedLog.size() > 0) {
					int addedlines = 1;
					txtViewAlarmedLog.setLines(alarmedLog.size() + addedlines);
					StringBuilder sb = new StringBuilder();
					sb.append(getString(R.string.sms_sent_to) + "\n");
					for (Iterator<String> iterator = alarmedLog.iterator(); iterator.hasNext(); ) {
						String logEntry = iterator.next();
						sb.append(logEntry);
						if (iterator.hasNext()) {
							sb.append("\n");
						}
					}
					txtViewAlarmedLog.setText(sb.toString());
				}
				
	    		// No fix shows the red icon. Location accuracy is a radius in metres, so 12.5
	    		// shows green and 45 shows yellow; exactly 30 still counts as green.
	    		Location location = mService.getCurrentLocation();
	    		if (location == null) {
	    			imgSignalStrength.setImageResource(R.drawable.gps_icon_red);
	    		} else if (location.getAccuracy() <= 30f) {
	    			imgSignalStrength.setImageResource(R.drawable.gps_icon_green);
	    		} else {
	    			imgSignalStrength.setImageResource(R.drawable.gps_icon_yellow);
	    		}
	    	}
    		// Reposted outside the if so the loop keeps running while unbound or on the settings
    		// screen, and resumes output as soon as both conditions hold.
    		mHandler.postDelayed(mUpdateUI, 1000);
	    }
    };
    
    /**
     * Inflates the status layout and, on each resume, tells the host activity that the status
     * screen is visible.
     */
    public static class MainFragment extends Fragment {
    	private FragmentDoesStuffListener mListener = null;
    	
    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    			Bundle savedInstanceState) {
    		return inflater.inflate(R.layout.fragment_main, container, false);
    	}
    	
    	/**
    	 * The host must implement FragmentDoesStuffListener. The cast failure is rethrown with a
    	 * message naming the activity.
    	 */
    	@Override
    	public void onAttach (Activity activity) {
    		super.onAttach(activity);
    		try {
    			mListener = (FragmentDoesStuffListener) activity;
    		} catch (ClassCastException e) {
    			throw new ClassCastException(activity.toString() + " must implement FragmentDoesStuffListener");
    		}
    	}
    	
    	@Override
    	public void onResume() {
    		super.onResume();
    		// mListener is set in onAttach, which precedes onResume, so the null check only
    		// matters for a detached fragment.
    		if (mListener != null) mListener.mainFragmentResumed();
    	}
    }
    
    /**
     * Inflates the settings layout; its resume makes the activity rebuild the contact list and
     * restore the controls.
     */
    public static class SettingsFragment extends Fragment {
    	private FragmentDoesStuffListener mListener = null;
    	
    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    			Bundle savedInstanceState) {
    		return inflater.inflate(R.layout.fragment_settings, container, false);
    	}
    	
    	@Override
    	public void onAttach (Activity activity) {
    		super.onAttach(activity);
    		try {
    			mListener = (FragmentDoesStuffListener) activity;
    		} catch (ClassCastException e) {
    			throw new ClassCastException(activity.toString() + " must implement FragmentDoesStuffListener");
    		}
    	}
    	
    	@Override
    	public void onResume() {
    		super.onResume();
    		if (mListener != null) mListener.settingsFragmentResumed();
    	}
    }
    
    /**
     * The update loop starts at once but does nothing until the service binds. Without stored
     * agreement, the terms screen is started with request code 5, and onActivityResult later
     * starts the service. MainFragment is added only on a fresh start, because after recreation
     * the fragment manager restores the shown fragment itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mHandler.post(mUpdateUI);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);  
        boolean agreedTerms = sharedPref.getBoolean("agreed_terms_v10", false);
        if (!agreedTerms) {
        	Intent intent = new Intent(this, TermsOfUseActivity.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivityForResult(intent, 5);
        }
        db = new DB(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new MainFragment()).commit();
        }
    }
    
    /**
     * True only for the lite package id, compared case-insensitively; it gates all the lite
     * restrictions.
     */
    public boolean isLite() {
    	return getPackageName().equalsIgnoreCase("at.wana.schutzengel.lite");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * Reads a raw resource line by line and appends '\n' after every line, including the last.
	 * Returns null if reading fails. The reader is closed in finally, and errors from closing are
	 * ignored.
	 */
	public String readRawTextFile(int id) {
		InputStream inputStream = getResources().openRawResource(id);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();
		String result = null;
		
		try {
			while ((line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			result = text.toString();
		} catch (IOException e) {
			// result = null
		} finally {
			try {
				buffreader.close();
			} catch (IOException e) {
			}
		}
		
		return result;
	}
	
	/**
	 * Exit returns true after opening the confirmation from doExit. Terms and About show a raw
	 * HTML resource in a dialog whose OK button only dismisses it; those branches then fall
	 * through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_exit) {
			doExit();
			return true;
		} else if (item.getItemId() == R.id.menu_terms_of_use) {
			AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
			alertDlgBuilder.setTitle(R.string.menu_terms_of_use)
				  .setMessage(Html.fromHtml(readRawTextFile(R.raw.terms_of_use)))
				  .setPositiveButton(R.string.ok,
				    new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    }
				});
			AlertDialog alertDlg = alertDlgBuilder.create();
			alertDlg.show();
		} else if (item.getItemId() == R.id.menu_about)  {
			AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
			alertDlgBuilder.setTitle(R.string.menu_about)
				  .setMessage(Html.fromHtml(readRawTextFile(R.raw.about)))
				  .setPositiveButton(R.string.ok,
				    new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    }
				});
			AlertDialog alertDlg = alertDlgBuilder.create();
			alertDlg.show();
		}
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Binding here also restores the connection dropped in onPause. The rating prompt appears only
     * when exited_count, raised by each confirmed exit in doExit, is exactly 10 and has not been
     * shown before. Its flag is saved before the dialog, so it appears once. commit() is used
     * below Gingerbread because apply() only exists from API 9, hence the NewApi suppression.
     */
    @SuppressLint("NewApi")
	@Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean agreedTerms = sharedPref.getBoolean("agreed_terms_v10", false);
        if (agreedTerms) {
            startupService();
        }
        int exited_count = sharedPref.getInt("exited_count", 0);
        boolean showed_annoyance_screen = sharedPref.getBoolean("showed_annoyance_screen", false);
        if (exited_count == 10 && !showed_annoyance_screen) {
        	SharedPreferences.Editor editor = sharedPref.edit();
        	editor.putBoolean("showed_annoyance_screen", true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            	editor.commit();
        	} else {
        		editor.apply();
        	}
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(R.string.please_rate_me_in_the_market)
        	       .setPositiveButton(R.string.rate_app_in_market, new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   Intent intent = new Intent(Intent.ACTION_VIEW);
        	        	   intent.setData(Uri.parse(
        	        			   "market://details?id=" + getPackageName()));
        	        	   startActivity(intent);
        	           }
        	       })
        	       .setNegativeButton(R.string.will_do_it_later, new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	           }
        	       });
        	AlertDialog dlg = builder.create();
        	dlg.show();
        }
    }
    
    /**
     * mBound is only set in onServiceConnected. startService keeps the service running
     * independently of the binding, so unbinding in onPause does not end it. BIND_ABOVE_CLIENT
     * ranks the service as more important than this activity.
     */
    private void startupService() {
        if (!mBound) {
            startService(new Intent(this, SchutzengelService.class));
            bindService(new Intent(this, SchutzengelService.class), mConnection,
                Context.BIND_ABOVE_CLIENT);
        }
    }

	/**
	 * Unbinding on every pause means the UI only reads the service while in the foreground; the
	 * started service keeps running.
	 */
	@Override
    protected void onPause() {
        super.onPause();
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }
	
	/**
	 * Removing the callbacks stops the self-reposting loop from holding on to a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (mBound) {
			unbindService(mConnection);
            mBound = false;
		}
		mHandler.removeCallbacks(mUpdateUI);
		Log.d("at.wana.schutzengel", "MainActivity: onDestroy (removing timer)");
		super.onDestroy();
	}
    
    /**
     * The binder is cast to the service's local binder, so the service runs in this process. On
     * connect, the stored preferences and the contact-list notification are pushed, because
     * changes made while unbound only reached SharedPreferences and DB. On disconnect only the
     * flag is cleared.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            SchutzengelService.LocalBinder binder = (SchutzengelService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            setServicePreferences();
            mService.setUserMessedWithContactsList();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };
    
    /**
     * COLOR_NULL sets resource 0, which removes the background. Any value outside the four
     * constants still updates color_showing without changing the image.
     */
    private void setAnimColor(int c) {
    	if (color_showing != c) {
	    	ImageView iv = (ImageView) findViewById(R.id.imgAnim);
			if (c == COLOR_GREEN) iv.setBackgroundResource(R.drawable.radiowavesgreen0013);
			else if (c == COLOR_ORANGE) iv.setBackgroundResource(R.drawable.radiowavesorange0013);
			else if (c == COLOR_RED) iv.setBackgroundResource(R.drawable.radiowavesred0013);
			else if (c == COLOR_NULL) iv.setBackgroundResource(0);
			color_showing = c;
    	}
	}
    
    /**
     * Uses the same keys and defaults as the settings screen; lite forces sensitivity 1 and no
     * answering machine whatever is stored.
     */
    private void setServicePreferences() {
    	if (mBound) {
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    		int sens = sp.getInt("sensitivity", 1);
    		if (isLite()) sens = 1;
    		mService.setSensorSensitivity(sens);
    		boolean am = sp.getBoolean("answering_machine", true);
    		if (isLite()) am = false;
    		mService.setAnsweringMachine(am);
    	}
    }

    public void onBtnExit(View view) {
    	doExit();
    }
    
    /**
     * On confirmation the service is both stopped and unbound, since a started and bound service
     * only ends once both are done. The loop is stopped and exited_count is incremented for the
     * rating prompt in onResume before the activity finishes. Declining does nothing.
     */
    @SuppressLint("NewApi")
	private void doExit() {
    	final Activity activity = this;
    	final Intent serviceIntent = new Intent(this, SchutzengelService.class);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.terminate_app)
    	       .setPositiveButton(R.string.yes_terminate, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   stopService(serviceIntent);
    		            if (mBound) {
    		                unbindService(mConnection);
    		                mBound = false;
    		            }
    		            mHandler.removeCallbacks(mUpdateUI);
    		            
    		            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
    		            int exited_count = sp.getInt("exited_count", 0);
    		            SharedPreferences.Editor editor = sp.edit();
    		            exited_count++;
    		            editor.putInt("exited_count", exited_count);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
    		            	editor.commit();
		            	} else {
		            		editor.apply();
		            	}
    		            
    		            activity.finish();
    	           }
    	       })
    	       .setNegativeButton(R.string.no_dont_terminate, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   /* don't terminate */
    	           }
    	       });
    	AlertDialog dlg = builder.create();
    	dlg.show();
    }
    
    /**
     * The flag is set before the transaction so the loop stops touching status views immediately.
     * The back stack entry lets Back return to MainFragment, whose onResume clears the flag again.
     * The four animators cover enter, exit, pop-enter and pop-exit.
     */
    public void onBtnSettings(View view) {
    	mShowingSettings = true;
    	getSupportFragmentManager().beginTransaction()
        .setCustomAnimations(R.animator.right_in, R.animator.left_out, R.animator.left_in, R.animator.right_out)
        .replace(R.id.container, new SettingsFragment()).addToBackStack(null).commit();
    }
    
    /**
     * Shows the given message with a button that opens the market page of the full, non-lite
     * package, and an OK that only dismisses.
     */
    private void showLiteLimitationDialog(int resid) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(resid)
    	       .setPositiveButton(R.string.open_pro_in_market, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   Intent intent = new Intent(Intent.ACTION_VIEW);
    	        	   intent.setData(Uri.parse(
    	        			   "market://details?id=at.wana.schutzengel"));
    	        	   startActivity(intent);
    	           }
    	       })
    	       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	           }
    	       });
    	AlertDialog dlg = builder.create();
    	dlg.show();
	}
    
    /**
     * Lite allows at most one stored contact, so with one or more it shows the limitation instead
     * of the picker. The picker result returns with request code 4711.
     */
    public void onBtnAddContact(View view) {
    	if (isLite()) {
	    	ArrayList<DB.ContactInfo> ci = db.getContacts();
	    	if (ci.size() >= 1) { 
	    		showLiteLimitationDialog(R.string.lite_contacts_limited);
	    		return;
	    	}
    	}

    	// Create an intent to "pick" a contact, as defined by the content provider URI
    	Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    	startActivityForResult(intent, 4711);
    }

    /**
     * Handles two request codes: 4711 from the contact picker and 5 from the terms screen.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(final int reqCode, final int resultCode, Intent data) {
    	super.onActivityResult(reqCode, resultCode, data);
    	// Load the results
    	if (reqCode == 4711) {
    		// Only if a contact was picked
    		if (resultCode == RESULT_OK) {
    			// Get the URI that points to the selected contact
    			Uri contactData = data.getData();
    			// Get the cursor for the selected contact
    			final Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
    			   // Each picked contact row whose HAS_PHONE_NUMBER is "1" gets a second query for
    			   // all of its phone rows by contact id.
    			   while (cursor.moveToNext()) {
    		            String contactId =
    		                    cursor.getString(cursor.getColumnIndex(
    		                            ContactsContract.Contacts._ID));

    		            String hasPhone =
    		                    cursor.getString(cursor.getColumnIndex(
    		                            ContactsContract.Contacts.HAS_PHONE_NUMBER));

    		            if ( hasPhone.equals("1")) {
    		            	Cursor phones = getContentResolver().query( 
    		            			ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
    		            			null,
    		            			ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
    		                        new String[] { contactId },
    		                        null);
    		                String contactName = null;
    		                ArrayList<String> phoneNumbers = new ArrayList<String>();
    		                String firstNumber = null;
    		            	while (phones.moveToNext())
    		                {
    		                    // Each number is listed as a localised type label, ": ", and the
    		                    // number. firstNumber keeps the first row, while contactName ends
    		                    // up from the last row.
    		                    String phoneNumber = phones.getString(phones.getColumnIndex(
    		                            ContactsContract.CommonDataKinds.Phone.NUMBER));
    		                    contactName = phones.getString(phones.getColumnIndex(
    		                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                String typeValue = phones.getString(phones.getColumnIndex(
                                           ContactsContract.CommonDataKinds.Phone.TYPE));
                                int typeLabelRes = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(Integer.parseInt(typeValue));
                                String type = getString(typeLabelRes);
    		                    phoneNumbers.add(type + ": " + phoneNumber);
    		                    if (firstNumber == null) {
    		                    	firstNumber = phoneNumber;
    		                    }
    		                }
    		                phones.close();
    		                
    		                // Exactly one number is stored directly. Several numbers open a
    		                // chooser, where the picked entry is split at ": " and the part after
    		                // the label is stored, so "Work: 12345" stores "12345". No phone rows
    		                // does nothing.
    		                if (firstNumber != null && contactName != null && phoneNumbers.size() == 1) {
    		                	// only one phone number, use it
    		                	userSelectedNumberForContact(firstNumber, contactName);
    		                } else {
    		                	// show options to choose
    		                	if (phoneNumbers.size() > 1) {
    		                		final String theContactName = contactName;
    		                		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		                		builder.setTitle(R.string.pick_number);
    		                		builder.setItems(phoneNumbers.toArray(
    		                				new CharSequence[phoneNumbers.size()]),
    		                				new DialogInterface.OnClickListener() {
    		                			public void onClick(DialogInterface dialog, int which) {	
    		                				String[] parts = phoneNumbers.get(which).split(": ");
    		                				userSelectedNumberForContact(parts[1], theContactName);
    		                			}
    		                		});
    		                		AlertDialog dlg = builder.create();
    		                		dlg.show();
    		                	} // else: no phones
		                    }
    		            } else {
    		            	// The contact has no phone number flag, so nothing is stored.
    		            	Toast.makeText(this, R.string.no_phone_number, Toast.LENGTH_LONG).show();
    		            }
    			   }
    			   cursor.close();
    		}
    	} else if (reqCode == 5) {
    		if (resultCode == RESULT_OK) {
    			boolean terms_agreed = data.getExtras().getBoolean("at.wana.schutzengel.terms_agreed");
    			if (terms_agreed == false) {
    				this.finish();
    			} else {
    				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);  
    	            SharedPreferences.Editor editor = sharedPref.edit();
    	            editor.putBoolean("agreed_terms_v10", true);
    	            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
    	            	editor.commit();
    	        	} else {
    	        		editor.apply();
    	        	}
    	            startupService();
    			}
    		}
    	}
    }
    
    /**
     * Stores the contact through DB and keeps the id addContact returns. The list rebuild is a
     * no-op unless settings are shown. The service is told only if currently bound; otherwise
     * onServiceConnected tells it on the next bind.
     */
    private void userSelectedNumberForContact(String phoneNumber, String contactName) {
        final DB.ContactInfo ci = db.new ContactInfo();
    	ci.contactName = contactName;
    	ci.phoneNumber = phoneNumber;
    	ci.id = db.addContact(ci);
        refreshContactsListView();
    	if (mBound) {
    		mService.setUserMessedWithContactsList();
    	}
    }
    
    /**
     * All children but the last, the add-contact button, are removed and rebuilt. Each contact is
     * inserted at index 0, so the list appears in reverse DB order. The last contact ends up on
     * top with the top-edge style and the rest get the middle style. The add button gets the
     * bottom style, or the standalone style when it is the only element.
     */
    private void refreshContactsListView() {
    	if (mShowingSettings) {
	    	ArrayList<DB.ContactInfo> contacts = db.getContacts();
	    	LinearLayout lstContacts = (LinearLayout) findViewById(R.id.lstContacts);
	    	lstContacts.removeViews(0, lstContacts.getChildCount() - 1); // retain AddContact-button
	    	final Activity activity = this;
	    	int i = 0;
	    	for (final DB.ContactInfo contactInfo : contacts) {
	    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    		Button btn = new Button(this);
	    		btn.setText(String.format("%s: %s", contactInfo.contactName, contactInfo.phoneNumber));
	    		if (i == contacts.size() - 1) btn.setBackgroundResource(R.drawable.button_top);
	    		else btn.setBackgroundResource(R.drawable.button_middle);
	    		
	    		btn.setTextAppearance(this, R.style.ButtonText);
	    		// button id carries the contact id with a fixed offset
	    		btn.setId((int)contactInfo.id + 815);
	    		// Long press recovers the contact id by undoing the offset, so button id 818
	    		// deletes contact 3. Confirming deletes the contact and rebuilds the list.
	    		btn.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Button b = (Button) v;
						final int contactId = b.getId() - 815;
                        String msg = getString(R.string.delete_contact);
                        String msgf = String.format("%s %s", msg, b.getText());
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				    	builder.setMessage(msgf)
				    	       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    	           public void onClick(DialogInterface dialog, int id) {
				    	        	   db.deleteContact(contactId);
				    	        	   refreshContactsListView();
				    	           }
				    	       })
				    	       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    	           public void onClick(DialogInterface dialog, int id) {
				    	           }
				    	       });
				    	AlertDialog dlg = builder.create();
				    	dlg.show();
                        return true;
					}
	    		});
	    		lstContacts.addView(btn, 0, lp);
	    		i++;
	    	}
			Button btnAddContact = (Button) findViewById(R.id.btnAddContact);
			if (contacts.size() == 0) btnAddContact.setBackgroundResource(R.drawable.button); // only element
			else btnAddContact.setBackgroundResource(R.drawable.button_bottom);
    	}
    }
    
    /**
     * A checked radio maps low, medium and high to 0, 1 and 2. An unchecked click leaves -1, and
     * nothing is saved or sent. Lite always forces 1 and shows the limitation dialog. The value is
     * committed synchronously and sent to the service if bound.
     */
    public void onRadioSensitivityClicked(View v) {
        // is the button now checked?
        boolean checked = ((RadioButton) v).isChecked();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        int newsens = -1;
        // check which radio button was clicked
        if (v.getId() == R.id.rdoSensLow) {
            if (checked) newsens = 0;
        } else if (v.getId() == R.id.rdoSensMedium) {
            if (checked) newsens = 1;
        } else if (v.getId() == R.id.rdoSensHigh) {
            if (checked) newsens = 2;
        }
        
        if (isLite()) {
        	newsens = 1;
			showLiteLimitationDialog(R.string.lite_sensitivity_limited);
        }
        if (newsens != -1) {
        	editor.putInt("sensitivity", newsens);
    		if (mBound) {
    			mService.setSensorSensitivity(newsens);
    		}
        	editor.commit();
        }
    }
    
    /**
     * Lite unchecks the box, shows the limitation and stores false. Otherwise the clicked state is
     * stored and sent to the bound service; while unbound, onServiceConnected applies it later.
     */
    public void onCheckboxAnsweringMachineClicked(View v) {
    	boolean checked = ((CheckBox) v).isChecked();
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        if (isLite()) {
        	checked = false;
        	((CheckBox) v).setChecked(false);
			showLiteLimitationDialog(R.string.lite_am_limited);
        }
        editor.putBoolean("answering_machine", checked);
		if (mBound) {
			mService.setAnsweringMachine(checked);
		}
        editor.commit();
    }
}
