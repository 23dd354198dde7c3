/*
 * Loads the GPX text from TestSupport through GPXData and checks the metadata, the single
 * waypoint, the track with its two segments and the route.
 */
package at.fennerel.datatransferobjects;

import static org.junit.Assert.assertEquals;

import at.fennerel.TestSupport;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPXDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsWaypointsTracksRoutesAndMetadata() throws Exception {
		File f = TestSupport.write(new File(tmp.getRoot(), "tour.gpx"), TestSupport.GPX);
		GPXData data = new GPXData(f.getPath());

		assertEquals("Tour", data.getMetadata().getName());
		assertEquals("Rundweg", data.getMetadata().getDescription());

		assertEquals(1, data.getWaypointCount());
		WayPoint wp = data.getWaypoint(0);
		assertEquals("Hut", wp.getName());
		assertEquals("Rast", wp.getDescription());
		// Coordinates come back as integers in millionths of a degree, so 47500000 stands for
		// 47.5.
		assertEquals(47500000, wp.getLatE6());
		assertEquals(11250000, wp.getLonE6());
		assertEquals(1200.0, wp.getElevation(), 0);
		// Compared as epoch milliseconds; the first point of the track below is expected 250 ms
		// later, so fractions of a second are kept.
		assertEquals(1373018400000L, wp.getDate().getTime());

		assertEquals(1, data.getTrackCount());
		Track tr = data.getTrack(0);
		assertEquals("Weg", tr.getName());
		assertEquals(2, tr.getSegments().size());
		Path up = tr.getSegments().get(0);
		assertEquals(2, up.getPointCount());
		// As in the parser test, -1 marks a point without a usable time.
		assertEquals(1373018400250L, up.getFirstPointTime());
		assertEquals(-1, up.getLastPointTime());
		// Each segment carries a climb direction: the first is expected to go up, the second down.
		assertEquals(Path.CLIMB_UP, up.getType());
		assertEquals(Path.CLIMB_DOWN, tr.getSegments().get(1).getType());

		assertEquals(1, data.getRouteCount());
		Route rt = data.getRoute(0);
		assertEquals("Route", rt.getName());
		assertEquals(48100000, rt.getPoints().get(1).getLatE6());
	}
}
