/*
 * Reads a GPX file with a SAX parser and turns its waypoints, routes, tracks and metadata into
 * data-transfer objects. parse() opens the file as a byte stream and hands it to a fresh
 * GpxHandler. The handler keeps one nesting state, creates the current object on each start tag
 * and fills it from the text of name, time, ele and desc children. On the end tag it attaches that
 * object to its parent or to a result list. The getters forward to the handler and return null
 * until parse() has been called, and each new parse() call replaces the handler and its results.
 */
package at.fennerel.serviceobjects;

import at.fennerel.datatransferobjects.GPXMetadata;
import at.fennerel.datatransferobjects.LocationPoint;
import at.fennerel.datatransferobjects.Path;
import at.fennerel.datatransferobjects.Route;
import at.fennerel.datatransferobjects.Track;
import at.fennerel.datatransferobjects.WayPoint;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class CartoGpxParser
{
	private static final String NODE_TRACK = "trk";
	private static final String NODE_TRACK_SEGMENT = "trkseg";
	private static final String NODE_ROUTE = "rte";
	private static final String NODE_WAYPOINT = "wpt";
	private static final String NODE_TRACK_POINT = "trkpt";
	private static final String NODE_ROUTE_POINT = "rtept";

	private static final String NODE_META = "metadata";
	
	
	private static final String NODE_DESCRIPTION = "desc";

	private static final String NODE_NAME = "name";
	private static final String NODE_TIME = "time";
	private static final String NODE_ELEVATION = "ele";

	private static final String ATTR_LATITUDE = "lat";
	private static final String ATTR_LONGITUDE = "lon";

	/**
	 * One factory is shared by all instances. Namespace awareness makes the handler receive local
	 * names such as "trk" without a prefix, and every tag comparison relies on that.
	 */
	private static SAXParserFactory sParserFactory = SAXParserFactory.newInstance();
	static
	{
	    sParserFactory.setNamespaceAware(true);
	}

	/**
	 * Path given to the constructor. The file is opened only when parse() runs.
	 */
	private String mFileName;
	/**
	 * Our ongoing handler for GPX parse data.
	 */
	private GpxHandler mHandler;

	/**
	 * Constructor that takes the path of a GPX file.
	 * @param fileName path of the GPX file as a {@link String}.
	 */
	public CartoGpxParser(final String fileName)
	{
	    mFileName = fileName;

	}

	/**
	 * Start the parse process, which fills the handler's waypoints, tracks, routes and metadata.
	 * @return True if the parse is successful, false otherwise.
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public boolean parse() throws SAXException, ParserConfigurationException, FileNotFoundException, IOException
	{
	    final SAXParser parser;
		// A new parser and handler are made on each call, so results from an earlier parse are not
		// mixed into this one.
		parser = sParserFactory.newSAXParser();
		mHandler = new GpxHandler();
	    // A byte stream lets the parser take the encoding from the XML declaration.
	    try (InputStream in = new FileInputStream(mFileName)) {
		    InputSource source = new InputSource(in);
		    parser.parse(source, mHandler);
	    }
	    // False when the parser reported an error or fatal error to the handler. I/O and
	    // configuration problems are thrown instead.
	    return (mHandler.getSuccess());
	}
	public GPXMetadata getMetadata(){
		// Null before parse() has run. After a parse it is also null when the file had no metadata
		// element.
		return (mHandler != null) ? mHandler.getMetadata() : null;
	}
	public List<WayPoint> getWayPoints(){
		return (mHandler != null) ? mHandler.getWayPoints() : null;
	}
	public List<Track> getTracks(){
		return (mHandler != null) ? mHandler.getTracks() : null;
	}
	public List<Route> getRoutes(){
		return (mHandler != null) ? mHandler.getRoutes() : null;
	}

	/**
	 * State machine over the GPX nesting. The state names the innermost recognised element. Start
	 * tags move it inward only from the expected parent state, and end tags move it back out to
	 * the parent level.
	 */
	private static class GpxHandler extends DefaultHandler
	{
	    /**
	     * State codes. The current code decides which open object receives a name, time, ele or
	     * desc value.
	     */
	    private final int GPX = 0;
	    private final int WAYPOINT = 1;
	    private final int ROUTE = 2;
	    private final int TRACK = 3;
	    private final int ROUTEPOINT = 4;
	    private final int TRACKSEG = 5;
	    private final int TRACKPOINT = 6;
	    private final int META = 7;


	    WayPoint mCurrentWayPoint;
	    LocationPoint mCurrentRoutePoint;

	    LocationPoint mCurrentTrackPoint;
	    Path mCurrentTrackSegment;

	    Route mCurrentRoute;
	    Track mCurrentTrack;
	    GPXMetadata meta;

	    /**
	     * Starts at document level, where waypoints, routes, tracks and metadata may begin.
	     */
	    private int state = GPX;
	    
	    List<WayPoint> mWayPoints = new ArrayList<WayPoint>();
	    List<Track> mTrackList = new ArrayList<Track>();
	    List<Route> mRouteList = new ArrayList<Route>();

		
	    /**
	     * Holds the text of the element being read. It is cleared on every start tag, so at an end
	     * tag it holds only the text since the last start tag. For example, "<name>Summit</name>"
	     * leaves "Summit".
	     */
	    final StringBuilder mStringAccumulator = new StringBuilder();

	    /**
	     * Stays true unless the parser calls error or fatalError.
	     */
	    boolean mSuccess = true;

		@Override
		public void startElement(String uri, String localName, String name, 
	                            Attributes attributes)
	                     throws SAXException
	    {
			try {
				// A wpt is taken only at document level. Anywhere else it is ignored and the state
				// stays unchanged.
				if(NODE_WAYPOINT.equals(localName)){
				switch (state) {
					case GPX:
						mCurrentWayPoint = new WayPoint();
						handleLocation(mCurrentWayPoint, attributes);
						state = WAYPOINT;				
				
					break;
					default:
					break;
				
				}
				} else 
					if (NODE_TRACK.equals(localName)){
						// A trk is taken only at document level. In other states no branch matches
						// and nothing happens.
						switch (state) {
							case GPX:
							mCurrentTrack = new Track();
							state = TRACK;
							break;
						
						}
						
					} else if (NODE_TRACK_SEGMENT.equals(localName)){
						// A trkseg opens only inside a track. The new segment is attached to the
						// track at its end tag.
						switch (state) {
							case TRACK:
							mCurrentTrackSegment = new Path();
							state = TRACKSEG;
							break;
						
						}						
						
					} else if (NODE_TRACK_POINT.equals(localName)){
						// A trkpt is taken only inside a segment. Its lat and lon attributes are
						// read immediately.
						switch (state) {
							case TRACKSEG:
								mCurrentTrackPoint = new LocationPoint();
								handleLocation(mCurrentTrackPoint, attributes);
								state = TRACKPOINT;
							break;					
						}	
						
					} else if (NODE_ROUTE.equals(localName)){
						switch (state) {
							case GPX:
								mCurrentRoute = new Route();
								state = ROUTE;
							break;
						
						}						
						
					} else if (NODE_ROUTE_POINT.equals(localName)){
						// An rtept is taken only inside a route.
						switch (state) {
							case ROUTE:
								mCurrentRoutePoint = new LocationPoint();
								handleLocation(mCurrentRoutePoint, attributes);
								state = ROUTEPOINT;
							break;					
						}
						
					} else if (NODE_META.equals(localName)){
						switch (state) {
							case GPX:
								meta = new GPXMetadata();
								state = META;
							break;
						}

					}
			} finally {
				// Runs for every start tag, recognised or not, so text before a child element
				// never reaches the child's value.
				mStringAccumulator.setLength(0);
			}
		
	    }

	   
	   
		@Override
	    public void characters(final char[] ch, final int start, final int length)
						throws SAXException
	    {
	        // SAX may deliver one text node in several calls, so each piece is appended rather
	        // than replacing the last.
	        mStringAccumulator.append(ch, start, length);
	    }

		@Override
	    public void endElement(final String uri, final String localName,
	                          final String name) throws SAXException
		{

			// End tags are matched by name alone, not by state. Each one restores the state of
			// that element's parent.
			if(NODE_WAYPOINT.equals(localName)){
				mWayPoints.add(mCurrentWayPoint);
				mCurrentWayPoint = null;
				state = GPX;
			} else if (NODE_TRACK.equals(localName)){
				mTrackList.add(mCurrentTrack);
				state = GPX;
			} else if (NODE_TRACK_SEGMENT.equals(localName)){
				// Points were added to the segment before this, so the track receives a filled
				// segment.
				mCurrentTrack.addSegment(mCurrentTrackSegment);
				mCurrentTrackSegment = null;
				state = TRACK;
			} else if (NODE_TRACK_POINT.equals(localName)){
				mCurrentTrackSegment.addPoint(mCurrentTrackPoint);
				mCurrentTrackPoint = null;
				state = TRACKSEG;
			} else if (NODE_ROUTE.equals(localName)){
				mRouteList.add(mCurrentRoute);
				mCurrentRoute = null;
				state = GPX;
			} else if (NODE_ROUTE_POINT.equals(localName)){
				mCurrentRoute.addPoint(mCurrentRoutePoint);		
				mCurrentRoutePoint = null;
				state = ROUTE;
			} else if (NODE_NAME.equals(localName)){
				// A name goes to the innermost open waypoint, route, track or metadata. In a point
				// or segment state it is dropped.
				String n = mStringAccumulator.toString();
				switch (state) {
					case WAYPOINT:			
						mCurrentWayPoint.setName(n);
						break;
					case ROUTE:
						mCurrentRoute.setName(n);						
						break;
					case TRACK:
						mCurrentTrack.setName(n);					
						break;
					case META:
						meta.setName(n);	
						break;
				}
			} else if (NODE_TIME.equals(localName)){
				// Only points receive a time. A time directly inside metadata, a route or a track
				// is parsed and then dropped. Text the parser cannot read yields -1, which is
				// stored as it is.
				long time = computeTime(mStringAccumulator.toString());
				switch (state) {
					case WAYPOINT:			
						mCurrentWayPoint.setTime(time);
						break;
					case ROUTEPOINT:
						mCurrentRoutePoint.setTime(time);
						break;
					case TRACKPOINT:
						mCurrentTrackPoint.setTime(time);
						break;
				}
			} else if (NODE_ELEVATION.equals(localName)){
				double el;
				try {
					// For example, "1523.4" gives 1523.4, while empty text throws and the method
					// returns early.
					el = Double.parseDouble(mStringAccumulator.toString());
				} catch (NumberFormatException e) {
					// Text that is not a number leaves the elevation unset.
					return;
				}
				switch (state) {
					case WAYPOINT:			
						mCurrentWayPoint.setElevation(el);
						break;
					case ROUTEPOINT:
						mCurrentRoutePoint.setElevation(el);
						break;
					case TRACKPOINT:
						mCurrentTrackPoint.setElevation(el);
						break;
				}
			} else if (NODE_DESCRIPTION.equals(localName)){
				// A desc follows the same routing as a name.
				String desc = mStringAccumulator.toString();
				switch (state) {
					case WAYPOINT:			
						mCurrentWayPoint.setDescription(desc);
						break;
					case ROUTE:
						mCurrentRoute.setDescription(desc);
						break;
					case TRACK:
						mCurrentTrack.setDescription(desc);
						break;
					case META:
						meta.setDescription(desc);
						break;
				}

			} else if (NODE_META.equals(localName)){
					// Only the metadata end tag resets the state. Names and descriptions read
					// before then went to meta.
					state = GPX;
			}

	    }

		/**
		 * Every external DTD or entity reference resolves to empty text, so no file or network
		 * access happens for it.
		 */
		@Override
	    public InputSource resolveEntity(final String publicId, final String systemId)
	                    throws IOException, SAXException
	    {
	        // External entities and DTDs are never loaded.
	        return new InputSource(new StringReader(""));
	    }

		@Override
	    public void error(final SAXParseException e) throws SAXException
	    {
	        // A recoverable error only marks the result as failed, and parsing goes on.
	        mSuccess = false;
	    }

		@Override
	    public void fatalError(final SAXParseException e) throws SAXException
	    {
	        // The handler marks the result as failed and does not throw itself.
	        mSuccess = false;
	    }

	    /**
	     * Matches a date and time with optional fractional seconds and an optional Z, and nothing
	     * more. A numeric offset such as +01:00 makes matches() fail.
	     */
	    private static final Pattern ISO8601_TIME =
	        Pattern.compile("(\\d{4})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)(?:(\\.\\d+))?(Z)?");

	    /**
	     * Compute time value from string in ISO 8601 format to
	     * milliseconds since 1970.
	     * @param timeString a time string in ISO 8601 format.
	     * @return milliseconds since 1970.
	     */
	    private long computeTime(final String timeString)
	    {
	        Matcher m = ISO8601_TIME.matcher(timeString);
	        // matches() requires the whole string to fit, so surrounding whitespace also leads to
	        // -1.
	        boolean matches = m.matches();
	        try
	        {
	            if (matches)
	            {
	                int year = Integer.parseInt(m.group(1));
	                int month = Integer.parseInt(m.group(2));
	                int date = Integer.parseInt(m.group(3));
	                int hourOfDay = Integer.parseInt(m.group(4));
	                int minute = Integer.parseInt(m.group(5));
	                int second = Integer.parseInt(m.group(6));
	                int milliseconds = 0;
	                String subSecondGroup = m.group(7);
	                if (subSecondGroup != null)
	                {
	                    // Group 7 includes the dot, so ".25" parses to 0.25 and gives 250 ms.
	                    // Digits beyond milliseconds are cut off by the int cast.
	                    milliseconds = (int) (1000 * Double.parseDouble(subSecondGroup));
	                }
	                boolean utcTime = m.group(8) != null;
	                
	                Calendar c;
	                if(utcTime){
	                	c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	                } else {
	                	// Without a Z, the time is read in the device's default time zone.
	                	c = Calendar.getInstance();
	                }
	                // Calendar months are zero-based
	                c.set(year, month - 1, date, hourOfDay, minute, second);
	                // Calendar.getInstance starts from the current instant, so its milliseconds
	                // are cleared before the parsed fraction is added.
	                c.set(Calendar.MILLISECOND, 0);

	                
	                return c.getTimeInMillis() + milliseconds;
	            }
	        }
	        catch (NumberFormatException e)
	        {
	            // Let it return -1;
	        }
	        // Returned for any string that does not match the pattern.
	        return -1;
	    }


	    /**
	     * Load a node with location data from a location element.
	     * @param locationNode the target node
	     * @param attributes   Attributes that may contain location info
	     */
		private void handleLocation(LocationPoint locationNode, Attributes attributes)
		{
	        try
	        {
	            // Both values are parsed before setLocation is called, so if either one is bad,
	            // neither is stored.
	            double longitude = Double.parseDouble(attributes.getValue(ATTR_LONGITUDE));
	            double latitude = Double.parseDouble(attributes.getValue(ATTR_LATITUDE));
	            locationNode.setLocation(latitude, longitude);
	        }
	        catch (NumberFormatException | NullPointerException e)
	        {
	            // Invalid or missing coordinates are ignored, the node keeps no location.
	        }
	    }

	    // Returns the results of the handler.	    
	    GPXMetadata getMetadata(){
	    	// These getters return the handler's own lists and object, not copies.
	    	return meta;
	    }
	    List<WayPoint> getWayPoints()
	    {
	        return mWayPoints;
	    }
	    List<Track> getTracks(){
	    	return mTrackList;
	    }
	    List<Route> getRoutes(){
	    	return mRouteList;
	    }
	    
	    boolean getSuccess()
	    {
	        return mSuccess;
	    }
    

	}
}
