/*
 * Drives the map package screen under Robolectric against a local MapServer that serves two sample
 * packages. setUp clears app state and starts the server. It binds the download service, opens the
 * main map screen and taps its maps bar item. It then launches the select screen with the intent
 * that tap started, and waits until the available list reports two entries. Tests download,
 * toggle, open, delete, cancel and fail packages, recreate the screen, and run the login flow for
 * the protected package. tearDown stops the server so the next setUp can listen on the same port
 * again.
 */
package at.fennerel.android.activities;

import static at.fennerel.TestSupport.clickBarItem;
import static at.fennerel.TestSupport.launch;
import static at.fennerel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.widget.ListView;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.TestSupport;
import at.fennerel.android.services.CartoDownloadService;
import at.fennerel.dataacessobjects.CartoContentProvider;
import at.fennerel.dataacessobjects.CartoFileManager;

import java.io.File;
import java.util.concurrent.Callable;

import mapserver.MapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Map packages from the map server stand-in, and the login for protected maps.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSelectTest {
	/**
	 * Shared between setUp and the tests; tests that rebuild or recreate the select screen
	 * reassign select, and the helpers read the field when they run, so they follow the current
	 * instance.
	 */
	private MapServer server;
	private Map map;
	private ActivityController<Map> mapController;
	private MapSelect select;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		// The server has to be running before the select screen launches, because the wait at the
		// end of setUp only ends once the list has been fetched from it.
		server = new MapServer(MapServer.SAMPLE_MAPS, MapServer.PORT);
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric does not run real service binding; registering this created service's binder
		// makes bindService calls for this component get connected to it.
		CartoDownloadService service = Robolectric.buildService(CartoDownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CartoDownloadService.class), service.onBind(null));
		mapController = Robolectric.buildActivity(Map.class).setup();
		map = mapController.get();
		clickBarItem(map, "karten");
		// The bar tap starts the select screen for a result, and reusing that intent gives the
		// launched screen whatever extras the map screen put on it.
		Intent next = shadowOf(map).getNextStartedActivityForResult().intent;
		select = launch(MapSelect.class, next);
		// The list arrives asynchronously, so the test polls the header until its count reads two.
		waitFor(text(R.id.availableMapsText, "Verfügbare Karten (2)"));
	}

	@After
	public void tearDown() {
		// Frees the fixed port for the server that the next setUp starts.
		server.stop();
	}

	/**
	 * Builds a condition for waitFor that compares the whole header text, count in parentheses
	 * included; it looks the view up on select at call time.
	 */
	private Callable<Boolean> text(final int id, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) select.findViewById(id)).getText().toString().equals(text);
			}
		};
	}

	/**
	 * Asks the adapter for a fresh row view with no recycled view, so clicks on its children run
	 * the listeners the adapter attached for that position.
	 */
	private android.view.View row(int list, int position) {
		ListView lv = (ListView) select.findViewById(list);
		return lv.getAdapter().getView(position, null, lv);
	}

	private int installedRows() {
		return rows(null);
	}

	/**
	 * Counts map rows in the content provider: a null selection counts every installed map,
	 * "active=1" only the active ones; the cursor is closed before the count is returned.
	 */
	private int rows(String selection) {
		Cursor c = select.getContentResolver().query(CartoContentProvider.Maps.CONTENT_URI, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void downloadsFreeMapShowsItAndOpensItOnTheMap() throws Exception {
		// Position 1 is the free package (position 0 is the protected one that asks for a login);
		// the first image opens its info dialog, the second starts its download.
		row(R.id.availableMaps, 1).findViewById(R.id.imageView1).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Wienerwald", ((TextView) info.findViewById(R.id.name_value)).getText().toString());
		assertEquals("01.05.2012", ((TextView) info.findViewById(R.id.date_value)).getText().toString());
		info.dismiss();

		row(R.id.availableMaps, 1).findViewById(R.id.imageView2).performClick();
		// A finished download moves the package between the lists: installed goes from 0 to 1 and
		// available from 2 to 1.
		waitFor(text(R.id.installedMapsText, "Installierte Karten (1)"));
		waitFor(text(R.id.availableMapsText, "Verfügbare Karten (1)"));
		assertEquals(1, installedRows());
		assertTrue(((TextView) select.findViewById(R.id.DownloadBarText)).getText().toString().matches("0.01 MB / 0.01 MB"));
		// The package lands in a folder named after the map and holds two non-empty archives,
		// wienerwald0.zip and wienerwald1.zip.
		File dir = new File(CartoFileManager.getInstance(null).MAPS_DIR, "Wienerwald");
		assertTrue(new File(dir, "wienerwald0.zip").length() > 0);
		assertTrue(new File(dir, "wienerwald1.zip").length() > 0);

		// deactivate and activate again
		row(R.id.installedMaps, 0).findViewById(R.id.activateCheckbox).performClick();
		// Each checkbox click flips the stored active flag, so the count of active rows goes 1, 0,
		// 1.
		assertEquals(0, rows("active=1"));
		row(R.id.installedMaps, 0).findViewById(R.id.activateCheckbox).performClick();
		assertEquals(1, rows("active=1"));

		// tap the installed map: the map screen is centred on it and zoomed to its extent
		row(R.id.installedMaps, 0).findViewById(R.id.ListViewTextView2).performClick();
		// Tapping the name finishes the select screen with result code 89; Robolectric does not
		// hand results back by itself, so the test forwards the intent to the map screen with
		// receiveResult.
		assertTrue(select.isFinishing());
		assertEquals(89, shadowOf(select).getResultCode());
		Intent result = shadowOf(select).getResultIntent();
		shadowOf(map).receiveResult(new Intent(map, MapSelect.class), 89, result);
		MapView mapView = (MapView) map.findViewById(R.id.MapView);
		// The map must end up centred near 48.1954, 16.3916 (within 1000 micro-degrees) at zoom
		// level 12.
		assertEquals(48195400, mapView.getMapCenter().getLatitudeE6(), 1000);
		assertEquals(16391600, mapView.getMapCenter().getLongitudeE6(), 1000);
		assertEquals(12, mapView.getZoomLevel());

		// back on the map, the package's tiles are served from its archives
		mapController.pause().stop().restart().start().resume();
		// Overlay 0 is the tiles overlay; its tile provider is private, so it is read by
		// reflection through field.
		TilesOverlay tiles = (TilesOverlay) mapView.getOverlayManager().get(0);
		final MapTileProviderBase provider = (MapTileProviderBase) field(tiles, "mTileProvider");
		// Tile 13/4468/2840 lies in the package; the first call returns null because loading is
		// asynchronous, and the test then polls until a drawable arrives.
		final MapTile tile = new MapTile(13, 4468, 2840);
		assertEquals(null, provider.getMapTile(tile));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Drawable d = provider.getMapTile(tile);
				return d != null;
			}
		});
	}

	/**
	 * Always looks the field up on TilesOverlay, whatever the class of o, so o has to be a
	 * TilesOverlay or a subclass of it.
	 */
	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = TilesOverlay.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void deletesInstalledMapWithItsFiles() throws Exception {
		row(R.id.availableMaps, 1).findViewById(R.id.imageView2).performClick();
		waitFor(text(R.id.installedMapsText, "Installierte Karten (1)"));
		File dir = new File(CartoFileManager.getInstance(null).MAPS_DIR, "Wienerwald");
		assertTrue(dir.isDirectory());

		// Delete opens a confirmation dialog; confirming removes the row and the package folder,
		// and the package shows up as available again, so the count returns to 2.
		row(R.id.installedMaps, 0).findViewById(R.id.deleteButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_quit).performClick();
		assertEquals(0, installedRows());
		assertFalse(dir.exists());
		waitFor(text(R.id.availableMapsText, "Verfügbare Karten (2)"));
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		// before any download there is nothing to cancel
		select.findViewById(R.id.button1).performClick();
		// The first click on button1, with no download running, has to do nothing harmful; after
		// the download starts, the second click cancels it.
		row(R.id.availableMaps, 1).findViewById(R.id.imageView2).performClick();
		select.findViewById(R.id.button1).performClick();
		// Cancelling hides the progress layout, and no row may be stored for the half-loaded
		// package.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return select.findViewById(R.id.DownloadProgressLayout).getVisibility() != android.view.View.VISIBLE;
			}
		});
		assertEquals(0, installedRows());
	}

	@Test
	public void aPackageThatIsMissingOrCannotBeStoredIsNoMap() throws Exception {
		// One condition shared by both failure cases: the download has ended once the progress
		// layout is no longer visible.
		Callable<Boolean> stopped = () -> select.findViewById(R.id.DownloadProgressLayout).getVisibility() != android.view.View.VISIBLE;
		// the server answers 404 for the package files
		select.availableMaps.get(1).setFilename("fehlt");
		// Renaming the file makes every package request fail; afterwards nothing is installed and
		// activeDownloadMap is back at -1.
		row(R.id.availableMaps, 1).findViewById(R.id.imageView2).performClick();
		waitFor(stopped);
		assertEquals(0, installedRows());
		assertEquals(-1, select.activeDownloadMap);

		// a file stands where the map's folder goes
		select.availableMaps.get(1).setFilename("wienerwald");
		// With the real filename restored, an empty file is written where the package folder
		// should go, so the folder cannot be created and the download must end without a row.
		File dir = new File(CartoFileManager.getInstance(null).MAPS_DIR, "Wienerwald");
		dir.delete();
		TestSupport.write(dir, "");
		row(R.id.availableMaps, 1).findViewById(R.id.imageView2).performClick();
		waitFor(stopped);
		assertEquals(0, installedRows());
	}

	@Test
	public void leavingBeforeTheListArrivesFetchesItAgain() throws Exception {
		// The server is stopped before the screen is built with a null intent, so its first fetch
		// fails; leaving and coming back with a new server on the same port must fetch the list
		// again.
		server.stop();
		ActivityController<MapSelect> controller = Robolectric.buildActivity(MapSelect.class, null).setup();
		select = controller.get();
		controller.pause().stop();
		server = new MapServer(MapServer.SAMPLE_MAPS, MapServer.PORT);
		server.start();
		controller.restart().start().resume();
		waitFor(text(R.id.availableMapsText, "Verfügbare Karten (2)"));
	}

	@Test
	public void openDialogsSurviveRecreation() throws Exception {
		// Registers an installed map Alt with id 9 and an empty archive, then builds a new screen,
		// which replaces the one from setUp and lists Alt as its only installed map.
		File dir = TestSupport.write(new File(CartoFileManager.getInstance(null).MAPS_DIR, "Alt/alt0.zip"), "").getParentFile();
		ContentValues alt = new ContentValues();
		alt.put("_id", 9);
		alt.put("name", "Alt");
		alt.put("path", dir.getPath());
		select.getContentResolver().insert(CartoContentProvider.Maps.CONTENT_URI, alt);
		ActivityController<MapSelect> controller = Robolectric.buildActivity(MapSelect.class, null).setup();
		select = controller.get();
		waitFor(text(R.id.availableMapsText, "Verfügbare Karten (2)"));

		// Robolectric keeps no managed dialogs across recreate: the test shows the open dialog
		// again, as Android does after onRestoreInstanceState (create, prepare, show)
		row(R.id.availableMaps, 1).findViewById(R.id.imageView1).performClick();
		// Dialog id 1 is the info dialog the first image opened; after recreate the test shows it
		// again and checks that it still describes the Wienerwald package.
		controller.recreate();
		select = controller.get();
		select.showDialog(1);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Wienerwald", ((TextView) info.findViewById(R.id.name_value)).getText().toString());
		info.findViewById(R.id.close).performClick();

		// Dialog id 2 is the delete confirmation; confirming it after recreate must still delete
		// Alt, so the chosen row survives recreation.
		row(R.id.installedMaps, 0).findViewById(R.id.deleteButton).performClick();
		controller.recreate();
		select = controller.get();
		select.showDialog(2);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_quit).performClick();
		assertEquals(0, installedRows());
		assertFalse(dir.exists());
	}

	@Test
	public void protectedMapNeedsLoginWhichTheServerRefuses() throws Exception {
		// Position 0 is the protected Rax package; its download button starts the login screen for
		// a result instead of downloading.
		row(R.id.availableMaps, 0).findViewById(R.id.imageView2).performClick();
		Intent loginIntent = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(SkibookLogin.class.getName(), loginIntent.getComponent().getClassName());
		final SkibookLogin login = launch(SkibookLogin.class, loginIntent);
		assertEquals("Rax", ((TextView) login.findViewById(R.id.name_value_login)).getText().toString());

		((TextView) login.findViewById(R.id.value_username)).setText("user");
		((TextView) login.findViewById(R.id.value_password)).setText("secret");
		// The server refuses these credentials, so the test polls until an error dialog is
		// showing; the login screen has to stay open.
		login.findViewById(R.id.button_login).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.wrongUsername),
				((TextView) error.findViewById(R.id.login_error_text)).getText().toString());
		assertFalse(login.isFinishing());

		// The code button opens a view intent, which is recorded rather than started.
		login.findViewById(R.id.button_code).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());

		// Cancel ends the login with result 11; forwarding it to the select screen must leave no
		// active download, install nothing, and keep the available list.
		login.findViewById(R.id.cancel_button).performClick();
		assertEquals(11, shadowOf(login).getResultCode());
		shadowOf(select).receiveResult(loginIntent, 11, null);
		assertEquals(-1, select.activeDownloadMap);
		assertEquals(0, installedRows());
		assertNotNull(select.availableMaps);
	}

	@Test
	public void aSuccessfulLoginContinuesTheDownload() throws Exception {
		// Instead of a real login, the test writes the login level into the settings row directly;
		// RESULT_OK then makes the select screen carry on with the Rax download.
		row(R.id.availableMaps, 0).findViewById(R.id.imageView2).performClick();
		Intent loginIntent = shadowOf(select).getNextStartedActivityForResult().intent;
		// what the login screen stores for a user of the normal level
		ContentValues login = new ContentValues();
		login.put("login", 1);
		select.getContentResolver().update(CartoContentProvider.Settings.CONTENT_URI, login, null, null);
		shadowOf(select).receiveResult(loginIntent, Activity.RESULT_OK, null);
		waitFor(text(R.id.installedMapsText, "Installierte Karten (1)"));
		assertTrue(new File(new File(CartoFileManager.getInstance(null).MAPS_DIR, "Rax"), "rax0.zip").isFile());
	}
}
