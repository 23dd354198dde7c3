/*
 * Drives the main map screen under Robolectric. Each test starts from freshApp, and storePosition
 * writes a last position and zoom into the settings provider, which the screen restores on launch.
 * Helpers find markers by title in the icon overlays, count path overlays, read the resource id a
 * drawable was built from, and feed simulated fixes through the shadow LocationManager. Tests
 * cover zoom limits and scale labels, tile loading from a local MapServer, layered package tiles,
 * pinch zoom and fading controls, GPS markers and accuracy circles, base map choice, menu items
 * and layer toggles.
 */
package at.fennerel.android.activities;

import static at.fennerel.TestSupport.drawFrames;
import static at.fennerel.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.TestSupport;
import at.fennerel.dataacessobjects.CartoContentProvider;
import at.fennerel.dataacessobjects.CartoFileManager;
import at.fennerel.osmdroid.MapTileProviderArrayExtended;

import java.io.File;
import java.lang.reflect.Field;

import java.time.Duration;

import mapserver.MapServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.metalev.multitouch.controller.MultiTouchController;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.util.Mercator;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Map screen: position, base map, layers and menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Before
	public void setUp() throws Exception {
		// Resets app state so stored settings from an earlier test do not leak into the next
		// launch.
		TestSupport.freshApp();
	}

	/**
	 * Uses the column names as the screen stores them (lastllon included); the empty selection
	 * updates every settings row.
	 */
	static void storePosition(double lat, double lon, int zoom) {
		ContentValues v = new ContentValues();
		v.put("lastlat", lat);
		v.put("lastllon", lon);
		v.put("lastzoom", zoom);
		RuntimeEnvironment.getApplication().getContentResolver().update(
				CartoContentProvider.Settings.CONTENT_URI, v, "", null);
	}

	private static String text(Map map, int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	@Test
	public void restoresStoredPositionAndZoomAndZoomsWithin8To15() throws Exception {
		// The stored position 47.5, 11.25 must come back as the centre within 1000 micro-degrees,
		// with the scale label at 1 km for zoom 14.
		storePosition(47.5, 11.25, 14);
		Map map = launch(Map.class, null);
		MapView mapView = (MapView) map.findViewById(R.id.MapView);
		assertEquals(47500000, mapView.getMapCenter().getLatitudeE6(), 1000);
		assertEquals(11250000, mapView.getMapCenter().getLongitudeE6(), 1000);
		assertEquals(14, mapView.getZoomLevel());
		assertEquals("1 km", text(map, R.id.scaleEnd));
		assertLabelsOnScreen(map);

		// Three zoom-in clicks from 14 stop at 15, the upper limit, and the button switches to its
		// transparent drawable; drawFrames lets the scale redraw after each click.
		for (int i = 0; i < 3; i++) {
			map.findViewById(R.id.zoomIn).performClick();
			drawFrames(map);
		}
		assertEquals(15, mapView.getZoomLevel());
		assertEquals("0.5 km", text(map, R.id.scaleEnd));
		assertLabelsOnScreen(map);
		assertEquals(R.drawable.zoom_plus_transparent,
				shadowOf(((ImageView) map.findViewById(R.id.zoomIn)).getDrawable()).getCreatedFromResId());

		// Nine zoom-out clicks from 15 stop at 8; the scale doubles per level, 0.5 km at 15 times
		// 2^7 gives 64 km.
		for (int i = 0; i < 9; i++) {
			map.findViewById(R.id.zoomOut).performClick();
			drawFrames(map);
		}
		assertEquals(8, mapView.getZoomLevel());
		assertEquals("64 km", text(map, R.id.scaleEnd));
	}

	/**
	 * Both scale labels' text lies within the screen's width.
	 */
	private static void assertLabelsOnScreen(Map map) {
		// The window x plus left padding gives where the text box starts; the first line's left
		// and right edges must both fall between 0 and the root view's width.
		for (int id : new int[] { R.id.scaleStart, R.id.scaleEnd }) {
			TextView label = (TextView) map.findViewById(id);
			int[] at = new int[2];
			label.getLocationInWindow(at);
			float left = at[0] + label.getTotalPaddingLeft();
			assertTrue(left + label.getLayout().getLineLeft(0) >= 0);
			assertTrue(left + label.getLayout().getLineRight(0) <= label.getRootView().getWidth());
		}
	}

	@Test
	public void baseTileAroundTheStartPositionReachesTheMap() throws Exception {
		MapServer server = new MapServer(MapServer.SAMPLE_MAPS, MapServer.PORT);
		server.start();
		// The server is stopped in finally, so a timed-out wait does not leave the port taken.
		try {
			storePosition(48.2, 16.37, 13);
			// The screen's tile provider sits in the private field tilesource and is read by
			// reflection.
			Field base = Map.class.getDeclaredField("tilesource");
			base.setAccessible(true);
			final MapTileProviderBase provider = (MapTileProviderBase) base.get(launch(Map.class, null));
			// Mercator turns 48.2, 16.37 at zoom 13 into tile indices, and the test polls until
			// the provider holds a drawable for that tile.
			Point p = Mercator.projectGeoPoint(48.2, 16.37, 13, null);
			final MapTile tile = new MapTile(13, p.x, p.y);
			TestSupport.waitFor(() -> provider.getMapTile(tile) != null);
		} finally {
			server.stop();
		}
	}

	@Test
	public void packageTilesWithAlphaAreStackedIntoLayers() {
		MapTileProviderArrayExtended provider = new MapTileProviderArrayExtended(TileSourceFactory.MAPNIK, null);
		MapTile tile = new MapTile(13, 4468, 2840);
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.setHasAlpha(true);
		// Completes a request directly with an 8x8 ARGB bitmap marked as having alpha; the
		// provider must store such a tile as a LayerDrawable rather than the plain bitmap.
		provider.mapTileRequestCompleted(new MapTileRequestState(tile, new MapTileModuleProviderBase[0], provider),
				new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap));
		assertTrue(provider.getMapTile(tile) instanceof LayerDrawable);
	}

	static MapView mapView(Map map) {
		return (MapView) map.findViewById(R.id.MapView);
	}

	/**
	 * @return The marker item with the given title, or null.
	 */
	static OverlayItem item(Map map, String title) {
		// Scans every icon overlay in order and returns the first item whose title matches; null
		// when no overlay holds one.
		for (Overlay o : mapView(map).getOverlayManager()) {
			if (o instanceof ItemizedIconOverlay) {
				ItemizedIconOverlay<?> items = (ItemizedIconOverlay<?>) o;
				for (int i = 0; i < items.size(); i++) {
					if (title.equals(((OverlayItem) items.getItem(i)).getTitle())) {
						return (OverlayItem) items.getItem(i);
					}
				}
			}
		}
		return null;
	}

	static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/**
	 * Every fix carries altitude 1500 m and speed 5 m/s; idling the main looper runs the location
	 * callbacks before the caller asserts.
	 */
	static void fix(Map map, String provider, double lat, double lon, float accuracy) {
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(accuracy);
		loc.setAltitude(1500);
		loc.setSpeed(5);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pinchScaleAndFadingControls() throws Exception {
		storePosition(48.2, 16.37, 15);
		Map map = launch(Map.class, null);
		// The standard base map allows zoom up to 18.
		assertEquals(18, mapView(map).getOverlayManager().getTilesOverlay().getMaximumZoomLevel());
		MultiTouchController.PositionAndScale pinch = new MultiTouchController.PositionAndScale();
		// A pinch with scale factor 2 halves the scale label from 0.5 km to 0.25 km; one zoom-out
		// click brings it back to 0.5 km, with the level still at 15.
		pinch.set(0, 0, true, 2, false, 0, 0, false, 0);
		mapView(map).setPositionAndScale(null, pinch, null);
		assertEquals("0.25 km", text(map, R.id.scaleEnd));
		map.findViewById(R.id.zoomOut).performClick();
		assertEquals("0.5 km", text(map, R.id.scaleEnd));
		assertEquals(15, mapView(map).getZoomLevel());

		// After 7 idle seconds the zoom controls have faded and stop taking clicks; a touch at 10,
		// 10 makes them clickable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		drawFrames(map);
		assertFalse(map.findViewById(R.id.zoomIn).isClickable());
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		drawFrames(map);
		assertTrue(map.findViewById(R.id.zoomIn).isClickable());
	}

	@Test
	public void locationFixesMoveMarkerAndAreStored() throws Exception {
		storePosition(47.3, 11.4, 14);
		Map map = launch(Map.class, null);
		// A fix with 60 m accuracy at zoom 14 moves the position marker to the fix, shows the
		// gps_genauigkeit_16 circle and the poor-signal GPS icon.
		fix(map, "gps", 47.31, 11.41, 60);
		OverlayItem position = item(map, "Position Marker");
		assertEquals(47310000, position.getPoint().getLatitudeE6());
		assertEquals(R.drawable.gps_genauigkeit_16, resId(item(map, "Accuracy Marker").getMarker(0)));
		assertEquals(R.drawable.gps_schlecht_button,
				resId(((ImageView) map.findViewById(R.id.gpsState)).getDrawable()));

		// After the location button is pressed the map centres on the fix, and the next fix with
		// 20 m accuracy re-centres it and switches to the good-signal icon.
		map.findViewById(R.id.locationfix).performClick();
		assertEquals(47310000, mapView(map).getMapCenter().getLatitudeE6(), 1000);
		fix(map, "gps", 47.35, 11.45, 20);
		assertEquals(47350000, mapView(map).getMapCenter().getLatitudeE6(), 1000);
		assertEquals(R.drawable.gps_ja_button,
				resId(((ImageView) map.findViewById(R.id.gpsState)).getDrawable()));

		// The info dialog shows the zoom, the latitude to three decimals, the accuracy, the
		// altitude, and the speed in km/h: 5 m/s times 3.6 gives 18.0 km/h.
		map.findViewById(R.id.gpsState).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("14", ((TextView) info.findViewById(R.id.zoomlevel_value)).getText().toString());
		assertEquals("47.350\u00B0", ((TextView) info.findViewById(R.id.latitude_value)).getText().toString());
		assertEquals("20.0 m", ((TextView) info.findViewById(R.id.gps_accuracy_value)).getText().toString());
		assertEquals("1500 m", ((TextView) info.findViewById(R.id.altitude_value)).getText().toString());
		assertEquals("18.0 km/h", ((TextView) info.findViewById(R.id.speed_value)).getText().toString());

		// A fresh launch starts at the last fix, so fixes are written to the stored position.
		Map next = launch(Map.class, null);
		assertEquals(47350000, mapView(next).getMapCenter().getLatitudeE6(), 1000);
	}

	@Test
	public void accuracyCircleDependsOnZoomAndAccuracy() {
		Map map = launch(Map.class, null);
		// Each case is zoom, accuracy in metres and the expected circle drawable, or 0 for no
		// circle; for example 14/300 and 13/600 both give gps_genauigkeit_105, while 10/600,
		// 12/200 and 15/1500 give none.
		int[][] cases = { { 15, 600, R.drawable.gps_genauigkeit_420 }, { 15, 30, R.drawable.gps_genauigkeit_21 },
				{ 14, 300, R.drawable.gps_genauigkeit_105 }, { 13, 600, R.drawable.gps_genauigkeit_105 },
				{ 13, 150, R.drawable.gps_genauigkeit_26 }, { 12, 600, R.drawable.gps_genauigkeit_52 },
				{ 11, 600, R.drawable.gps_genauigkeit_26 }, { 12, 200, 0 }, { 10, 600, 0 }, { 15, 1500, 0 } };
		for (int[] c : cases) {
			// The zoom is set before each fix, because the circle is chosen when the fix arrives.
			mapView(map).getController().setZoom(c[0]);
			fix(map, "network", 47.3, 11.4, c[1]);
			OverlayItem circle = item(map, "Accuracy Marker");
			if (c[2] == 0) {
				// With no circle expected, the marker may be missing altogether or simply not be
				// the first item of any icon overlay.
				assertTrue(circle == null || !circleShown(map));
			} else {
				assertEquals(c[2], resId(circle.getMarker(0)));
			}
		}
	}

	/**
	 * True only when some icon overlay is non-empty and its first item is the accuracy marker.
	 */
	private static boolean circleShown(Map map) {
		for (Overlay o : mapView(map).getOverlayManager()) {
			if (o instanceof ItemizedIconOverlay && ((ItemizedIconOverlay<?>) o).size() > 0
					&& "Accuracy Marker".equals(((OverlayItem) ((ItemizedIconOverlay<?>) o).getItem(0)).getTitle())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void scaleTextFollowsZoomAndDensity() {
		// Each case is a density qualifier, a zoom level and the expected scale text, for example
		// mdpi at zoom 12 gives 4 km; the failure message names the qualifier and zoom of the
		// failing case.
		String[][] cases = { { "tvdpi", "9", "43 km" }, { "tvdpi", "15", "1 km" }, { "ldpi", "15", "0.38 km" },
				{ "ldpi", "13", "1.5 km" }, { "hdpi", "8", "96 km" }, { "xhdpi", "10", "32 km" },
				{ "mdpi", "12", "4 km" }, { "xxhdpi", "11", "24 km" } };
		for (String[] c : cases) {
			// The qualifier is set before each launch, so every new screen lays itself out for
			// that density.
			RuntimeEnvironment.setQualifiers(c[0]);
			storePosition(47.3, 11.4, Integer.parseInt(c[1]));
			assertEquals(c[0] + " " + c[1], c[2], text(launch(Map.class, null), R.id.scaleEnd));
		}
	}

	@Test
	public void baseMapChoiceSwitchesTilesAndSurvivesRestart() throws Exception {
		// The base map menu opens a dialog with two radio buttons, Standard checked; choosing
		// Topographic and saving switches to tiles with a maximum zoom of 17 instead of 18.
		Map map = launch(Map.class, null);
		shadowOf(map).clickMenuItem(R.id.basemap);
		Dialog d = ShadowDialog.getLatestDialog();
		RadioGroup group = (RadioGroup) d.findViewById(R.id.basemapbuttons);
		assertEquals(2, group.getChildCount());
		RadioButton standard = (RadioButton) group.getChildAt(0);
		RadioButton topo = (RadioButton) group.getChildAt(1);
		assertEquals("Standard", standard.getText().toString());
		assertTrue(standard.isChecked());
		assertEquals("Topographic", topo.getText().toString());
		topo.performClick();
		d.findViewById(R.id.basemap_save).performClick();
		assertEquals(17, mapView(map).getOverlayManager().getTilesOverlay().getMaximumZoomLevel());

		TestSupport.freshApp();
		// The relaunched screen still uses maximum zoom 17, so the choice is kept after freshApp.
		Map restarted = launch(Map.class, null);
		assertEquals(17, mapView(restarted).getOverlayManager().getTilesOverlay().getMaximumZoomLevel());

		// saved with no map checked, the current map stays
		shadowOf(restarted).clickMenuItem(R.id.basemap);
		d = ShadowDialog.getLatestDialog();
		((RadioGroup) d.findViewById(R.id.basemapbuttons)).clearCheck();
		d.findViewById(R.id.basemap_save).performClick();
		assertEquals(17, mapView(restarted).getOverlayManager().getTilesOverlay().getMaximumZoomLevel());
	}

	@Test
	public void menuItemsAndQuit() {
		Map map = launch(Map.class, null);
		// The legend opens a dialog titled with the legend string; the next items start view
		// intents for the manual, feedback with a smartphone parameter, and the homepage, and the
		// last starts Impressum.
		shadowOf(map).clickMenuItem(R.id.legend);
		Dialog legend = ShadowDialog.getLatestDialog();
		assertTrue(legend.isShowing());
		assertEquals(map.getString(R.string.legend), shadowOf(legend).getTitle());
		legend.findViewById(R.id.legend_close).performClick();

		shadowOf(map).clickMenuItem(R.id.manual);
		assertEquals("http://www.mapapp.example/app/app_anleitung.pdf", shadowOf(map).getNextStartedActivity().getDataString());
		shadowOf(map).clickMenuItem(R.id.feedback);
		Intent feedback = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		assertTrue(feedback.getDataString().startsWith("http://www.mapapp.example/app/feedback_user/index.php?smartphone="));
		shadowOf(map).clickMenuItem(R.id.hp);
		assertEquals("http://www.fennerel.example/", shadowOf(map).getNextStartedActivity().getDataString());
		shadowOf(map).clickMenuItem(R.id.imp);
		assertEquals(Impressum.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		// Quit asks for confirmation: no keeps the screen open, yes finishes it.
		TestSupport.clickBarItem(map, "beenden");
		ShadowDialog.getLatestDialog().findViewById(R.id.no_quit).performClick();
		assertFalse(map.isFinishing());
		TestSupport.clickBarItem(map, "beenden");
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_quit).performClick();
		assertTrue(map.isFinishing());
	}

	/**
	 * Counts path overlays only; markers from the same source live in icon overlays and are
	 * checked with item.
	 */
	static int paths(Map map) {
		int n = 0;
		for (Overlay o : mapView(map).getOverlayManager()) {
			if (o instanceof PathOverlay) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void layerTogglesHideAndShowMapPackageAndTracks() throws Exception {
		// Writes a GPX track and installs an active package with one archive copied from the
		// server's sample folder; the stored path ends in a slash.
		CartoFileManager fm = CartoFileManager.getInstance(RuntimeEnvironment.getApplication());
		TestSupport.write(new File(fm.GPX_DIR, "tour.gpx"), TestSupport.GPX);
		File dir = fm.createMapDir("Wienerwald");
		fm.copy(new File(MapServer.SAMPLE_MAPS, "wienerwald0.zip"), new File(dir, "wienerwald0.zip"));
		ContentValues v = new ContentValues();
		v.put("name", "Wienerwald");
		v.put("path", dir.getPath() + "/");
		v.put("filename", "wienerwald");
		v.put("files", 1);
		v.put("active", 1);
		v.put("downloaddate", 1L);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CartoContentProvider.Maps.CONTENT_URI, v);

		ActivityController<Map> controller = Robolectric.buildActivity(Map.class).setup();
		Map map = controller.get();
		// Yields -1 when overlay 0 is not exactly a TilesOverlay, so the check fails instead of
		// throwing; with the package shown, the overlay's minimum zoom is 8.
		assertEquals(8, mapView(map).getOverlayManager().get(0).getClass() == TilesOverlay.class
				? ((TilesOverlay) mapView(map).getOverlayManager().get(0)).getMinimumZoomLevel() : -1);
		// The test expects three paths and a Hut marker from the track file.
		assertEquals(3, paths(map));
		assertTrue(item(map, "Hut") != null);

		// Hiding the package raises the overlay's minimum zoom to 22, and showing it again
		// restores 8.
		map.findViewById(R.id.mapToggle).performClick();
		assertEquals(22, ((TilesOverlay) mapView(map).getOverlayManager().get(0)).getMinimumZoomLevel());
		map.findViewById(R.id.mapToggle).performClick();
		assertEquals(8, ((TilesOverlay) mapView(map).getOverlayManager().get(0)).getMinimumZoomLevel());

		// Hiding tracks removes all path overlays and the Hut marker.
		map.findViewById(R.id.trackToggle).performClick();
		assertEquals(0, paths(map));
		assertEquals(null, item(map, "Hut"));

		// the hidden state survives turning the phone, and showing again adds one copy
		controller.recreate();
		// After recreate the tracks stay hidden, and showing them again adds exactly three paths,
		// not a second copy.
		map = controller.get();
		assertEquals(0, paths(map));
		map.findViewById(R.id.trackToggle).performClick();
		assertEquals(3, paths(map));
		assertTrue(item(map, "Hut") != null);
	}
}
