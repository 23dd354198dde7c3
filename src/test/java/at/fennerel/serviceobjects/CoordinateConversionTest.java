/*
 * Checks latLon2UTM on known points, whose result is zone, band letter, easting and northing
 * joined by spaces: mirrored points north and south share the easting, the south gets band G, and
 * their northings sum to 10,000,000.
 */
package at.fennerel.serviceobjects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateConversionTest {

	@Test
	public void convertsKnownPoints() {
		CoordinateConversion cc = new CoordinateConversion();
		assertEquals("31 N 166021 0", cc.latLon2UTM(0, 0));
		assertEquals("33 N 500000 0", cc.latLon2UTM(0, 15));
		String[] north = cc.latLon2UTM(45, 9).split(" ");
		String[] south = cc.latLon2UTM(-45, 9).split(" ");
		assertEquals("G", south[1]);
		assertEquals(north[2], south[2]);
		assertEquals(10000000, Long.parseLong(north[3]) + Long.parseLong(south[3]));
	}
}
