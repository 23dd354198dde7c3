package at.fennerel.datatransferobjects;

import at.fennerel.serviceobjects.CartoGpxParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Represents data of a GPX file.
 * 
 */
public class GPXData {
	/**
	 * All fields are set once in the constructor, and only after a successful parse.
	 */
	private final String filename;
	private final List<WayPoint> gpxWaypoints;
	private final List<Track> gpxTracks;
	private final List<Route> gpxRoutes;
	private final GPXMetadata meta;

	/**
	 * Constructor. Parses gpxData from the file.
	 * 
	 * @param filename Filename
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws GPXParseException
	 */
	public GPXData(String filename) throws IOException, FileNotFoundException, GPXParseException {
		this.filename = filename;
		// Any failure to parse leaves no instance behind; the constructor throws instead.
		CartoGpxParser parser = new CartoGpxParser(filename);
		try {
			boolean aParseResult = parser.parse();
			// parse() can report failure without an exception, so a false result is turned into a
			// GPXParseException too.
			if (!aParseResult) {
				throw new GPXParseException("Cannot parse GPX file " + filename);
			}
		} catch (SAXException e) {
			// XML and parser setup errors are wrapped, so callers only handle IOException and
			// GPXParseException.
			throw new GPXParseException("Invalid XML in GPX file " + filename, e);
		} catch (ParserConfigurationException e) {
			throw new GPXParseException(e);
		}
		// The lists are read from the parser only after parse() succeeded.
		this.gpxWaypoints = parser.getWayPoints();
		this.gpxTracks = parser.getTracks();
		this.gpxRoutes = parser.getRoutes();
		this.meta = parser.getMetadata();
	}

	/**
	 * Get GPX file name.
	 *
	 * @return File name.
	 */
	public String getFilename() {
		return this.filename;
	}

	/**
	 * Get metadata.
	 *
	 * @return Metadata.
	 */
	public GPXMetadata getMetadata() {
		return this.meta;
	}

	/**
	 * Get a given waypoint.
	 *
	 * @param n Index
	 * @return Waypoint.
	 */
	public WayPoint getWaypoint(int n) {
		// Throws IndexOutOfBoundsException when n is outside 0 to getWaypointCount() - 1.
		return this.gpxWaypoints.get(n);
	}

	/**
	 * Get iterator through all waypoints.
	 *
	 * @return Iterator through all waypoints.
	 */
	public Iterable<WayPoint> getWaypoints() {
		return this.gpxWaypoints;
	}

	/**
	 * Get the number of all waypoints.
	 *
	 * @return Number of all waypoints.
	 */
	public int getWaypointCount() {
		return this.gpxWaypoints.size();
	}

	/**
	 * Get a given track.
	 *
	 * @param n Index.
	 * @return Track.
	 */
	public Track getTrack(int n) {
		return this.gpxTracks.get(n);
	}

	/**
	 * Get iterator through all tracks.
	 *
	 * @return Iterator through all tracks.
	 */
	public Iterable<Track> getTracks() {
		return this.gpxTracks;
	}

	/**
	 * Get the number of tracks.
	 *
	 * @return Number of tracks.
	 */
	public int getTrackCount() {
		return this.gpxTracks.size();
	}

	/**
	 * Get a given route.
	 *
	 * @param n Index.
	 * @return Route
	 */
	public Route getRoute(int n) {
		return this.gpxRoutes.get(n);
	}

	/**
	 * Get iterator through all routes.
	 *
	 * @return Iterator through all routes.
	 */
	public Iterable<Route> getRoutes() {
		return this.gpxRoutes;
	}

	/**
	 * Get the number of routes.
	 *
	 * @return Number of routes.
	 */
	public int getRouteCount() {
		return this.gpxRoutes.size();
	}
}
