// Stand-in for the gekmlib library's Document (the library can't be had).
package com.keithpower.gekmlib;

import java.util.ArrayList;
import java.util.List;

public class Document {

	String name;
	String description;
	final List<Placemark> placemarks = new ArrayList<Placemark>();

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addPlacemark(Placemark placemark) {
		placemarks.add(placemark);
	}
}
