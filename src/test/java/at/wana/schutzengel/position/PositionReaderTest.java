/*
 * Robolectric tests that pin down isBetterLocation against one reference GPS fix with 50 m
 * accuracy, each candidate built by fix with a time offset and accuracy; the reader gets null as
 * its second argument, since only the comparison is used.
 */
package at.wana.schutzengel.position;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PositionReaderTest {
	private final PositionReader reader = new PositionReader(RuntimeEnvironment.getApplication(), null);
	private final Location best = fix(GPS_PROVIDER, 0, 50);

	/** A fix the given milliseconds after the best one, with the given accuracy in m. */
	private static Location fix(String provider, long later, float accuracy) {
		Location l = new Location(provider);
		// The large base keeps negative offsets such as -120_001 above zero.
		l.setTime(1_000_000_000L + later);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void aFirstFixANewerOrAMoreAccurateOneIsBetter() {
		assertTrue(reader.isBetterLocation(best, null));
		// More than 120_000 ms newer wins even at 5000 m, and exactly 120_000 ms older still wins
		// when more accurate, 49 against 50.
		assertTrue(reader.isBetterLocation(fix(NETWORK_PROVIDER, 120_001, 5000), best));
		assertTrue(reader.isBetterLocation(fix(NETWORK_PROVIDER, -120_000, 49), best));
		assertTrue(reader.isBetterLocation(fix(NETWORK_PROVIDER, 1, 50), best));
		// A newer fix from the same provider is accepted while up to 200 m worse (250 against 50).
		assertTrue(reader.isBetterLocation(fix(GPS_PROVIDER, 1, 250), best));
	}

	@Test
	public void aMuchOlderOrWorseFixIsRejected() {
		// Over two minutes older loses even at 1 m.
		assertFalse(reader.isBetterLocation(fix(GPS_PROVIDER, -120_001, 1), best));
		assertFalse(reader.isBetterLocation(fix(GPS_PROVIDER, 1, 251), best));
		// A newer network fix only 2 m worse is refused, as is the same GPS fix 201 m worse or one
		// equal in time and accuracy.
		assertFalse(reader.isBetterLocation(fix(NETWORK_PROVIDER, 1, 52), best));
		assertFalse(reader.isBetterLocation(fix(GPS_PROVIDER, 0, 50), best));
	}
}
