/*
 * Covers GeoDataManager's GPX handling and id scheme: the size limit across active GPX files, the
 * renaming of imported files with numbered names, the import service's storage search, and how
 * local waypoint rows in the markers table map to ids. Local waypoints get ids of "L" plus their
 * number, GPX waypoints "G" plus file name plus index, and tracks and routes file name plus index.
 * Every test starts from freshApp, with download set to the Download folder two levels above the
 * GPX directory.
 */
package at.fennerel.dataacessobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import at.fennerel.TestSupport;
import at.fennerel.android.services.GPXImportService;
import at.fennerel.datatransferobjects.WayPoint;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of GPX import and the ids of waypoints, tracks and routes.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoDataManagerTest {
	private Application app;
	private CartoFileManager files;
	private GeoDataManager geo;
	private File download;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		app = RuntimeEnvironment.getApplication();
		files = CartoFileManager.getInstance(app);
		geo = GeoDataManager.getInstance(app);
		download = new File(files.GPX_DIR.getParentFile().getParentFile(), "Download");
	}

	/**
	 * Adds an XML comment of the given length before the closing tag, so the file stays valid GPX
	 * while growing by bytes + 7 characters.
	 */
	private static String padded(int bytes) {
		char[] pad = new char[bytes];
		Arrays.fill(pad, 'x');
		return TestSupport.GPX.replace("</gpx>", "<!--" + new String(pad) + "--></gpx>");
	}

	@Test
	public void importLimitCountsAllActiveFiles() throws Exception {
		// Three files of about 1.5 MB each against the default limit of 4194304 bytes: two fit at
		// about 3 MB, while a third would bring about 4.5 MB.
		for (String name : new String[] { "a.gpx", "b.gpx", "c.gpx" }) {
			TestSupport.write(new File(files.GPX_DIR, name), padded(1500000));
		}
		try {
			geo.update();
			fail();
		} catch (GPXImportLimitExceededException e) {
			// The exception's message names the file that was left inactive.
			assertFalse(geo.getGPXState(e.getMessage()));
		}
		int active = 0;
		for (String name : geo.getAvailableGPXFiles()) {
			active += geo.getGPXState(name) ? 1 : 0;
		}
		assertEquals(2, active);
	}

	@Test
	public void numberedFilesAreRenamedAndFoundAgain() throws Exception {
		// On import, the underscore between the leading numbers becomes a dot:
		// 3_12_rundtour_xy.gpx is stored as 3.12_rundtour_xy.gpx and made active.
		File f = TestSupport.write(new File(download, "3_12_rundtour_xy.gpx"), TestSupport.GPX);
		geo.importGPX(Uri.fromFile(f));
		assertEquals(Arrays.asList("3.12_rundtour_xy.gpx"), Arrays.asList(files.listGPXDir()));
		assertTrue(geo.getGPXState("3.12_rundtour_xy.gpx"));

		// Importing the same file again after deactivating it turns the existing copy back on
		// rather than adding a second one.
		geo.setGPXActive("3.12_rundtour_xy.gpx", false);
		geo.importGPX(Uri.fromFile(f));
		assertTrue(geo.getGPXState("3.12_rundtour_xy.gpx"));
		assertEquals(1, files.listGPXDir().length);
	}

	@Test
	public void idsResolveToWaypointsTracksAndRoutes() throws Exception {
		TestSupport.write(new File(files.GPX_DIR, "tour.gpx"), TestSupport.GPX);
		WayPoint local = new WayPoint();
		local.setName("Mine");
		local.setLocationE6(47000000, 11000000);
		geo.addLocalWaypoint(local);
		geo.update();

		// The local waypoint's id comes before the GPX waypoint's id.
		Iterator<String> ids = geo.getActiveWaypointIds().iterator();
		assertEquals("L1", ids.next());
		assertEquals("Gtour.gpx0", ids.next());
		assertFalse(ids.hasNext());
		assertTrue(geo.isWaypointLocal("L1"));
		assertEquals("Mine", geo.getWayPoint("L1").getName());
		assertEquals(47000000, geo.getWayPoint("L1").getLatE6());
		WayPoint gpx = geo.getWayPoint("Gtour.gpx0");
		assertFalse(gpx.isLocal());
		assertEquals("Hut", gpx.getName());
		assertEquals("Gtour.gpx0", gpx.getId());

		assertEquals("tour.gpx0", geo.getActiveTrackIds().iterator().next());
		assertEquals("Weg", geo.getTrack("tour.gpx0").getName());
		assertEquals("tour.gpx0", geo.getActiveRouteIds().iterator().next());
		assertEquals("Route", geo.getRoute("tour.gpx0").getName());

		// Once the file is deactivated and update runs, its tracks vanish and its waypoint id no
		// longer resolves.
		geo.setGPXActive("tour.gpx", false);
		geo.update();
		assertFalse(geo.getActiveTrackIds().iterator().hasNext());
		// a waypoint of a file no longer loaded, or an id of neither kind, is no waypoint
		assertNull(geo.getWayPoint("Gtour.gpx0"));
		assertNull(geo.getWayPoint("X1"));
	}

	@Test
	public void storageSearchImportsGpxFilesInAnyCase() throws Exception {
		// The search matches the extension in any letter case and looks into subfolders; a .gpx
		// file that fails to parse is reported as failed, other extensions are skipped, and
		// old.gpx, already in GPX_DIR, appears in neither list.
		TestSupport.write(new File(download, "a/TRACK.GPX"), TestSupport.GPX);
		TestSupport.write(new File(download, "b/bad.gpx"), "no xml");
		TestSupport.write(new File(download, "b/notes.txt"), "text");
		TestSupport.write(new File(files.GPX_DIR, "old.gpx"), TestSupport.FLAT_GPX);
		final Bundle[] result = new Bundle[1];
		final int[] code = new int[1];
		// With a null handler the result is delivered on the sending thread; the arrays carry it
		// out of the anonymous class.
		ResultReceiver receiver = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle data) {
				code[0] = resultCode;
				result[0] = data;
			}
		};
		// the service's search over the given folders, as it runs for each storage volume
		GPXImportService service = Robolectric.buildService(GPXImportService.class).create().get();
		// FilesystemSearch is a private inner class reached by reflection; its constructor takes
		// the outer service, the folders to search and the receiver, and execute gets the
		// extension.
		Class<?> search = Class.forName(GPXImportService.class.getName() + "$FilesystemSearch");
		Constructor<?> make = search.getDeclaredConstructor(GPXImportService.class, Iterable.class, ResultReceiver.class);
		make.setAccessible(true);
		((AsyncTask<String, ?, ?>) make.newInstance(service, Arrays.asList(download.getPath(),
				files.GPX_DIR.getPath()), receiver)).execute(".gpx");
		TestSupport.waitFor(() -> result[0] != null);

		assertEquals(3, code[0]);
		assertEquals(Arrays.asList(new File(download, "a/TRACK.GPX").getAbsolutePath()),
				Arrays.asList(result[0].getStringArray("fs_success_list")));
		assertEquals(Arrays.asList(new File(download, "b/bad.gpx").getAbsolutePath()),
				Arrays.asList(result[0].getStringArray("fs_failed_list")));
		// The successful file is copied into GPX_DIR under its original upper-case name.
		assertTrue(new File(files.GPX_DIR, "TRACK.GPX").exists());
	}

	@Test
	public void localWaypointRows() throws Exception {
		// The next free number starts at 1, becomes 2 after one insert and returns to 1 after
		// deleting that waypoint, so it follows the stored rows rather than a counter.
		assertEquals(1, geo.getNextFreeWaypointNumber());
		WayPoint wp = new WayPoint();
		wp.setName("Mine");
		wp.setDescription("Note");
		wp.setLocationE6(47000000, 11000000);
		wp.setElevation(812.5);
		wp.setDate(new java.util.Date(1373018400000L));
		// The image file is created in the image store and must be deleted together with the
		// waypoint.
		File image = TestSupport.write(files.createImage("i.jpg"), "x");
		wp.setImage(image.getPath());
		geo.addLocalWaypoint(wp);
		assertEquals(2, geo.getNextFreeWaypointNumber());

		android.database.Cursor c = app.getContentResolver().query(CartoContentProvider.Markers.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		assertEquals("Mine", c.getString(c.getColumnIndex("name")));
		assertEquals("Note", c.getString(c.getColumnIndex("note")));
		assertEquals(812.5, c.getDouble(c.getColumnIndex("altitude")), 0);
		assertEquals(1373018400000L, c.getLong(c.getColumnIndex("time")));
		assertEquals(1, c.getInt(c.getColumnIndex("active")));
		assertEquals(image.getPath(), c.getString(c.getColumnIndex("image")));
		c.close();

		WayPoint back = geo.getWayPoint("L1");
		assertEquals(1373018400000L, back.getDate().getTime());
		assertEquals(812.5, back.getElevation(), 0);
		assertTrue(back.isLocal());
		// Deactivation shows at once in getWayPoint, and after update the active id list no longer
		// includes L1.
		geo.setLocalWaypointActive("L1", false);
		assertFalse(geo.getWayPoint("L1").isActive());
		geo.update();
		assertFalse(geo.getActiveLocalWaypointIds().iterator().hasNext());

		geo.deleteLocalWaypoint("L1");
		assertFalse(image.exists());
		assertFalse(geo.getAvailableLocalWaypointIds().iterator().hasNext());
		assertEquals(1, geo.getNextFreeWaypointNumber());
	}
}
