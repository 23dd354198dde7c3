package at.fennerel.datatransferobjects;

/**
 * A point with a position, a time and an elevation.
 * 
 */
public class LocationPoint {
	private double latitude;
	private double longitude;
	/**
	 * UTC milliseconds; -1 while the point has no time.
	 */
	private long time = -1;
	private double elevation;

	/**
	 * Sets the position in degrees.
	 *
	 * @param latitude Latitude.
	 * @param longitude Longitude.
	 */
	public void setLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Sets the position in microdegrees.
	 *
	 * @param latE6 Latitude * 1E6.
	 * @param lonE6 Longitude * 1E6.
	 */
	public void setLocationE6(int latE6, int lonE6) {
		setLocation(latE6 / 1E6, lonE6 / 1E6);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLatE6() {
		return (int) Math.round(latitude * 1E6);
	}

	public int getLonE6() {
		return (int) Math.round(longitude * 1E6);
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getElevation() {
		return elevation;
	}

	public void setElevation(double elevation) {
		this.elevation = elevation;
	}
}
