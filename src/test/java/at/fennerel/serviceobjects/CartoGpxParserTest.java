/*
 * Feeds small GPX texts, each written to its own temporary file, through CartoGpxParser to pin
 * down how it reads times, how it copes with bad coordinate and height values, which element a
 * name or description belongs to, and how broken input ends the parse. The parse helper writes the
 * text, runs parse and checks its boolean result before the lists are read.
 */
package at.fennerel.serviceobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.fennerel.TestSupport;
import at.fennerel.datatransferobjects.WayPoint;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CartoGpxParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * ok is the value parse must return; a failed assertion ends the test before the parser is
	 * handed back.
	 */
	private CartoGpxParser parse(String gpx, boolean ok) throws Exception {
		CartoGpxParser p = new CartoGpxParser(TestSupport.write(tmp.newFile(), gpx).getPath());
		assertEquals(ok, p.parse());
		return p;
	}

	@Test
	public void timesAreReadInUtcOrLocalTime() throws Exception {
		List<WayPoint> wps = parse("<gpx>"
				+ "<wpt lat=\"1\" lon=\"2\"><time>2013-07-05T10:00:00Z</time></wpt>"
				+ "<wpt lat=\"1\" lon=\"2\"><time>2013-07-05T10:00:00.5Z</time></wpt>"
				+ "<wpt lat=\"1\" lon=\"2\"><time>2013-07-05T10:00:00</time></wpt>"
				+ "<wpt lat=\"1\" lon=\"2\"><time>2013-07-05T10:00:00+02:00</time></wpt>"
				+ "<wpt lat=\"x\" lon=\"2\"><name>bad</name></wpt>"
				+ "<wpt lon=\"2\"><ele></ele><name>no lat</name></wpt>"
				+ "<wpt lat=\"1\" lon=\"2\"><ele>hoch</ele><name>no height</name></wpt>"
				+ "</gpx>", true).getWayPoints();
		// A trailing Z is read as UTC and fractional seconds are kept, so .5 adds 500 ms.
		assertEquals(1373018400000L, wps.get(0).getTime());
		assertEquals(1373018400500L, wps.get(1).getTime());
		// A time without a zone is read in the default zone of the machine, so the expected value
		// is built with a Calendar in that zone; clear() zeroes the milliseconds, and month 6 is
		// the seventh month because Calendar months count from 0.
		Calendar local = Calendar.getInstance();
		local.clear();
		local.set(2013, 6, 5, 10, 0, 0);
		assertEquals(local.getTimeInMillis(), wps.get(2).getTime());
		// A numeric offset such as +02:00 is not accepted: the time becomes -1 and the date null,
		// yet the waypoint is still kept.
		assertEquals(-1, wps.get(3).getTime());
		assertNull(wps.get(3).getDate());
		// A lat that is no number leaves the latitude at 0 without failing the parse.
		assertEquals(0, wps.get(4).getLatE6());
		// a missing lat or a height that is no number is skipped, the rest of the file is read
		assertEquals("no lat", wps.get(5).getName());
		assertEquals(0, wps.get(5).getLatE6());
		assertEquals("no height", wps.get(6).getName());
		// 1000000 is lat 1 in millionths of a degree, so the bad height did not stop the
		// coordinates from being read.
		assertEquals(1000000, wps.get(6).getLatE6());
	}

	@Test
	public void namesGoToTheElementTheyStandIn() throws Exception {
		// A name inside metadata, trk or rte belongs to that element: the top-level name must not
		// replace M, the trkpt's name must not replace T, and points inside a track or route are
		// not listed as waypoints.
		CartoGpxParser p = parse("<gpx><metadata><name>M</name></metadata><name>top</name>"
				+ "<trk><name>T</name><trkseg><trkpt lat=\"1\" lon=\"1\"><name>P</name></trkpt></trkseg></trk>"
				+ "<rte><name>R</name><desc>D</desc><rtept lat=\"1\" lon=\"1\"><ele>7</ele></rtept></rte>"
				+ "</gpx>", true);
		assertEquals("M", p.getMetadata().getName());
		assertEquals("T", p.getTracks().get(0).getName());
		assertEquals(1, p.getTracks().get(0).getSegments().get(0).getPointCount());
		assertEquals("R", p.getRoutes().get(0).getName());
		assertEquals("D", p.getRoutes().get(0).getDescription());
		assertEquals(7.0, p.getRoutes().get(0).getPoints().get(0).getElevation(), 0);
		assertTrue(p.getWayPoints().isEmpty());
	}

	@Test
	public void brokenFilesFail() throws Exception {
		try {
			// An unclosed element makes parse throw SAXException rather than return false, so
			// reaching fail() means the error was swallowed.
			parse("<gpx><wpt lat=\"1\" lon=\"2\">", false);
			fail();
		} catch (org.xml.sax.SAXException expected) {
			// the parser stops at the first fatal error
		}
		// With parse never called on a path that is not a GPX file, the track list is null rather
		// than empty.
		assertNull(new CartoGpxParser("x").getTracks());
	}
}
