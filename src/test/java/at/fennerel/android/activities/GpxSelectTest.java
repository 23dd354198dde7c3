/*
 * Drives GpxSelect and Map through Robolectric against real files in the GPX folder: the list and
 * its info dialogs, switching files on and off, picking a start point, deleting, the storage
 * search service, imports by VIEW intent and drawing active files on the map. Robolectric only
 * records the activities and services the code starts, so the tests take those recorded intents
 * and launch them themselves.
 */
package at.fennerel.android.activities;

import static at.fennerel.TestSupport.clickBarItem;
import static at.fennerel.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.TestSupport;
import at.fennerel.android.adapters.GpxFileRow;
import at.fennerel.android.services.GPXImportService;
import at.fennerel.dataacessobjects.CartoFileManager;
import at.fennerel.dataacessobjects.GeoDataManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The GPX list, GPX import from other apps and GPX on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class GpxSelectTest {
	/**
	 * Taken after freshApp so that they hold this test's context and folders, not those of an
	 * earlier test.
	 */
	private CartoFileManager files;
	private GeoDataManager geo;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		files = CartoFileManager.getInstance(RuntimeEnvironment.getApplication());
		geo = GeoDataManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds each row through the adapter's getView with no view to reuse, so clicks reach the
	 * row's own listeners; with no matching label it returns null and the caller fails.
	 */
	private static View row(GpxSelect select, String label) {
		ListView list = (ListView) select.findViewById(R.id.gpxfiles);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.label)).getText().toString().equals(label)) {
				return row;
			}
		}
		return null;
	}

	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void listsSwitchesInfoOpensAndDeletesFiles() throws Exception {
		TestSupport.write(new File(files.GPX_DIR, "Gipfel_Tour-20130705.gpx"), TestSupport.GPX);
		TestSupport.write(new File(files.GPX_DIR, "flach.gpx"), TestSupport.FLAT_GPX);
		Map map = launch(Map.class, null);
		clickBarItem(map, "GPX");
		// Map only records the activity it asks for, so the list is launched from that recorded
		// intent.
		GpxSelect select = launch(GpxSelect.class, shadowOf(map).getNextStartedActivityForResult().intent);
		assertEquals(2, ((ListView) select.findViewById(R.id.gpxfiles)).getAdapter().getCount());

		// The row label comes from the file name: here the date suffix is dropped and the
		// underscore becomes a space.
		row(select, "Gipfel Tour.gpx").findViewById(R.id.infoButton).performClick();
		assertEquals("Tour", dialogText(R.id.gpx_name_value));
		assertEquals("Rundweg", dialogText(R.id.gpx_description_value));
		ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
		// FLAT_GPX has no metadata, yet the dialog is expected to show its track's name and
		// description.
		row(select, "flach.gpx").findViewById(R.id.infoButton).performClick();
		assertEquals("Flach", dialogText(R.id.gpx_name_value));
		assertEquals("Eben", dialogText(R.id.gpx_description_value));

		// Switching one file off leaves the select-all box checked; setting that box then switches
		// every file off or on.
		row(select, "flach.gpx").findViewById(R.id.activateCheckbox).performClick();
		assertFalse(geo.getGPXState("flach.gpx"));
		CheckBox all = (CheckBox) select.findViewById(R.id.activateAllCheckbox);
		assertTrue(all.isChecked());
		all.setChecked(false);
		assertFalse(geo.getGPXState("Gipfel_Tour-20130705.gpx"));
		all.setChecked(true);
		assertTrue(geo.getGPXState("flach.gpx"));
		assertTrue(geo.getGPXState("Gipfel_Tour-20130705.gpx"));

		select.findViewById(R.id.gpxdownload).performClick();
		assertEquals("http://www.fennerel.example/gpx", shadowOf(select).getNextStartedActivity().getDataString());

		row(select, "flach.gpx").findViewById(R.id.label).performClick();
		// Tapping a label finishes with result code 89 and the first track point in microdegrees:
		// 46.5 and 13.5 become 46500000 and 13500000.
		assertEquals(89, shadowOf(select).getResultCode());
		assertEquals(46500000, shadowOf(select).getResultIntent().getIntExtra("lat", 0));
		assertEquals(13500000, shadowOf(select).getResultIntent().getIntExtra("lon", 0));

		// Deleting needs the yes in the confirmation dialog; the list then shrinks from two rows
		// to one.
		row(select, "flach.gpx").findViewById(R.id.deleteButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_quit).performClick();
		assertFalse(new File(files.GPX_DIR, "flach.gpx").exists());
		assertEquals(1, ((ListView) select.findViewById(R.id.gpxfiles)).getAdapter().getCount());

		select.findViewById(R.id.deleteAllButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_quit).performClick();
		assertEquals(0, ((ListView) select.findViewById(R.id.gpxfiles)).getAdapter().getCount());
		assertEquals(0, files.listGPXDir().length);
	}

	@Test
	public void startPointFallsBackToTheRouteAndAFileWithoutPointsStaysOpen() throws Exception {
		// leer.gpx has a track without segments, so its start comes from the route point (46, 12);
		// ohne.gpx has a route without points and no start at all.
		TestSupport.write(new File(files.GPX_DIR, "leer.gpx"),
				"<gpx><trk><name>T</name></trk><rte><rtept lat=\"46\" lon=\"12\"/></rte></gpx>");
		TestSupport.write(new File(files.GPX_DIR, "ohne.gpx"), "<gpx><rte><name>R</name></rte></gpx>");
		// No Map runs before the list here; geo.update() is called directly after the files are
		// written.
		geo.update();
		GpxSelect select = launch(GpxSelect.class, null);
		row(select, "ohne.gpx").findViewById(R.id.label).performClick();
		assertFalse(select.isFinishing());
		row(select, "leer.gpx").findViewById(R.id.label).performClick();
		assertEquals(89, shadowOf(select).getResultCode());
		assertEquals(46000000, shadowOf(select).getResultIntent().getIntExtra("lat", 0));
	}

	@Test
	public void storageSearchRunsTheImportServiceAndRefreshes() throws Exception {
		GpxSelect select = launch(GpxSelect.class, null);
		select.findViewById(R.id.gpxsearch).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_quit).performClick();
		// The search button stays disabled while the import runs; the started service is asked for
		// the extension gpx.
		assertFalse(select.findViewById(R.id.gpxsearch).isEnabled());
		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("gpx", search.getStringExtra("fs_ext"));
		// The test creates the service from the recorded intent itself and runs its command with
		// start id 1.
		Robolectric.buildService(GPXImportService.class, search).create().startCommand(0, 1);
		// waitFor idles the main looper until the button is enabled again, after which the loading
		// indicator must be hidden.
		TestSupport.waitFor(() -> select.findViewById(R.id.gpxsearch).isEnabled());
		assertEquals(View.INVISIBLE, select.findViewById(R.id.gpxLoading).getVisibility());
	}

	/**
	 * Opens Map the way another app hands over a GPX file: a VIEW intent with a file URI and the
	 * GPX type.
	 */
	private Map importByIntent(File f) {
		return launch(Map.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/gpx+xml"));
	}

	private static String errorMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void viewIntentImportsTheFileOrShowsWhyNot() throws Exception {
		// The source folder lies two levels above GPX_DIR, so each file starts outside the GPX
		// folder and has to be copied in.
		File dir = new File(files.GPX_DIR.getParentFile().getParentFile(), "Download");
		File good = TestSupport.write(new File(dir, "Import_Tour.gpx"), TestSupport.GPX);
		Map map = importByIntent(good);
		assertTrue(new File(files.GPX_DIR, "Import_Tour.gpx").exists());
		assertTrue(geo.getGPXState("Import_Tour.gpx"));
		assertEquals(3, MapTest.paths(map));

		// Text that is not XML is rejected with its URI in the message and is not copied.
		File bad = TestSupport.write(new File(dir, "bad.gpx"), "no xml");
		map = importByIntent(bad);
		assertEquals(map.getString(R.string.invalid_gpx, Uri.fromFile(bad).toString()), errorMessage());
		assertFalse(new File(files.GPX_DIR, "bad.gpx").exists());

		File missing = new File(dir, "missing.gpx");
		map = importByIntent(missing);
		assertEquals(map.getString(R.string.gpx_not_found, Uri.fromFile(missing).toString()), errorMessage());

		// Five blocks of 1 << 20 characters inside an XML comment make a well-formed file of over
		// 5 MiB, so only its size can get it rejected.
		File large = new File(dir, "large.gpx");
		FileWriter w = new FileWriter(large);
		w.write("<?xml version=\"1.0\"?><gpx version=\"1.1\"><!--");
		char[] pad = new char[1 << 20];
		java.util.Arrays.fill(pad, 'x');
		for (int i = 0; i < 5; i++) {
			w.write(pad);
		}
		w.write("--></gpx>");
		w.close();
		map = importByIntent(large);
		assertEquals(map.getString(R.string.gpx_too_large, Uri.fromFile(large).toString()), errorMessage());
		assertFalse(geo.getGPXState("large.gpx"));
	}

	@Test
	public void activeFilesAreDrawnAndMarkersOpenTheirWaypoint() throws Exception {
		TestSupport.write(new File(files.GPX_DIR, "tour.gpx"), TestSupport.GPX);
		TestSupport.write(new File(files.GPX_DIR, "flach.gpx"), TestSupport.FLAT_GPX);
		// Passes the Hut waypoint's coordinates and zoom 13 to MapTest.storePosition before Map
		// starts.
		MapTest.storePosition(47.5, 11.25, 13);
		Map map = launch(Map.class, null);
		List<Integer> colours = new ArrayList<Integer>();
		MapView mapView = MapTest.mapView(map);
		// Four path overlays are expected: the sample's falling segment (1500 to 900 m) and rising
		// segment (1000 to 1500 m), FLAT_GPX's flat segment and the sample's route.
		for (Overlay o : mapView.getOverlayManager()) {
			if (o instanceof PathOverlay) {
				colours.add(((PathOverlay) o).getPaint().getColor());
			}
		}
		// the descending segment first, then climbing and flat segments, then routes
		assertEquals(4, colours.size());
		assertEquals(Color.BLUE, (int) colours.get(0));
		assertTrue(colours.contains(Color.RED));
		assertTrue(colours.contains(Color.parseColor("#00AA00")));

		assertEquals("Hut", MapTest.item(map, "Hut").getTitle());
		// The map is centred on the Hut marker and drawn until its animations end, so a tap at the
		// view's centre lands on the marker.
		mapView.getController().setCenter(new GeoPoint(47.5, 11.25));
		TestSupport.drawFrames(map);
		float x = mapView.getWidth() / 2f;
		float y = mapView.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point form a tap, which should start
		// WaypointDisplay for a result.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Intent display = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(WaypointDisplay.class.getName(), display.getComponent().getClassName());
		WaypointDisplay shown = launch(WaypointDisplay.class, display);
		assertEquals("Hut", ((TextView) shown.findViewById(R.id.value_name)).getText().toString());
	}

	@Test
	public void fileRowLabelsAreReadable() {
		// The double underscore and the numeric suffix go; a dash that is not followed only by
		// digits stays, and a name made only of digits keeps them.
		assertEquals("mytrail.gpx", new GpxFileRow("my__trail-12345.gpx").getLabel());
		assertEquals("Gipfel Tour.gpx", new GpxFileRow("Gipfel_Tour-20130705.gpx").getLabel());
		assertEquals("a-b c.gpx", new GpxFileRow("a-b_c.gpx").getLabel());
		assertEquals("a-b_c.gpx", new GpxFileRow("a-b_c.gpx").getFilename());
		assertEquals("12345.gpx", new GpxFileRow("12345.gpx").getLabel());
	}
}
