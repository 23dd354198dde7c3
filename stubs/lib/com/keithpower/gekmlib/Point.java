// Stand-in for the gekmlib library's Point (the library can't be had).
package com.keithpower.gekmlib;

public class Point {

	String coordinates;

	public void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
	}
}
