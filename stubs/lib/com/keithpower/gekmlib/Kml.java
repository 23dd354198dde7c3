// Stand-in for the gekmlib library's Kml (the library can't be had): writes the KML document text.
package com.keithpower.gekmlib;

import java.util.ArrayList;
import java.util.List;

public class Kml {

	private String href;
	private final List<Document> documents = new ArrayList<Document>();

	public void setHref(String href) {
		this.href = href;
	}

	public void addDocument(Document document) {
		documents.add(document);
	}

	/**
	 * Values are written as given, so callers wrap text that needs it in CDATA.
	 */
	public String toKML() {
		StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		kml.append("<kml xmlns=\"").append(href).append("\">\n");
		for (Document doc : documents) {
			kml.append("<Document>\n");
			element(kml, "name", doc.name);
			element(kml, "description", doc.description);
			for (Placemark mark : doc.placemarks) {
				kml.append("<Placemark>\n");
				element(kml, "name", mark.name);
				element(kml, "description", mark.description);
				for (Point point : mark.points) {
					kml.append("<Point>\n");
					element(kml, "coordinates", point.coordinates);
					kml.append("</Point>\n");
				}
				kml.append("</Placemark>\n");
			}
			kml.append("</Document>\n");
		}
		return kml.append("</kml>\n").toString();
	}

	private static void element(StringBuilder kml, String tag, String value) {
		if (value != null) {
			kml.append('<').append(tag).append('>').append(value).append("</").append(tag).append(">\n");
		}
	}
}
