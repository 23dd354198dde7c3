/*
 * Builds a KML file, and optionally a zipped KMZ, that describes one waypoint as a placemark with
 * an optional embedded photo. createKML() writes the file once and caches its absolute path.
 * createKMZ() reuses that path, creating the KML first if needed, and zips it together with the
 * image. Both output names come from the waypoint's name through getBaseName(), and clean()
 * deletes whichever files were created.
 */
package at.fennerel.serviceobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import at.fennerel.config.AppConfig;
import at.fennerel.dataacessobjects.CartoFileManager;
import at.fennerel.datatransferobjects.WayPoint;

import com.keithpower.gekmlib.Document;
import com.keithpower.gekmlib.Kml;
import com.keithpower.gekmlib.Placemark;
import com.keithpower.gekmlib.Point;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class KMLFactory {
	private final String KML_DOC_NAME = "<![CDATA[Berg&Karte KML]]>";
	private final String KML_DOC_DESC = "<![CDATA[KML erstellt von der Android App Berg&Karte]]>";
	private final WayPoint wp;
	private String kmlFilename;
	private String kmzFilename;
	private String image;
	private CartoFileManager filemanager;
	private AppConfig config;

	/**
	 * imageFilename may be null. Then no img tag is written and the KMZ holds only the KML.
	 */
	public KMLFactory(Context c, WayPoint wp, String imageFilename){
		this.wp = wp;
		image = imageFilename;
		kmlFilename = null;
		kmzFilename = null;
		filemanager = CartoFileManager.getInstance(c);
		config = AppConfig.getInstance(c);
	}

	public KMLFactory(Context c, WayPoint wp) {
		this(c, wp, wp.getImage());
	}

	public void setImage(String filename){
		image = filename;
	}

	public String createKML(){
		// The file is built only once per instance, and later calls return the cached path.
		if(kmlFilename == null){
			Kml kml = new Kml();
			kml.setHref(config.KML_SCHEMA);		
			Document doc = new Document();
			doc.setName(KML_DOC_NAME);
			doc.setDescription(KML_DOC_DESC);


			Placemark mark = new Placemark();
			mark.setName(wp.getName());
			
			String description = "<![CDATA[";
			
			if(image != null){
				Bitmap bitmap = BitmapFactory.decodeFile(image);
				// A missing or undecodable image gets the landscape size.
				int height = bitmap == null ? 0 : bitmap.getHeight();
				int width = bitmap == null ? 0 : bitmap.getWidth();
				// The landscape size is the default, and only a taller-than-wide image swaps it.
				// For example, 3000 wide by 4000 high gives w 200 and h 266.
				int w = 266;
				int h = 200;

				if(height > width){
					w = 200;
					h = 266;
				}
				// Only the file name is used. It matches the entry name CartoZip gives the image
				// inside the KMZ, so the reference resolves within the archive.
				String imgName = new File(image).getName();

				description += "<img width=\"" + w + "\" height=\"" + h + "\" src=\"" + imgName + "\" /><br>";
			}

			description += wp.getDescription() + "]]>";
			
			mark.setDescription(description);

			Point point = new Point();
			// KML lists coordinates as longitude, latitude, altitude, separated by commas only.
			point.setCoordinates(wp.getLongitude() + "," + wp.getLatitude() + "," + wp.getElevation());
			mark.addPoint(point);

			doc.addPlacemark(mark);
			kml.addDocument(doc);

			File kmlFile = filemanager.createKMLFile(getBaseName() + ".kml");
			try (FileOutputStream fos = new FileOutputStream(kmlFile)) {
				fos.write(kml.toKML().getBytes());
				if(config.DEBUG){
					Log.i(config.DEBUG_TAG, kmlFile.getPath());
				}
			} catch (FileNotFoundException e) {
				Log.e(config.DEBUG_TAG, "Cannot open KML file " + kmlFile.getName() + ": " + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(config.DEBUG_TAG, "Cannot read KML file " + kmlFile.getName() + ": " + e.getMessage());
				e.printStackTrace();
			}

			// Cached so that later calls, and createKMZ(), reuse this file.
			kmlFilename = kmlFile.getAbsolutePath();
		}
		return kmlFilename;
	}


	public String createKMZ(){
		if(kmzFilename == null){
			if(kmlFilename == null){
				createKML();
			}

			String[] files;
			if(image != null){
				// The KML comes first, followed by the image when there is one.
				files = new String[] {kmlFilename, image};
			} else {
				files = new String[] {kmlFilename};
			}

			// Same base name as the KML, with the .kmz extension.
			File kmzFile = filemanager.createKMLFile(getBaseName() + ".kmz");
			kmzFilename = kmzFile.getAbsolutePath();
			
			CartoZip zip = new CartoZip(files, kmzFilename);
			zip.zip();
		}
		return kmzFilename;
	}


	/**
	 * Deletes only files this instance created. File.delete returns false rather than throwing
	 * when a file is already gone.
	 */
	public void clean(){
		if(kmlFilename != null){
			File kmlFile= new File(kmlFilename);
			kmlFile.delete();
		}

		if(kmzFilename != null){
			File kmzFile = new File(kmzFilename);
			kmzFile.delete();
		}
	}


	/**
	 * For example, the name "Gipfel/Süd" becomes "Gipfel_S_d".
	 */
	private String getBaseName() {		
		// waypoint name with every non-ASCII character and path separator replaced by "_"
		return wp.getName().replaceAll("[\\P{InBasic_Latin}/\\\\]", "_");	
	}

}
