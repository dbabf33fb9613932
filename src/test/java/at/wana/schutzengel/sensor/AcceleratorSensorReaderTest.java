/*
 * Robolectric tests that feed synthetic accelerometer events straight into onSensorChanged and log
 * handler callbacks in calls, so each assertion checks the exact order of moving and resting
 * notifications. The helpers still and moves advance one shared timeline, so the reader's state
 * carries from one round into the next.
 */
package at.wana.schutzengel.sensor;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AcceleratorSensorReaderTest {
	private final StringBuilder calls = new StringBuilder();
	private final AcceleratorSensorReader reader = new AcceleratorSensorReader(RuntimeEnvironment.getApplication(),
			new DeviceActivityHandler() {
				public void onDeviceMoving() { calls.append("moving "); }
				public void onDeviceResting() { calls.append("resting "); }
			});

	/** One sample at the given milliseconds. */
	private void sample(long ms, float x, float y, float z) {
		// Event timestamps are nanoseconds, hence ms times 1_000_000.
		reader.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, z }).setTimestamp(ms * 1_000_000L).build());
	}

	/** Samples at 5 Hz of a still phone (filtered to 0) from the given millisecond to 4 s later. */
	private long still(long from) {
		// Sends 21 samples, both ends included, and returns the next slot so the 200 ms cadence
		// continues.
		for (long t = from; t <= from + 4000; t += 200) sample(t, 0, 0, 0);
		return from + 4200;
	}

	@Test
	public void theFirstSampleOnlyStoresItsTimeAndEachChangeCallsOnce() {
		sample(1000, 20, 20, 20);
		assertEquals("", calls.toString());
		sample(1200, 20, 20, 20);
		// The jump from 20,20,20 to 0,0,40 is the first change that reports moving.
		sample(1400, 0, 0, 40);
		assertEquals("moving ", calls.toString());
		still(1600);
		assertEquals("moving resting ", calls.toString());
	}

	@Test
	public void restingNeedsMoreThanThreeSecondsOfQuietSamples() {
		sample(1000, 0, 0, 0);
		sample(1200, 0, 0, 0);
		// Quiet time counts from 1200, since the first sample only stores its time: 4200 is
		// exactly 3000 ms later and stays silent, 4201 crosses it.
		sample(4200, 0, 0, 0);
		assertEquals("", calls.toString());
		sample(4201, 0, 0, 0);
		assertEquals("resting ", calls.toString());
	}

	@Test
	public void aLoudSampleRestartsTheQuietTime() {
		sample(1000, 0, 0, 0);
		sample(1200, 0, 0, 0);
		// The sway of 9 reports moving and restarts the quiet time, and 5000 is only 2000 ms after
		// it, so no resting follows.
		sample(3000, 9, 0, 0);
		sample(3200, 0, 0, 0);
		sample(5000, 0, 0, 0);
		assertEquals("moving ", calls.toString());
	}

	private long time = 1000;

	/** Whether a sway of x after the phone lay still counts as movement, at 5 Hz a quarter or so of it after filtering. */
	private boolean moves(float x) {
		// Clears the log so only this round's callbacks decide the result.
		calls.setLength(0);
		time = still(time);
		sample(time, x, 0, 0);
		sample(time += 200, 0, 0, 0);
		return calls.toString().endsWith("moving ");
	}

	@Test
	public void sensitivitySetsTheThresholdAndAnUnknownValueKeepsIt() {
		// The default threshold lies between a sway of 1.7 and 1.85; sensitivity 0 doubles both
		// bounds, 2 scales them to 0.4, and the unknown 7 keeps the threshold last set by 1.
		assertEquals(true, moves(1.85f) && !moves(1.7f));
		reader.setSensitivity(0);
		assertEquals(true, moves(3.7f) && !moves(3.4f));
		reader.setSensitivity(2);
		assertEquals(true, moves(0.74f) && !moves(0.68f));
		reader.setSensitivity(1);
		assertEquals(true, moves(1.85f) && !moves(1.7f));
		reader.setSensitivity(7);
		assertEquals(true, moves(1.85f) && !moves(1.7f));
	}
}
