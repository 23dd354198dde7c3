// Stand-in for the gekmlib library's Placemark (the library can't be had).
package com.keithpower.gekmlib;

import java.util.ArrayList;
import java.util.List;

public class Placemark {

	String name;
	String description;
	final List<Point> points = new ArrayList<Point>();

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addPoint(Point point) {
		points.add(point);
	}
}
