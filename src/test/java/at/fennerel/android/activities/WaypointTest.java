/*
 * Drives adding, listing, displaying and sharing of local waypoints through the real activities:
 * the map opens WaypointAdd, that opens WaypointSelect, and the list opens a detail screen.
 * Results are handed back by hand with receiveResult. Each test starts from a fresh app with a
 * stored map position of 47.5, 11.25 at zoom 13, so the cursor position the add screen offers is
 * known. Rows are checked directly in the markers table through the content resolver, while
 * GeoDataManager seeds waypoints and reports their state.
 */
package at.fennerel.android.activities;

import static at.fennerel.TestSupport.clickBarItem;
import static at.fennerel.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.TestSupport;
import at.fennerel.dataacessobjects.CartoContentProvider;
import at.fennerel.dataacessobjects.CartoFileManager;
import at.fennerel.dataacessobjects.GeoDataManager;
import at.fennerel.dataacessobjects.ImageManagerTest;
import at.fennerel.datatransferobjects.WayPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Own waypoints added, listed and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointTest {
	private ContentResolver db;
	private CartoFileManager files;
	private GeoDataManager geo;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		db = RuntimeEnvironment.getApplication().getContentResolver();
		files = CartoFileManager.getInstance(RuntimeEnvironment.getApplication());
		geo = GeoDataManager.getInstance(RuntimeEnvironment.getApplication());
		// The cursor latitude later expected in the add screen (47.500°) follows from this stored
		// position.
		MapTest.storePosition(47.5, 11.25, 13);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the map's "punkte" bar item and launches the add screen with the intent the map
	 * started for a result.
	 */
	private WaypointAdd openAdd(Map map) {
		clickBarItem(map, "punkte");
		Intent add = shadowOf(map).getNextStartedActivityForResult().intent;
		return launch(WaypointAdd.class, add);
	}

	/**
	 * Fetches one marker by its numeric id appended to the table URI and fails if there is none;
	 * the caller closes the cursor.
	 */
	private Cursor row(int id) {
		Cursor c = db.query(Uri.parse(CartoContentProvider.Markers.CONTENT_URI + "/" + id), null, null, null, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	@Test
	public void addsAtTheCursorAndAtTheGpsFix() {
		Map map = launch(Map.class, null);
		WaypointAdd add = openAdd(map);
		// On an empty table the first suggested name is number 1, padded to three digits.
		assertEquals("wp_001", text(add, R.id.value_name));
		assertTrue(((CheckBox) add.findViewById(R.id.boxCursor)).isChecked());
		assertEquals("47.500\u00B0", text(add, R.id.value_latCur));
		((TextView) add.findViewById(R.id.value_desc)).setText("Rast");
		add.findViewById(R.id.save_button).performClick();
		assertTrue(add.isFinishing());
		Cursor c = row(1);
		assertEquals("wp_001", c.getString(c.getColumnIndex("name")));
		assertEquals("Rast", c.getString(c.getColumnIndex("note")));
		// latE6 is degrees times a million: 47.5 gives 47500000, allowed to differ by 1000
		// (0.001°) because the value comes from the map's cursor.
		assertEquals(47500000, c.getInt(c.getColumnIndex("latE6")), 1000);
		assertEquals(1, c.getInt(c.getColumnIndex("active")));
		// The saved time must lie within one minute of now.
		assertTrue(Math.abs(c.getLong(c.getColumnIndex("time")) - System.currentTimeMillis()) < 60000);
		c.close();

		// After a GPS fix at 47.31, 11.41 the add screen preselects the GPS box instead of the
		// cursor and shows the fix's values.
		MapTest.fix(map, LocationManager.GPS_PROVIDER, 47.31, 11.41, 10);
		add = openAdd(map);
		assertEquals("wp_002", text(add, R.id.value_name));
		assertTrue(((CheckBox) add.findViewById(R.id.boxGPS)).isChecked());
		assertEquals("47.310\u00B0", text(add, R.id.value_latGPS));
		assertEquals("1500", text(add, R.id.value_altGPS));
		add.findViewById(R.id.save_button).performClick();
		c = row(2);
		// The GPS position is stored exactly: 47.31 becomes 47310000 and 11.41 becomes 11410000.
		assertEquals(47310000, c.getInt(c.getColumnIndex("latE6")));
		assertEquals(11410000, c.getInt(c.getColumnIndex("lonE6")));
		assertEquals(1500.0, c.getDouble(c.getColumnIndex("altitude")), 0);
		c.close();
	}

	@Test
	public void typedNameAndNoteSurviveRecreation() {
		Map map = launch(Map.class, null);
		clickBarItem(map, "punkte");
		Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
		ActivityController<WaypointAdd> controller = Robolectric.buildActivity(WaypointAdd.class, intent).setup();
		((TextView) controller.get().findViewById(R.id.value_name)).setText("Gipfel");
		((TextView) controller.get().findViewById(R.id.value_desc)).setText("Aussicht");
		// Recreation destroys and rebuilds the activity, so the typed texts come back only through
		// its saved state.
		controller.recreate();
		assertEquals("Gipfel", text(controller.get(), R.id.value_name));
		assertEquals("Aussicht", text(controller.get(), R.id.value_desc));
	}

	/**
	 * The host's media provider: Android hands a camera intent of an app that targets SDK 29 or
	 * lower the media store's Uri of the photo file; here that Uri is the file's own.
	 */
	public static class MediaStub extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savesWithAPhotoThatIsCheckedAndScaled() throws Exception {
		// Registering the stub under the media store's authority routes the app's calls to that
		// provider here.
		Robolectric.buildContentProvider(MediaStub.class).create(MediaStore.AUTHORITY);
		WaypointAdd add = openAdd(launch(Map.class, null));
		((TextView) add.findViewById(R.id.value_name)).setText("Gipfel");
		add.findViewById(R.id.save_foto_button).performClick();
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo's target path is read from EXTRA_OUTPUT, and its file name ends with the
		// waypoint's name.
		String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		assertTrue(path.endsWith("-Gipfel.jpg"));
		// Writes a 2048×1536 JPEG at that path, as the camera would.
		TestSupport.jpeg(new File(path), 2048, 1536, null);
		// A RESULT_OK with no data finishes the add screen and saves the waypoint with the photo's
		// path.
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(add.isFinishing());
		Cursor c = row(1);
		assertEquals(path, c.getString(c.getColumnIndex("image")));
		c.close();
		// Scaling runs in the background, so the test waits until the file is 1024 pixels wide,
		// half of the original 2048.
		TestSupport.waitFor(() -> ImageManagerTest.size(path)[0] == 1024);
	}

	/**
	 * Builds a fresh row view for the position from the adapter, so every call reflects the
	 * current data and clicks on it act on that row.
	 */
	private View listRow(WaypointSelect select, int position) {
		ListView list = (ListView) select.findViewById(R.id.recordedPoints);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Reads the list of lastSelect, which must be set before this is called.
	 */
	private int rows() {
		return ((ListView) lastSelect.findViewById(R.id.recordedPoints)).getAdapter().getCount();
	}

	private WaypointSelect lastSelect;

	/**
	 * Stores a waypoint at the given latitude, a fixed longitude of 11.0° and an optional image
	 * path.
	 */
	private void addLocal(String name, int latE6, String image) {
		WayPoint wp = new WayPoint();
		wp.setName(name);
		wp.setLocationE6(latE6, 11000000);
		wp.setImage(image);
		geo.addLocalWaypoint(wp);
	}

	@Test
	public void listSwitchesDeletesAndShowsWaypoints() throws Exception {
		File photo = TestSupport.write(files.createImage("a.jpg"), "jpeg");
		addLocal("A", 47000000, photo.getPath());
		addLocal("B", 48000000, null);
		Map map = launch(Map.class, null);
		WaypointAdd add = openAdd(map);
		clickBarItem(add, "WP-Verwaltung");
		Intent selectIntent = shadowOf(add).getNextStartedActivityForResult().intent;
		WaypointSelect select = lastSelect = launch(WaypointSelect.class, selectIntent);
		// Both seeded waypoints are listed, A first; by the checks below, A has id L1 and B has id
		// L2.
		assertEquals(2, rows());
		assertEquals("A", ((TextView) listRow(select, 0).findViewById(R.id.label)).getText().toString());

		// Clicking A's checkbox deactivates A alone.
		listRow(select, 0).findViewById(R.id.activateCheckbox).performClick();
		assertFalse(geo.getWayPoint("L1").isActive());
		// The all-checkbox reacts to setChecked itself, not only to clicks: unchecking deactivates
		// every waypoint and checking activates them all again.
		CheckBox all = (CheckBox) select.findViewById(R.id.activateAllCheckbox);
		all.setChecked(false);
		assertFalse(geo.getWayPoint("L2").isActive());
		all.setChecked(true);
		assertTrue(geo.getWayPoint("L1").isActive());
		assertTrue(geo.getWayPoint("L2").isActive());

		listRow(select, 0).findViewById(R.id.infoButton).performClick();
		Intent info = shadowOf(select).getNextStartedActivityForResult().intent;
		// The detail screen's intent carries the row's waypoint id under this extra key.
		assertEquals("L1", info.getStringExtra("2131296300.id"));

		// Deleting asks for confirmation; confirming removes the row and also deletes its photo
		// file.
		listRow(select, 0).findViewById(R.id.deleteButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_quit).performClick();
		assertEquals(1, rows());
		assertFalse(photo.exists());

		// Clicking the remaining row's label ends the list with result 89; the result is passed on
		// to the add screen and then to the map, which centres on B's latitude of 48.0°.
		listRow(select, 0).findViewById(R.id.label).performClick();
		assertEquals(89, shadowOf(select).getResultCode());
		shadowOf(add).receiveResult(selectIntent, 89, shadowOf(select).getResultIntent());
		assertEquals(89, shadowOf(add).getResultCode());
		shadowOf(map).receiveResult(new Intent(map, WaypointAdd.class), 89, shadowOf(add).getResultIntent());
		assertEquals(48000000, MapTest.mapView(map).getMapCenter().getLatitudeE6(), 1000);

		// A fresh list screen is launched for the delete-all case; after confirming, both the list
		// and the local store are empty.
		select = lastSelect = launch(WaypointSelect.class, selectIntent);
		select.findViewById(R.id.deleteAllWaypoints).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_quit).performClick();
		assertEquals(0, rows());
		assertFalse(geo.getAvailableLocalWaypointIds().iterator().hasNext());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void displaysAWaypointWithItsRotatedPhotoAndSharesIt() throws Exception {
		// The file is landscape, 400×200, yet the shown bitmap is expected to be 100 wide and 200
		// high, so the display turns the photo upright and scales it down.
		File photo = TestSupport.jpeg(files.createImage("p.jpg"), 400, 200, "6");
		WayPoint wp = new WayPoint();
		wp.setName("Gipfel");
		wp.setDescription("Aussicht");
		wp.setLocationE6(47500000, 11250000);
		wp.setElevation(1500);
		wp.setDate(new Date(1373018400000L));
		wp.setImage(photo.getPath());
		geo.addLocalWaypoint(wp);

		// L1 is the id of the only local waypoint stored above.
		WaypointDisplay display = launch(WaypointDisplay.class, new Intent().putExtra("2131296300.id", "L1"));
		assertEquals("Gipfel", text(display, R.id.value_name));
		assertEquals("Aussicht", text(display, R.id.value_desc));
		// Coordinates are shown without trailing zeros and the altitude in metres, as in "1500 m".
		assertEquals("47.5", text(display, R.id.value_lat));
		assertEquals("11.25", text(display, R.id.value_lon));
		assertEquals("1500 m", text(display, R.id.value_alt));
		assertFalse(text(display, R.id.value_date).isEmpty());
		assertFalse(text(display, R.id.value_time).isEmpty());
		assertEquals("1 von 1", text(display, R.id.value_number));
		Bitmap shown = ((BitmapDrawable) ((ImageView) display.findViewById(R.id.cameraImage)).getDrawable()).getBitmap();
		assertEquals(100, shown.getWidth());
		assertEquals(200, shown.getHeight());

		// Sharing opens a chooser that wraps a SEND_MULTIPLE intent with two streams: a KMZ named
		// after the waypoint, and the photo itself.
		clickBarItem(display, "teilen");
		Intent chooser = shadowOf(display).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		File kmz = new File(streams.get(0).getPath());
		assertEquals("Gipfel.kmz", kmz.getName());
		assertEquals(photo.getPath(), streams.get(1).getPath());
		// The KML stays beside the KMZ, and the archive holds both the KML and the photo under its
		// file name.
		assertTrue(new File(kmz.getParentFile(), "Gipfel.kml").exists());
		ZipFile zip = new ZipFile(kmz);
		assertTrue(zip.getEntry("Gipfel.kml") != null);
		assertTrue(zip.getEntry("p.jpg") != null);
		zip.close();

		// The Home control is found by its visible text; clicking it opens the map at the
		// waypoint's latitude and finishes the display.
		ArrayList<View> home = new ArrayList<View>();
		display.getWindow().getDecorView().findViewsWithText(home, "Home", View.FIND_VIEWS_WITH_TEXT);
		home.get(0).performClick();
		Intent onMap = shadowOf(display).getNextStartedActivity();
		assertEquals(Map.class.getName(), onMap.getComponent().getClassName());
		assertEquals(47500000, onMap.getIntExtra("lat", 0));
		assertTrue(display.isFinishing());
	}
}
