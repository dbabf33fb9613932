/*
 * Watches the accelerometer and tells a DeviceActivityHandler when the device switches between
 * moving and resting. startSensing resets the state and registers the listener. After the first
 * event, each sample goes through the adaptive filter, since ADAPTIVE_ACCEL_FILTER is true, and
 * its three axes are checked against xyz_threshold. Any axis outside the threshold reports moving
 * at once. Quiet samples must last more than three seconds before resting is reported, and the
 * handler is called only when the state changes.
 */
package at.wana.schutzengel.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class AcceleratorSensorReader implements SensorEventListener {
	
	/**
	 * INIT matches neither real state, so the first classification after startSensing always
	 * reaches the handler.
	 */
	private static final int STATE_INIT = -1;
	private static final int STATE_MOVING = 0;
	private static final int STATE_RESTING = 1;
	private DeviceActivityHandler handler = null;
	
	private static final boolean ADAPTIVE_ACCEL_FILTER = true;

	class Vec3 { float x = 0, y = 0, z = 0; }
	
	/**
	 * quite low x,y,z values will prevent device from beeing switched to resting state
	 */
	private float xyz_threshold = 0.5f;	

	/**
	 * Timestamp of the previous accelerometer event
	 */
	private long prevtimestamp = 0;

	/**
	 * Timestamp since which the device is inactive (only quiet values)
	 */
	private long ruhetimestamp = 0;

	private int state = STATE_INIT;

	private SensorManager mSensorManager;
	private Sensor mSensor;
	
	public AcceleratorSensorReader(Context context, DeviceActivityHandler mhandler) {
		handler = mhandler;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);        
	    // find the accelerometer sensor
	    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);        
	}
	
	public void startSensing(){
		state = STATE_INIT; // start listening in INIT state to inform handler for all state changes
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);			
	}
	
	public void stopSensing(){
		mSensorManager.unregisterListener(this);
	}

	float[] accel    = new float[3];
	
	private Vec3 noSensorFilter(SensorEvent event) {
		Vec3 f = new Vec3();
		f.x = event.values[0];
		f.y = event.values[1];
		f.z = event.values[2];  	
		return f;
	}

	/**
	 * Both arrays persist across events and start at zero: lastAccel holds the previous raw
	 * sample, accelFilter the previous filter output.
	 */
	float[] lastAccel   = new float[3];	
	float[] accelFilter = new float[3];
	
	private float norm(float x,float y,float z){return (float)Math.sqrt(x*x+y*y+z*z);}
	private float clamp(float v,float min,float max) {if(v>max) return max;if(v<min) return min;return v;}

	/**
	 * This is a high-pass filter, output = alpha * (previous output + raw change), so constant
	 * gravity decays and a still device drifts towards zero on every axis. For example, at 5 Hz dt
	 * is 0.2 and RC is about 1.111, giving a filterConstant of about 0.847.
	 */
	private Vec3 adaptiveSensorFilter(SensorEvent event, float updateFreq) {
		float cutOffFreq   = 0.9f;
		float RC           = 1.0f/cutOffFreq;
		float dt           = 1.0f/updateFreq;
		float filterConstant = RC/(dt + RC);
		float kAccelerometerMinStep        = 0.033f;
		float kAccelerometerNoiseAttenuation = 3.0f;
		// d grows with the gap between the filtered and raw magnitudes, in steps of 0.033, and is
		// clamped to [0,1]. For example, a gap of 0.05 gives d ≈ 0.515. At d=1, alpha drops to a
		// third of filterConstant.
		float d = clamp(Math.abs(norm(accelFilter[0], accelFilter[1], accelFilter[2]) - norm(event.values[0], event.values[1], event.values[2]))/kAccelerometerMinStep-1.0f, 0.0f, 1.0f);
		float alpha = d*filterConstant/kAccelerometerNoiseAttenuation + (1.0f - d)*filterConstant;
		accelFilter[0] = (alpha * (accelFilter[0] + event.values[0] - lastAccel[0])); 
		accelFilter[1] = (alpha * (accelFilter[1] + event.values[1] - lastAccel[1]));
		accelFilter[2] = (alpha * (accelFilter[2] + event.values[2] - lastAccel[2]));		
		lastAccel[0] = event.values[0];
		lastAccel[1] = event.values[1];
		lastAccel[2] = event.values[2];
		Vec3 f = new Vec3();
		f.x = accelFilter[0];
		f.y = accelFilter[1];
		f.z = accelFilter[2];  	
		return f;
	}
	
	/**
	 * Low-pass filters the given accelerometer values and writes the result back into the event.
	 * @param se accelerometer values
	 * @return filtered values
	 */
	private Vec3 lowpassSensorFilter(SensorEvent se){
		Vec3 f = new Vec3();
		final float kFilteringFactor = 0.15f;
	    accel[0] 		   = (kFilteringFactor * se.values[0] + (1.0f-kFilteringFactor) * accel[0]);
	    accel[1] 		   = (kFilteringFactor * se.values[1] + (1.0f-kFilteringFactor) * accel[1]);
        accel[2] 		   = (kFilteringFactor * se.values[2] + (1.0f-kFilteringFactor) * accel[2]);
		f.x 			   = se.values[0] = accel[0];
		f.y             = se.values[1] = accel[1];
		f.z             = se.values[2] = accel[2];  	
		return f;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The first event only records its timestamp, because no frequency can be derived from one
		// sample.
		if(prevtimestamp == 0){
			prevtimestamp = event.timestamp;
		} else {
			// calc sensor update freq
			float dt = ((float)(event.timestamp-prevtimestamp) / 1000.f / 1000.f / 1000.f);
			float freq = 1.f/dt;
			
			Vec3 f;
			if(!ADAPTIVE_ACCEL_FILTER) {
				f = noSensorFilter(event);
			} else {
				f = adaptiveSensorFilter(event, freq);
			}
			
			if(f.x >= -xyz_threshold && f.x <= xyz_threshold && f.y >= -xyz_threshold && f.y <= xyz_threshold && f.z >= -xyz_threshold && f.z <= xyz_threshold) {
				// A zero timestamp marks that no quiet period is running, so this sample starts
				// one.
				if(ruhetimestamp == 0){
					ruhetimestamp = event.timestamp;
				} else {
					// The nanosecond gap is divided into microseconds, so 3*1000*1000 means three
					// seconds. The state check keeps onDeviceResting from firing again while the
					// quiet period lasts.
					long ruhedauer = (event.timestamp - ruhetimestamp) / 1000;
					if(ruhedauer > 3 * 1000 * 1000 && state!=STATE_RESTING) {
						if(handler!=null){
							handler.onDeviceResting();
						}
						state=STATE_RESTING;
					}
				}
			} else {
				// Any loud sample restarts the quiet timer, so resting needs three seconds with no
				// interruption.
				ruhetimestamp = 0;
				if(state!=STATE_MOVING) {
					if(handler!=null){
						handler.onDeviceMoving();
					}
					state = STATE_MOVING;
				}
			}
			prevtimestamp = event.timestamp;
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Values 0, 1 and 2 give thresholds of 1, 0.5 and 0.2, so a higher sensitivity lets smaller
	 * motions count as moving. Other values keep the current threshold but are still logged.
	 */
	public void setSensitivity(int newsens) {
		switch (newsens) {
		case 0:
			xyz_threshold = 1f;
			break;
		case 1:
			xyz_threshold = 0.5f;
			break;
		case 2:
			xyz_threshold = 0.2f;
			break;
		default:
			break;
		}
		
		Log.d("at.wana.schutzengel", "SensorReader: new sensitivity: " + newsens + " (threshold: " + xyz_threshold + ")");
	}
}
