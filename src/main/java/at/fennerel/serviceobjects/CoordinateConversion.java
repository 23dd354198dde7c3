/*
 * Computes the UTM zone, latitude band, easting and northing of a WGS84 point with the transverse
 * Mercator series about the zone's central meridian, scaled by 0.9996, and returns them as one
 * space-separated string.
 */
package at.fennerel.serviceobjects;

/**
 * Converts WGS84 latitude and longitude to UTM.
 * 
 */
public class CoordinateConversion {
	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257223563;
	private static final double E2 = F * (2 - F);
	private static final double EP2 = E2 / (1 - E2);
	private static final double K0 = 0.9996;
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";

	/**
	 * @param latitude Latitude in degrees (-80 to 84).
	 * @param longitude Longitude in degrees.
	 * @return "zone band easting northing", easting and northing in metres.
	 */
	public String latLon2UTM(double latitude, double longitude) {
		// Zones are 6 degrees wide from -180; longitude 11.25 gives floor(191.25 / 6) + 1 = 32.
		int zone = (int) Math.floor((longitude + 180) / 6) + 1;
		// Bands are 8 degrees wide from -80; 47.5 gives floor(127.5 / 8) = 15, which is 'T', and
		// the second 'X' lets 84 (index 20) still find a band.
		char band = BANDS.charAt((int) Math.floor((latitude + 80) / 8));
		double phi = Math.toRadians(latitude);
		// Longitude relative to the zone's central meridian; zone 32 centres on 9, so 11.25
		// becomes 2.25 degrees.
		double lambda = Math.toRadians(longitude - ((zone - 1) * 6 - 180 + 3));
		double sin = Math.sin(phi);
		double cos = Math.cos(phi);
		double n = A / Math.sqrt(1 - E2 * sin * sin);
		double t = Math.tan(phi) * Math.tan(phi);
		double c = EP2 * cos * cos;
		double a = cos * lambda;
		double e4 = E2 * E2;
		double e6 = e4 * E2;
		double m = A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
		double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + 500000;
		double northing = K0 * (m + n * Math.tan(phi) * (a * a / 2
				+ (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		// Southern points get a false northing of 10,000,000 m so that their northing stays
		// positive.
		if (latitude < 0) {
			northing += 10000000;
		}
		return zone + " " + band + " " + Math.round(easting) + " " + Math.round(northing);
	}
}
