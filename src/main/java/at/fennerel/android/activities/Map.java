/*
 * Hosts the osmdroid map screen: an online base map, tile overlays read from downloaded zip
 * archives, GPX tracks, routes and waypoints, and markers for the current position, its accuracy
 * and the map centre. onCreate wires the views, the fading control icons and their click handlers,
 * restores the last centre and zoom from the settings content provider, and registers for GPS and
 * network location updates. onStart builds the overlay stack in a fixed order: the archive tiles
 * at index 0, then accuracy, the GPX layers, position and centre marker. onStop detaches and
 * clears that stack. Location fixes go through MyLocationListener into lastLocation, the settings
 * provider, the open info dialog and the markers. The toggle icons rebuild the archive layer, or
 * remove and re-add the GPX layers using the overlay indices kept in toggleableLayers.
 */
package at.fennerel.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import at.fennerel.R;
import at.fennerel.android.services.CartoDownloadService;
import at.fennerel.config.ActivityCodes;
import at.fennerel.config.AppConfig;
import at.fennerel.config.ExternalLinksConfig;
import at.fennerel.dataacessobjects.BasemapManager;
import at.fennerel.dataacessobjects.CartoContentProvider;
import at.fennerel.dataacessobjects.GPXImportLimitExceededException;
import at.fennerel.dataacessobjects.GeoDataManager;
import at.fennerel.datatransferobjects.GPXParseException;
import at.fennerel.datatransferobjects.LocationPoint;
import at.fennerel.datatransferobjects.Path;
import at.fennerel.datatransferobjects.Route;
import at.fennerel.datatransferobjects.Track;
import at.fennerel.datatransferobjects.WayPoint;
import at.fennerel.osmdroid.ExtendedPathOverlay;
import at.fennerel.osmdroid.MapTileProviderArrayExtended;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.TreeMap;

import org.metalev.multitouch.controller.MultiTouchController;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.events.LowPerformanceInterface;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScaleListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * 
 * Main activity carrying the MapView and controlling the basic methods / functions
 * eg. add tile layers and overlays, display dialogs etc.
 * 
 * 
 */
public class Map extends GDActivity implements LowPerformanceInterface {

	/**
	 * Source of the active tracks, routes and waypoints. It is reloaded in onStart and receives
	 * GPX imports from parseIntent.
	 */
	private GeoDataManager geoManager;
	private AppConfig config;
	/**
	 * Starts fadeOut on every control icon. It is only ever posted through fadeTimer, so a pending
	 * run can be cancelled and rescheduled.
	 */
	private Runnable fadeOutAction;
	private Handler fadeTimer;
	private Animation fadeOut;
	private Animation fadeIn;
	private List<View> fadeViews;
	/**
	 * Set by the fade animation listeners and read by onTouchEvent, which uses it to choose
	 * between fading the icons back in and just restarting the timer.
	 */
	private volatile boolean fadeViewsVisible;
	private ImageView zoomIn;
	private ImageView zoomOut;
	private ImageView imageToggleView;
	private ImageView trackToggleView;

	private TextView infoBox_altitude;
	private TextView infoBox_speed;
	private TextView infoBox_provider_accuracy;
	private TextView infoBox_gps_accuracy;
	private TextView infoBox_lat;
	private TextView infoBox_lon;
	private ImageView gpsState;
	private ImageView locFixIcon;
	/**
	 * Overlay-manager indices of the GPX layers, pushed in ascending order. Popping therefore
	 * removes the highest index first, so each removal leaves the indices still on the stack
	 * valid.
	 */
	private Stack<Integer> toggleableLayers;
	private LocationListener mlocListener;
	/**
	 * Shared by the zoom-out button, which writes scale 1 into it, and aItemizedOverlay, which
	 * reads the current pinch scale through it.
	 */
	private MultiTouchController.PositionAndScale positionAndScale;
	/**
	 * Last known fix, or the default point set in onCreate until the first update arrives. It
	 * feeds the markers, the info dialog and the waypoint screen.
	 */
	private Location lastLocation;
	private MapController mapController;
	/**
	 * The zoom buttons stop at these levels, and their icons switch to the transparent drawables
	 * when a limit is reached.
	 */
	private static final int ZOOM_LEVEL_MIN = 8;
	private static final int ZOOM_LEVEL_MAX = 15;
	/**
	 * Dialog ids passed to showDialog; each case in onCreateDialog and onPrepareDialog matches one
	 * of them.
	 */
	private static final int BASEMAP_DIALOG = 5;

	/**
	 * The archive tiles overlay is always inserted at, and replaced from, this index of the
	 * overlay manager.
	 */
	private final int TILES_OVERLAY = 0;

	/**
	 * Last zoom level seen. aItemizedOverlay compares it with the live level to tell a zoom step
	 * apart from a pinch scale at the same level.
	 */
	private int currentZoomLevel;
	/**
	 * Last pinch scale reported by the ScaleListener. The zoom buttons reset it to 1.
	 */
	private float scale;
	private boolean lockPositionFlag; // if set, the map follows the
										// current position

	private ItemizedIconOverlay<OverlayItem> positionOverlay; // contains the
																// current
																// position marker
	private ItemizedIconOverlay<OverlayItem> accuracyOverlay;
	/**
	 * Holds only the map-centre marker. It is kept as the last overlay so that marker draws above
	 * everything else.
	 */
	private ItemizedIconOverlay<OverlayItem> markerOverlay;
	private OverlayItem positionMarker;
	private OverlayItem accuracyMarker;

	/**
	 * Reloaded on each setPositionMarker call.
	 */
	private Drawable positionMarkerDrawable;
	private MapTileProviderBase tilesource; // base tiles source
	/**
	 * Must be set before showDialog(ERROR_DIALOG), because the dialog reads it when it is built.
	 * The OK button clears it and removes the dialog, so the next error builds a new dialog with
	 * the new text.
	 */
	private String errorMessage;

	/**
	 * When false, buildTilesLayer skips the newest active map archive. It is saved with the
	 * instance state.
	 */
	private boolean loadFirstMapPackFlag;
	/**
	 * Whether the GPX path and waypoint layers are shown. It is saved with the instance state and
	 * flipped by the track toggle.
	 */
	private boolean loadToggleableLayers;

	private MapView mapView;

	/**
	 * Keys for the values written in onSaveInstanceState and read back in onCreate and
	 * onRestoreInstanceState.
	 */
	private static final String BUNDLE_ZOOM = "zoom";
	private static final String BUNDLE_SCROLLX = "scrollx";
	private static final String BUNDLE_SCROLLY = "scrolly";
	private static final String BUNDLE_TOGGLE_MAP = "toggle_map";
	private static final String BUNDLE_TOGGLE_TRACK = "toggle_track";
	private static final String BUNDLE_CENTER = "center";

	/**
	 * Milliseconds of inactivity before the control icons fade. The first fade after start-up
	 * waits INITIAL_FADE_TIMEOUT instead.
	 */
	private final long FADE_TIMEOUT = 6000l;
	private final long INITIAL_FADE_TIMEOUT = 20000l;

	private TextView startScale;
	private TextView endScale;

	private final float DEFAULT_SCALE = 1f;
	private static final int INFO_DIALOG = 1;
	private static final int QUIT_DIALOG = 2;
	private static final int ERROR_DIALOG = 3;
	private static final int LEGEND_DIALOG = 4;

	/**
	 * Toast offset in pixels from the bottom edge; the toast text size is in dip.
	 */
	private int TOAST_OFFSET = 0;
	private int TOAST_TEXT_SIZE = 12; 
	/**
	 * Stroke width multipliers for low, medium, high and extra-high density, indexed 0 to 3 in
	 * buildPathLayers.
	 */
	private float[] scaleFactor = new float[] { .75f, 1f, 1.25f, 1.75f };

	/**
	 * The action bar starts empty; its four items are added in onCreate.
	 */
	public Map() {
		super(ActionBar.Type.Empty);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both singletons come from the application context, not from this activity.
		config = AppConfig.getInstance(getApplicationContext());
		geoManager = GeoDataManager.getInstance(getApplicationContext());
		positionAndScale = new MultiTouchController.PositionAndScale();
		toggleableLayers = new Stack<Integer>();

		// Window features have to be requested before the layout is set, so this comes before
		// setActionBarContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setActionBarContentView(R.layout.main);

		mapView = (MapView) findViewById(R.id.MapView);
		gpsState = (ImageView) findViewById(R.id.gpsState);
		imageToggleView = (ImageView) findViewById(R.id.mapToggle);
		trackToggleView = (ImageView) findViewById(R.id.trackToggle);
		locFixIcon = (ImageView) findViewById(R.id.locationfix);
		zoomIn = (ImageView) findViewById(R.id.zoomIn);
		zoomOut = (ImageView) findViewById(R.id.zoomOut);
		startScale = (TextView) findViewById(R.id.scaleStart);
		endScale = (TextView) findViewById(R.id.scaleEnd);

		// detach the default tile provider, tiles are set up in onStart
		mapView.getTileProvider().detach();

		// These six icons fade in and out together; the map itself never fades.
		fadeViews = new ArrayList<View>();
		fadeViews.add(gpsState);
		fadeViews.add(imageToggleView);
		fadeViews.add(trackToggleView);
		fadeViews.add(locFixIcon);
		fadeViews.add(zoomIn);
		fadeViews.add(zoomOut);
		fadeViewsVisible = true;

		// icon fade-out animation
		fadeOut = new AlphaAnimation(1, 0);
		// fillAfter keeps the final alpha of 0, so the icons stay invisible after the animation
		// ends instead of popping back.
		fadeOut.setDuration(500);
		fadeOut.setFillAfter(true);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			// The same animation object is started on all six icons. This flag makes the hide step
			// run only for an end that follows a start.
			boolean running = false;

			public void onAnimationStart(Animation animation) {
				running = true;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (running) {
					running = false;
					// Invisible icons stop taking clicks, so taps there reach the map instead.
					fadeViewsVisible = false;
					for (View v : fadeViews) {
						v.setClickable(false);
					}
				}
			}
		});

		// icon fade-in animation
		fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(500);
		fadeIn.setFillAfter(true);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			boolean running = false;

			// Visibility and clickability come back at the start of the fade-in, so the icons can
			// be used while they are still appearing.
			public void onAnimationStart(Animation animation) {
				if (!running) {
					running = true;
					fadeViewsVisible = true;
					for (View v : fadeViews) {
						v.setClickable(true);
					}
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				running = false;
			}
		});

		mapController = mapView.getController();

		// initialize handlers and runnable
		fadeOutAction = new Runnable() {
			// The shared fadeOut animation is started on every icon.
			public void run() {
				for (View v : fadeViews) {
					v.startAnimation(fadeOut);
				}
			}
		};

		// Created on the UI thread in onCreate, so posted runnables run on that thread and can
		// touch the views.
		fadeTimer = new Handler();

		// show the control icons on top of the map
		// until INITIAL_FADE_TIMEOUT msec reached
		fadeTimer.postDelayed(fadeOutAction, INITIAL_FADE_TIMEOUT);

		// init change view icons: init map and track (ways, points..)
		initToggleIcons();

		// add listener to gps icon
		gpsState.setOnClickListener(new View.OnClickListener() {
			// Each control click restarts the fade timer before doing its own work.
			public void onClick(View v) {
				resetFadeAnimation();
				showDialog(INFO_DIALOG);
			}
		});

		// add listener to locate gps position icon
		locFixIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetFadeAnimation();
				// change the flag
				if (lockPositionFlag) {
					// Tapping while follow mode is on just turns it off, without moving the map.
					lockPositionFlag = false;
				} else {
					// Turning follow mode on also jumps straight to the last position stored in
					// the settings provider, instead of waiting for the next fix.
					lockPositionFlag = true;

					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.center_map, Toast.LENGTH_SHORT);

					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, TOAST_OFFSET);

					TextView view = (TextView) toast.getView().findViewById(
							android.R.id.message);

					if (view != null) {
						view.setGravity(Gravity.CENTER);
						view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TOAST_TEXT_SIZE);
					}

					toast.show();

					// Reads the last fix that MyLocationListener wrote into the settings provider.
					Uri mapRequest = CartoContentProvider.Settings.CONTENT_URI;
					Cursor cursor = getContentResolver().query(mapRequest,// Which
							// columns to
							// return
							// per
							// row
							null,
							// Selection
							// criteria
							null,
							// selection
							// criteria
							// values
							null,
							// Use
							// default
							// sort
							// order
							null);
					// 0/0 stands for no stored value. The map is recentred only if either
					// coordinate is nonzero, so a stored point exactly at 0,0 is ignored.
					double lat = 0;
					double lon = 0;

					if (cursor != null && cursor.getCount() > 0
							&& cursor.moveToFirst()) {
						lat = cursor.getDouble(cursor
								.getColumnIndex("lastlat"));
						lon = cursor.getDouble(cursor
								.getColumnIndex("lastllon"));
					}

					if (cursor != null) {
						cursor.close();
					}
					if (lat != 0 || lon != 0) {
						mapController.setCenter(new GeoPoint(lat, lon));
					}
				}
			}
		});

		// add listener to zoomIn
		zoomIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetFadeAnimation();
				// At ZOOM_LEVEL_MAX the button does nothing but reset the timer and the state
				// below.
				int zoom = mapView.getZoomLevel();
				if (zoom != ZOOM_LEVEL_MAX) {
					mapController.zoomIn();
				}
				// This stores the level read before zooming. The next touch on an item overlay
				// then sees a different level and treats it as a zoom step, not a pinch scale.
				currentZoomLevel = zoom;
				scale = 1;
			}
		});

		// add listener to zoomOut
		zoomOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetFadeAnimation();
				// Zooming out at the top level first undoes any pinch enlargement. Only once the
				// scale is back to 1 does the level itself go down, and never below
				// ZOOM_LEVEL_MIN.
				int zoom = mapView.getZoomLevel();
				// at max zoom a scaled map is reset to scale 1 first
				if (zoom == ZOOM_LEVEL_MAX && scale != 0f && scale > 1) {
					// Writes scale 1 into the shared positionAndScale and applies it, leaving the
					// zoom level unchanged.
					positionAndScale.set(0, 0, true, 1, false, 0, 0, false, 0);
					mapView.setPositionAndScale(null, positionAndScale, null);
				} else if (zoom != ZOOM_LEVEL_MIN) {
					mapController.zoomOut();
				}
				currentZoomLevel = zoom;
				scale = 1;
			}
		});

		// Seeds the zoom-versus-scale comparison used by aItemizedOverlay.
		currentZoomLevel = mapView.getZoomLevel();
		scale = DEFAULT_SCALE;
		// implement the scale listener

		mapView.setsListener(new ScaleListener() {

			@Override
			public void onScaleChanged(float multiScale) {
				if (config.DEBUG) {
					Log.i(config.DEBUG_TAG, "MultiScaleWert: "
							+ multiScale);
				}
				// Receives the pinch scale and redraws the end label as a base distance per
				// density divided by the scale, rounded to two decimals.
				scale = multiScale;

				DisplayMetrics metrics = getResources().getDisplayMetrics();

				// For example, medium density with scale 1.25 gives .5 / 1.25 = 0.4, and round(40)
				// / 100 = 0.4, so the label reads "0.4 km". Densities not listed leave 0.0.
				double scaleText = 0.0;

				switch (metrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					scaleText = Math.round(.375 / multiScale * 100d) / 100d;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					scaleText = Math.round(.5 / multiScale * 100d) / 100d;
					break;
				case DisplayMetrics.DENSITY_HIGH:
					scaleText = Math.round(.75 / multiScale * 100d) / 100d;
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					scaleText = Math.round(1f / multiScale * 100f) / 100d;
					break;
				case DisplayMetrics.DENSITY_XXHIGH:
					scaleText = Math.round(2d / multiScale * 100d) / 100d;
					break;
				default:
					break;
				}

				endScale.setText(scaleText + " km" + "");

			}
		});

		// default location and zoom, used if no last position is stored
		lastLocation = new Location("Default");
		lastLocation.setLatitude(48.21111);
		lastLocation.setLongitude(16.378);

		mapController.setZoom(13);

		// An accuracy of 1001 is above the 1000 limit in setAccuracyMarker, so this default point
		// never gets an accuracy circle and the GPS icon shows the no-fix state.
		lastLocation.setAccuracy(1001);
		mapController.setCenter(new GeoPoint(48.21111, 16.378));

		// The download service runs as long as this activity lives; onDestroy stops it.
		startService(new Intent(this, CartoDownloadService.class));

		// add actionbarItems
		ActionBar bar = getActionBar_2();
		// The order of the addItem calls below sets the positions handled by
		// OnClickActionBarListener: GPX 0, places 1, maps 2, quit 3.
		ActionBarItem gpxIcon = bar.newActionBarItem(
				NormalActionBarItem.class).setDrawable(
				getApplicationContext().getResources().getDrawable(
						R.drawable.gpx)).setContentDescription("GPX");

		ActionBarItem mapsIcon = bar.newActionBarItem(
				NormalActionBarItem.class).setDrawable(
				getApplicationContext().getResources().getDrawable(
						R.drawable.kartenauswahl)).setContentDescription(
				"karten");

		ActionBarItem placesIcon = bar.newActionBarItem(
				NormalActionBarItem.class).setDrawable(
				getApplicationContext().getResources().getDrawable(
						R.drawable.set_waypoint)).setContentDescription(
				"punkte");

		ActionBarItem quitIcon = bar.newActionBarItem(
				NormalActionBarItem.class).setDrawable(
				getApplicationContext().getResources().getDrawable(
						R.drawable.quit_wb)).setContentDescription("beenden");

		bar.addItem(gpxIcon);
		bar.addItem(placesIcon);
		bar.addItem(mapsIcon);
		bar.addItem(quitIcon);
		// add listeners
		this.getActionBar_2().setOnActionBarListener(
				new OnClickActionBarListener());

		// logo click opens the splash screen
		getActionBar_2().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The splash screen receives this class's name under "referer".
				Intent splashScreen = new Intent().setComponent(new ComponentName(getApplicationContext(), SplashScreen.class));
				splashScreen.putExtra("referer", Map.class.getName());
                startActivity(splashScreen);
			}
		});

		// restore the last position and zoom from the settings
		Uri mapRequest = CartoContentProvider.Settings.CONTENT_URI;
		Cursor cursor = getContentResolver().query(mapRequest,// Which
																// columns to
																// return
																// per
																// row
				null,
				// Selection
				// criteria
				null,
				// selection
				// criteria
				// values
				null,
				// Use
				// default
				// sort
				// order
				null);
		// Fallback centre and zoom, used when the settings provider returns no row.
		double lat = 48.21111;
		double lon = 16.378;
		int zoom = 13;
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			lat = cursor.getDouble(cursor
					.getColumnIndex("lastlat"));
			lon = cursor.getDouble(cursor
					.getColumnIndex("lastllon"));
			zoom = cursor.getInt(cursor
					.getColumnIndex("lastzoom"));

		}
		if (cursor != null) {
			cursor.close();
		}

		lastLocation.setLatitude(lat);
		lastLocation.setLongitude(lon);
		mapController.setCenter(new GeoPoint(lat, lon));
		// The stored zoom is applied after the centre and replaces the default of 13 set above.
		mapController.setZoom(zoom);

		// the intent
		parseIntent(getIntent());

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Initial scale label, taken from the fixed table in setScaleText for the restored zoom
		// and the screen density.
		endScale.setText(setScaleText(mapView.getZoomLevel(), metrics.densityDpi) + "");

		// supposed a little padding for the scale views on left and rigth
		// side...
		// leref-part:
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) endScale
				.getLayoutParams();
		// The same margin is used for both labels, on the left of the end label and on the right
		// of the start label.
		int top = mlp.topMargin;
		int marg;
		// Fixed margins for low, medium and high density. Other densities use dpi / 2.03, so 320
		// dpi gives round(157.6) = 158.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			marg = 118;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			marg = 79;
			break;
		case DisplayMetrics.DENSITY_LOW:
			marg = 59;
			break;
		default:
			marg = (int) Math.round(metrics.densityDpi / 2.03);
		}
		FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		parms.setMargins(marg, top, 0, 0);
		endScale.setLayoutParams(parms);
		endScale.requestLayout();

		// right-part
		parms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		parms.setMargins(0, top, marg, 0);
		startScale.setLayoutParams(parms);
		startScale.requestLayout();

		// Only one limit can apply, so at most one zoom button is shown as transparent.
		if (mapView.getZoomLevel() == ZOOM_LEVEL_MAX) {
			zoomIn.setImageResource(R.drawable.zoom_plus_transparent);
		} else if (mapView.getZoomLevel() == ZOOM_LEVEL_MIN) {
			zoomOut.setImageResource(R.drawable.zoom_minus_transparent);
		}

		mapView.setMapListener(new MapListener() {

			@Override
			public boolean onZoom(final ZoomEvent zoomEvent) {
				// The accuracy drawable depends on the zoom level, so the circle is rebuilt on
				// every zoom.
				if (lastLocation != null)
					setAccuracyMarker(lastLocation.getAccuracy());

				// Persists the new zoom so the next onCreate restores it.
				ContentValues updateValues = new ContentValues();
				updateValues.put(
						"lastzoom",
						Integer.valueOf(mapView.getZoomLevel()));
				getContentResolver().update(
						CartoContentProvider.Settings.CONTENT_URI,
						updateValues, "", null);

				DisplayMetrics metrics = getResources().getDisplayMetrics();
				endScale.setText(setScaleText(mapView.getZoomLevel(), metrics.densityDpi) + "");

				// Left padding of 100 pixels on the end label, applied on each zoom.
				endScale.setPadding(100, 0, 0, 0);

				// Between the limits, both buttons go back to their normal drawables.
				if (mapView.getZoomLevel() == ZOOM_LEVEL_MAX) {
					zoomIn.setImageResource(R.drawable.zoom_plus_transparent);
				} else if (mapView.getZoomLevel() == ZOOM_LEVEL_MIN) {
					zoomOut.setImageResource(R.drawable.zoom_minus_transparent);
				} else {
					zoomIn.setImageResource(R.drawable.zoom_plus_button);
					zoomOut.setImageResource(R.drawable.zoom_minus_button);
				}

				return false;
			}

			@Override
			public boolean onScroll(final ScrollEvent scrollEvent) {
				// The centre marker is redrawn on every scroll so it stays at the visible centre.
				setMapCenterMarker();
				return false;
			}
		});

		// activate GPS position (marker)
		// obtain a reference to GPS system service

		LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// One listener serves both the GPS and the network provider; it tells them apart through
		// Location.getProvider.
		mlocListener = new MyLocationListener(mapController);

		// Minimum time and distance of 0 ask for every fix. A provider that does not exist on the
		// device throws IllegalArgumentException, which is only logged here.
		try {
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
					0, mlocListener);
		} catch (IllegalArgumentException ex) {
			Log.w(config.DEBUG_TAG, "GPS unavailable");
		}

		try {
			mlocManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
		} catch (IllegalArgumentException ex) {
			Log.w(config.DEBUG_TAG, "Mobile network position unavailable");
		}

		// Enables pinch zoom. aItemizedOverlay and the ScaleListener above depend on the scale it
		// produces.
		mapView.setMultiTouchControls(true);
		mapView.setLowPerformanceInterface(this);

		// Starts at the no-fix icon until setAccuracyMarker picks one from a real accuracy.
		gpsState.setImageResource(R.drawable.gps_nein_button);

		// Both flags default to true; saved values replace them before onStart builds the
		// layers, and onRestoreInstanceState applies the same values again.
		loadFirstMapPackFlag = true;
		loadToggleableLayers = true;

		if (savedInstanceState != null) {
			// Saved toggle states replace the defaults before onStart uses them to build the
			// layers.
			loadFirstMapPackFlag = savedInstanceState
					.getBoolean(BUNDLE_TOGGLE_MAP);
			loadToggleableLayers = savedInstanceState
					.getBoolean(BUNDLE_TOGGLE_TRACK);

			lockPositionFlag = savedInstanceState.getBoolean(BUNDLE_CENTER);
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs every time a dialog is shown, so the info dialog is refilled with current values
		// even though onCreateDialog builds it only once.
		switch (id) {

		case INFO_DIALOG:
			prepareInfoDialog(dialog);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per id and reused by showDialog until removeDialog discards
		// it.
		Dialog dialog = null;
		switch (id) {
		case INFO_DIALOG:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.main_info_dialog);
			dialog.setTitle("Info");
			return dialog;

		case QUIT_DIALOG:

			// Custom layout with yes and no buttons: yes finishes the activity, no discards the
			// dialog.
			AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
			LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.alertdialog_custom,
					null);
			Button yes = (Button) view.findViewById(R.id.yes_quit);
			Button no = (Button) view.findViewById(R.id.no_quit);
			TextView text = (TextView) view.findViewById(R.id.alert_text);

			text.setText(R.string.quitDialogText);

			customDialog.setView(view);
			final AlertDialog alertDialog = customDialog.create();

			yes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});

			no.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Removing rather than dismissing means the next quit request builds a new
					// dialog.
					removeDialog(QUIT_DIALOG);
				}
			});

			alertDialog.show();

			dialog = alertDialog;
			break;

		case ERROR_DIALOG:
			// build the message Dialog
			AlertDialog.Builder dialog_error = new AlertDialog.Builder(this);
			// Not cancellable, so the OK button is the only way to close it, which clears
			// errorMessage and removes the dialog.
			dialog_error.setMessage(errorMessage);
			dialog_error.setCancelable(false);
			dialog_error.setNeutralButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							errorMessage = "";
							removeDialog(ERROR_DIALOG);
						}
					});
			AlertDialog errorDialog = dialog_error.create();
			dialog = errorDialog;
			break;

		case LEGEND_DIALOG:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.legend_dialog);
			dialog.setTitle(R.string.legend);
			Button closeLegend = (Button) dialog
					.findViewById(R.id.legend_close);
			closeLegend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(LEGEND_DIALOG);
				}
			});

			break;

		case BASEMAP_DIALOG:
			// Lists every available base map as a radio button, sorted by display name, with the
			// current map checked.
			final Dialog basemapDialog = new Dialog(this);
			basemapDialog.setContentView(R.layout.basemapselect);
			basemapDialog.setTitle(R.string.basemap);

			final RadioGroup rg = (RadioGroup) basemapDialog
					.findViewById(R.id.basemapbuttons);

			final BasemapManager basemapManager = BasemapManager
					.getInstance(getApplicationContext());

			String selected = basemapManager.getCurrentMapId();

			// The ids are sorted so that each radio button id maps to the same index both when the
			// dialog is built and when save is clicked.
			final String[] availableMaps = basemapManager.getAvailableMaps()
					.toArray(
							new String[basemapManager.getAvailableMaps().size()]);

			// A null comparator sorts by the strings' natural order.
			Arrays.sort(availableMaps, null); // use natural ordering

			// sort the maps in a TreeMap with the display name as key
			TreeMap<String, Integer> mapNames = new TreeMap<String, Integer>();
			// Display name to index. If two maps share a name, only the later index keeps a
			// button.
			for (int i = 0; i < availableMaps.length; i++) {
				mapNames.put(basemapManager.getMapName(availableMaps[i]), i);
			}

			// create the individual radio buttons and add them
			for (java.util.Map.Entry<String, Integer> entry : mapNames
					.entrySet()) {

				RadioButton rb = new RadioButton(this);
				// The button id is the map's index in availableMaps, which the save handler uses
				// to look up the map id.
				rb.setId(entry.getValue());
				rb.setText(entry.getKey());
				// Pre-checks the button whose id matches the current base map.
				rb.setChecked(selected.equals(availableMaps[entry.getValue()]));
				rb.setButtonDrawable(R.drawable.radiobutton);
				rg.addView(rb);

			}

			Button saveBasemap = (Button) basemapDialog
					.findViewById(R.id.basemap_save);
			saveBasemap.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With no button checked (the current map has none) the current map stays.
					String id = rg.getCheckedRadioButtonId() < 0 ? basemapManager.getCurrentMapId()
							: availableMaps[rg.getCheckedRadioButtonId()];

					// only if another map has been set
					if (!id.equals(basemapManager.getCurrentMapId())) {
						// The new source is swapped into the base tile provider, and the id is
						// stored in config under "BASE_MAP".
						OnlineTileSourceBase basemap = basemapManager
								.setBasemap(id);
						changeBasemap(basemap);

						config.store("BASE_MAP", id);
					}

					// The dialog is discarded after saving, so reopening rebuilds the list from
					// the manager's current state.
					removeDialog(BASEMAP_DIALOG);
				}
			});

			Button closeBasemap = (Button) basemapDialog
					.findViewById(R.id.basemap_cancel);

			closeBasemap.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(BASEMAP_DIALOG);
				}
			});

			dialog = basemapDialog;
			break;
		}

		return dialog;

	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (config.DEBUG) {
			Log.i(config.DEBUG_TAG, "Item selected: " + item.getItemId());
		}
		// Handled items return true after the switch; anything else goes to the superclass.
		switch (item.getItemId()) {

		case R.id.legend:
			showDialog(LEGEND_DIALOG);
			break;

		case R.id.manual:

			// Opens the manual in whatever app handles ACTION_VIEW for that address.
			Intent manualIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mapapp.example/app/app_anleitung.pdf"));
            startActivity(manualIntent);
			break;

		case R.id.imp:
			this.showImpressum();
			break;

		case R.id.basemap:
			this.showDialog(BASEMAP_DIALOG);
			break;

		case R.id.feedback:
			// The manufacturer is prefixed unless the model already starts with it. For example,
			// maker "Maker" with model "Phone 2" gives "Maker Phone 2", while model "Maker Phone
			// 2" stays as it is.
			String myOsVersion = Build.VERSION.RELEASE;
			String myOsModel = Build.MANUFACTURER;
			String myDeviceModel = Build.MODEL;
			String myDevice = myDeviceModel;
			if (!myDeviceModel.startsWith(myOsModel)) {
				myDevice = myOsModel + " " + myDeviceModel;
			}

			// The device string and OS release are appended as query parameters to the feedback
			// page.
			Intent feedbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mapapp.example/app/feedback_user/index.php?smartphone=" + myDevice + "&android=" + myOsVersion));
            startActivity(feedbackIntent);

			break;
		case R.id.hp:
            // The target address is looked up in ExternalLinksConfig under the key "fennerel".
            ExternalLinksConfig externalLinksConfig = ExternalLinksConfig.getInstance(getApplicationContext());

			Intent linksIntent = new Intent(Intent.ACTION_VIEW, externalLinksConfig.getLink("fennerel"));
            startActivity(linksIntent);

            break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates R.menu.map_manu, whose item ids are handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.map_manu, menu);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Saves the scroll offset, zoom, both toggle flags and follow mode.
		outState.putInt(BUNDLE_SCROLLX, mapView.getScrollX());
		outState.putInt(BUNDLE_SCROLLY, mapView.getScrollY());
		outState.putInt(BUNDLE_ZOOM, mapView.getZoomLevel());
		outState.putBoolean(BUNDLE_TOGGLE_MAP, loadFirstMapPackFlag);
		outState.putBoolean(BUNDLE_TOGGLE_TRACK, loadToggleableLayers);
		outState.putBoolean(BUNDLE_CENTER, lockPositionFlag);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (mapView != null && savedInstanceState != null) {
			// getInt returns 0 for a missing key, so 0 is treated as nothing saved.
			if (savedInstanceState.getInt(BUNDLE_ZOOM) != 0) {
				mapView.getController().setZoom(
						savedInstanceState.getInt(BUNDLE_ZOOM));
			}

			// The scroll is restored only when both offsets are nonzero.
			if (savedInstanceState.getInt(BUNDLE_SCROLLX) != 0
					&& savedInstanceState.getInt(BUNDLE_SCROLLY) != 0) {
				mapView.scrollTo(savedInstanceState.getInt(BUNDLE_SCROLLX),
						savedInstanceState.getInt(BUNDLE_SCROLLY));
			}
			// Reapplies the same toggle values that onCreate already read from this bundle.
			loadFirstMapPackFlag = savedInstanceState
					.getBoolean(BUNDLE_TOGGLE_MAP);
			loadToggleableLayers = savedInstanceState
					.getBoolean(BUNDLE_TOGGLE_TRACK);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// stop the CartoDownloadService
		stopService(
				new Intent(getApplicationContext(), CartoDownloadService.class));
		// stop GPS system service
		LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Stops both location providers, since one listener was registered for both.
		mlocManager.removeUpdates(mlocListener);
		// setPositionMarker, setMapCenterMarker, setAccuracyMarker and the listener all check
		// mapView for null, so late callbacks do nothing after this.
		mapView = null;
		super.onDestroy();

	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onStart() {

		// The controller is fetched again from the current mapView before any overlay is built.
		mapController = mapView.getController();
		// Follow mode always starts off after the activity becomes visible.
		lockPositionFlag = false;

		// reload the GPX data
		try {
			// Reloads the active GPX data before the path and waypoint layers are rebuilt below.
			// Only the import-limit case is shown to the user; the other failures are only logged.
			geoManager.update();
		} catch (FileNotFoundException e) {
			Log.e(config.DEBUG_TAG,
					"GPX file not found: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(config.DEBUG_TAG, e.getMessage());
			e.printStackTrace();
		} catch (GPXParseException e) {
			Log.e(config.DEBUG_TAG,
					"Cannot parse GPX: " + e.getMessage());
			e.printStackTrace();
		} catch (GPXImportLimitExceededException e) {
			// The gpx_too_large string is formatted with the exception message.
			errorMessage = String.format(
					getResources().getString(R.string.gpx_too_large),
					e.getMessage());
			showDialog(ERROR_DIALOG);
			Log.e(config.DEBUG_TAG, "GPX import limit exceeded");
		}

		OverlayManager overlays = mapView.getOverlayManager();

		BasemapManager basemapManager = BasemapManager
				.getInstance(getApplicationContext());

		// The base map comes from BasemapManager's default. The provider is kept in tilesource so
		// that changeBasemap can later swap its source.
		OnlineTileSourceBase basemap = basemapManager.getDefaultMap();

		tilesource = new MapTileProviderBasic(getApplicationContext(), basemap);
		// Tiles that finish loading invalidate the map, so they appear without waiting for other
		// input.
		tilesource.setTileRequestCompleteHandler(new SimpleInvalidationHandler(
				mapView));
		overlays.setTilesOverlay(new TilesOverlay(tilesource,
				new DefaultResourceProxyImpl(getApplicationContext())));

		// tiles fetched from the memory card
		buildTilesLayer();

		// The accuracy overlay is added before the GPX layers so the circle draws beneath tracks
		// and pins.
		accuracyOverlay = new aItemizedOverlay(getApplicationContext(),
				new ArrayList<OverlayItem>(), null);
		overlays.add(accuracyOverlay);
		if (lastLocation != null) {
			setAccuracyMarker(lastLocation.getAccuracy());
		}

		// Always put building the Toggleable Layers in front of the Position & Marker Overlays, 
		// so these pins remain top most in view.
		buildToggleableLayers(overlays);

		// Added after the GPX layers so the position marker draws above them.
		positionOverlay = new aItemizedOverlay(getApplicationContext(),
				new ArrayList<OverlayItem>(), null);
		overlays.add(positionOverlay);
		setPositionMarker();

		// Added last so the centre marker is the top overlay.
		markerOverlay = new aItemizedOverlay(getApplicationContext(),
				new ArrayList<OverlayItem>(), null);
		overlays.add(markerOverlay);
		setMapCenterMarker();

		mapView.invalidate();

		super.onStart();
	}

	// clean up the overlays added in onStart
	@Override
	protected void onStop() {
		if (config.DEBUG)
			Log.i(config.DEBUG_TAG, "onStop executed!");
		// Detaches every overlay, then empties the list, so the next onStart builds the stack from
		// scratch instead of adding duplicates.
		mapView.getOverlayManager().onDetach(mapView);
		mapView.getOverlayManager().clear();
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// restart fader to clear controls
		if (!fadeViewsVisible) {
			// Activity touches, which are the ones no view consumed, bring hidden icons back. If
			// the icons are already visible, a touch only postpones their next fade.
			for (View v : fadeViews) {
				v.startAnimation(fadeIn);
			}
		} else {
			resetFadeAnimation();
		}

		return super.onTouchEvent(event);
	}

	// Mapview has a low performance
	@Override
	public void onLowPerformance() {
		// Logs only in debug builds; nothing else reacts to low performance.
		if (config.DEBUG) {
			Log.i(config.DEBUG_TAG, "Low Performance reported from MapView");
		}
	}

	// gets in touch with intent results
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each handled request only acts on RESULT_HOME_NEW_POSITION. The position arrives as
		// "lat" and "lon" in microdegrees, defaulting to 0.
		if (config.DEBUG) {
			Log.i(config.DEBUG_TAG,"resultCode receivied: " + resultCode);
		}

		// 1: waypoint added, 10: GPX selected, 9: map selected
		if (requestCode == ActivityCodes.WAYPOINT_ADMIN_REQUEST) {
			// The waypoint screen and the GPX list both return a point to centre on.
			if (resultCode == ActivityCodes.RESULT_HOME_NEW_POSITION) {
				int latE6 = data.getIntExtra("lat", 0);
				int lonE6 = data.getIntExtra("lon", 0);
				setPosition(latE6, lonE6);
			}
		} else if (requestCode == ActivityCodes.GPX_SELECT) {
			if (resultCode == ActivityCodes.RESULT_HOME_NEW_POSITION) {
				int latE6 = data.getIntExtra("lat", 0);
				int lonE6 = data.getIntExtra("lon", 0);
				setPosition(latE6, lonE6);
			}
		} else if (requestCode == ActivityCodes.MAP_SELECT) {
			if (resultCode == ActivityCodes.RESULT_HOME_NEW_POSITION) {

				// Picks a zoom that makes the selected map's extent fit the screen, then centres
				// on its point.
				Display display = getWindowManager().getDefaultDisplay();
				int h = display.getHeight();
				h -= 40; // reduce due to status bar etc.
				int w = display.getWidth();
				// Both axes start at level 15 with factor 3.15. Each doubling of the factor lowers
				// the level by one until the screen side times the factor reaches the extent. For
				// example, width 480 and east_dif 5000 give 1512, then 3024, then 6048, so level
				// 13.
				int zoomtempw = 15;
				int zoomtemph = 15;
				double scaleFactor = 3.15;
				int latE6 = data.getIntExtra("lat", 0);
				int lonE6 = data.getIntExtra("lon", 0);

				double east_diff = data.getDoubleExtra(
						"east_dif", 0);

				double north_diff = data.getDoubleExtra(
						"north_dif", 0);

				// zoom out until the map extent fits the display
				while (w * scaleFactor < east_diff) {
					scaleFactor *= 2;
					zoomtempw -= 1;
				}

				scaleFactor = 3.15;
				while (h * scaleFactor < north_diff) {
					scaleFactor *= 2;
					zoomtemph -= 1;
				}

				int zoom;
				// The lower of the two levels wins, so the extent fits on both axes.
				if (zoomtemph < zoomtempw) {
					zoom = zoomtemph;
				} else {
					zoom = zoomtempw;
				}
				// The zoom is set before centring.
				mapController.setZoom(zoom);
				setPosition(latE6, lonE6);
			}
		}
	}

	private void showImpressum() {

		Intent impressum = new Intent().setComponent(new ComponentName(
				getApplicationContext(), Impressum.class));
		// Opens the imprint screen with IMPRESSUM_DISPLAY as its request code.
		startActivityForResult(impressum, ActivityCodes.IMPRESSUM_DISPLAY);

	}

	/**
	 * Installs the click handlers for the two toggle icons. The map toggle hides the newest
	 * archive map; the track toggle shows or hides all GPX layers.
	 */
	private void initToggleIcons() {
		// change map icon
		imageToggleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetFadeAnimation();

				if (config.DEBUG) {
					Log.i(config.DEBUG_TAG, "Toggle clicked!");
				}

				// Each tap flips the flag, shows a toast and swaps the icon. It then always
				// rebuilds the archive layer with the new setting.
				if (loadFirstMapPackFlag) {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.topmost_map_off, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, TOAST_OFFSET);

					TextView view = (TextView) toast.getView().findViewById(
							android.R.id.message);

					if (view != null) {
						view.setGravity(Gravity.CENTER);
						view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TOAST_TEXT_SIZE);

					}

					toast.show();

					imageToggleView.setImageResource(R.drawable.mapchange1_button);
					loadFirstMapPackFlag = false;

				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.topmost_map_on, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, TOAST_OFFSET);

					TextView view = (TextView) toast.getView().findViewById(
							android.R.id.message);
					if (view != null) {
						view.setGravity(Gravity.CENTER);
						view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TOAST_TEXT_SIZE);

					}

					toast.show();

					imageToggleView.setImageResource(R.drawable.mapchange_button);
					loadFirstMapPackFlag = true;

				}

				// Replaces the archive overlay at index 0 with one built for the new flag value.
				buildTilesLayer();
				mapView.invalidate();
			}
		});

		// change track icon
		trackToggleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetFadeAnimation();
				// The centre marker is taken out first and re-added at the end. Layers re-added in
				// between then land before it, and it stays the top overlay.
				OverlayManager manager = mapView.getOverlayManager();

				manager.remove(markerOverlay); // Remove waypoints during toggle
				// since adding after the build
				// call changes the order of the manager
				// (toggable overlays not being at the
				// correct index)

				if (loadToggleableLayers == true) {
					// Hides the layers: each stored index is detached from the map, then removed.
					loadToggleableLayers = false;
					trackToggleView.setImageResource(R.drawable.trackchange1_button);
					// remove overlays

					while (!toggleableLayers.empty()) {
						// Indices come off highest first, so removing one never shifts the
						// positions of those still to be removed.
						int index = toggleableLayers.pop();
						manager.get(index).onDetach(mapView);
						manager.remove(index);
					}
				} else {
					// Rebuilt layers are appended at the end of the list, which at this point is
					// after the position overlay.
					loadToggleableLayers = true;
					trackToggleView.setImageResource(R.drawable.trackchange_button);

					buildToggleableLayers(manager);
				}

				manager.add(markerOverlay);

				mapView.invalidate();

			}
		});

	}

	/**
	 * Only intents with a MIME type do anything. ACTION_VIEW imports the GPX file at the data Uri;
	 * any other action recentres the map when both "lat" and "lon" extras are present.
	 */
	private void parseIntent(Intent intent) {
		if (intent != null) {
			String type = intent.getType();
			Resources res = getResources();
			Log.i(config.DEBUG_TAG,
					"Intent " + type + " " + intent.getAction());

			if (type != null) {
				String action = intent.getAction();
				if (action != null && action.equals(Intent.ACTION_VIEW)) {
					// user wants to import GPX
					Uri uri = intent.getData();

					if (config.DEBUG)
						Log.i(config.DEBUG_TAG, "Import GPX " + uri);
					try {
						// Each failure type gets its own message, formatted with the Uri and shown
						// in the error dialog.
						geoManager.importGPX(uri);
					} catch (FileNotFoundException e) {
						errorMessage = String
								.format(res.getString(R.string.gpx_not_found),
										uri.toString());
						showDialog(ERROR_DIALOG);
						Log.e(config.DEBUG_TAG,
								"Cannot import GPX file " + uri.toString());
						e.printStackTrace();
					} catch (IOException e) {
						errorMessage = String.format(
								res.getString(R.string.gpx_io_exception),
								uri.toString());
						showDialog(ERROR_DIALOG);
						e.printStackTrace();
					} catch (GPXParseException e) {
						errorMessage = String
								.format(res.getString(R.string.invalid_gpx),
										uri.toString());
						showDialog(ERROR_DIALOG);
						Log.e(config.DEBUG_TAG,
								"GPX file " + uri.toString()
										+ " contains errors: " + e.getMessage());
						e.printStackTrace();
					} catch (GPXImportLimitExceededException e) {
						errorMessage = String
								.format(res.getString(R.string.gpx_too_large),
										uri.toString());
						showDialog(ERROR_DIALOG);
						Log.e(config.DEBUG_TAG,
								"GPX file " + uri.toString()
										+ " is too large to be imported");
						e.printStackTrace();

					}
				} else {

					Bundle extras = intent.getExtras();
					// app called with a position: show it as map
					// center!
					if (extras != null && extras.containsKey("lat") && extras.containsKey("lon")) {
						// Extras are microdegrees, the same format setPosition takes.
						int latE6 = extras.getInt("lat", 0);
						int lonE6 = extras.getInt("lon", 0);
						setPosition(latE6, lonE6);
					}
				}
			}

		}
	}

	/**
	 * Fills the info dialog with current values. It also keeps its text views in fields, so
	 * MyLocationListener can update them while the dialog stays open.
	 */
	private void prepareInfoDialog(Dialog d) {
		final Dialog dialog = d;

		if (config.DEBUG) {
			Log.i(config.DEBUG_TAG, "Dialog prepared");
		}

		// These fields stay set after the dialog is dismissed, because the dialog object is reused
		// rather than rebuilt.
		infoBox_provider_accuracy = (TextView) dialog.findViewById(R.id.provider_accuracy_value);
		infoBox_gps_accuracy = (TextView) dialog.findViewById(R.id.gps_accuracy_value);
		infoBox_lat = (TextView) dialog.findViewById(R.id.latitude_value);
		infoBox_lon = (TextView) dialog.findViewById(R.id.longitude_value);
		infoBox_altitude = (TextView) dialog.findViewById(R.id.altitude_value);
		infoBox_speed = (TextView) dialog.findViewById(R.id.speed_value);

		TextView zoomLevel = (TextView) dialog.findViewById(R.id.zoomlevel_value);
		Button infoBox_close = (Button) dialog.findViewById(R.id.close);

		// The zoom and the centre coordinates describe the visible map, not the last fix.
		zoomLevel.setText(String.valueOf(mapView.getZoomLevel()));

		// Microdegrees are rounded to three decimals. For example, 48211110 times 0.001 is
		// 48211.11, which rounds to 48211, and times 0.001 gives "48.211°".
		infoBox_lon.setText(formatNumber(Math.round(mapView.getMapCenter().getLongitudeE6() * 0.001d) * 0.001, "0.000") + "\u00B0");

		infoBox_lat.setText(formatNumber(Math.round(mapView.getMapCenter().getLatitudeE6() * 0.001d) * 0.001, "0.000") + "\u00B0");

		// Every field starts as not available; a fix then fills the accuracy field for its own
		// provider, altitude and speed.
		infoBox_provider_accuracy.setText(R.string.notavailable);
		infoBox_gps_accuracy.setText(R.string.notavailable);
		infoBox_altitude.setText(R.string.notavailable);
		infoBox_speed.setText(R.string.notavailable);

		if (lastLocation != null) {
			// check for provider before refilling the fields
			if (lastLocation.getProvider().equals("gps")) {
				infoBox_gps_accuracy.setText(formatNumber(lastLocation.getAccuracy(), "0.0") + " m");
			} else if (lastLocation.getProvider().equals("network")) {
				infoBox_provider_accuracy.setText(formatNumber(lastLocation.getAccuracy(), "0.0") + " m");
			}

			// Altitude is rounded to whole metres.
			infoBox_altitude.setText(formatNumber(Math.round((lastLocation.getAltitude())), "0") + " m");
			// m/s times 3.6 gives km/h, so 2.5 m/s shows "9.0 km/h".
			infoBox_speed.setText(formatNumber(lastLocation.getSpeed() * 3.6, "0.0") + " km/h");
		}

		infoBox_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissed, not removed, so the same dialog and its cached fields are reused next
				// time.
				dialog.dismiss();
			}
		});

	}

	/**
	 * Does nothing while the GPX layers are toggled off. Otherwise it appends the path overlays,
	 * then the waypoint overlays, and records each one's index.
	 */
	private void buildToggleableLayers(OverlayManager overlays) {

		if (loadToggleableLayers) {
			// The stack only ever describes the most recent build.
			toggleableLayers.clear();
			for (PathOverlay overlay : buildPathLayers()) {
				// The size before adding is the index the new overlay will get.
				toggleableLayers.push(overlays.size());
				overlays.add(overlay);
			}

			for (ItemizedIconOverlay<OverlayItem> overlay : buildWaypointLayers()) {
				toggleableLayers.push(overlays.size());
				overlays.add(overlay);
			}

		}
	}

	/**
	 * Builds two waypoint overlays that share one tap listener: one for local waypoints and one
	 * for waypoints from GPX files. The GPX overlay is returned second, so it draws above the
	 * local one.
	 */
	private Iterable<ItemizedIconOverlay<OverlayItem>> buildWaypointLayers() {
		List<ItemizedIconOverlay<OverlayItem>> overlays = new LinkedList<ItemizedIconOverlay<OverlayItem>>();

		Resources res = getResources();
		// A new listener per build also restarts its nStarted counter.
		ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener = new myItemGestureListener<OverlayItem>();

		ItemizedIconOverlay<OverlayItem> localWaypointOverlay = new aItemizedOverlay(
				getApplicationContext(), new ArrayList<OverlayItem>(),
				pOnItemGestureListener);

		ItemizedIconOverlay<OverlayItem> gpxWaypointOverlay = new aItemizedOverlay(
				getApplicationContext(), new ArrayList<OverlayItem>(),
				pOnItemGestureListener);

		// The waypoint id becomes the item uid, which the tap listener uses to tell local and GPX
		// waypoints apart.
		for (String uid : geoManager.getActiveWaypointIds()) {
			WayPoint wp = geoManager.getWayPoint(uid);

			Drawable marker;
			if (wp.isLocal()) {
				marker = res.getDrawable(R.drawable.waypoint);
			} else {
				marker = res.getDrawable(R.drawable.gpx_waypoint);
			}

			GeoPoint p = new GeoPoint(wp.getLatE6(), wp.getLonE6());
			OverlayItem markerItem = new OverlayItem(uid, wp.getName(),
					wp.getDescription(), p);
			markerItem.setMarker(marker);

			// Local markers are anchored at their bottom centre and GPX markers at their centre.
			if (wp.isLocal()) {
				markerItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
			} else {
				markerItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
			}

			if (wp.isLocal()) {
				localWaypointOverlay.addItem(markerItem);
			} else {
				gpxWaypointOverlay.addItem(markerItem);
			}
		}

		overlays.add(localWaypointOverlay);
		overlays.add(gpxWaypointOverlay);

		return overlays;
	}

	/**
	 * Turns each active track segment and route into its own coloured path overlay, with stroke
	 * widths scaled by screen density.
	 */
	private Iterable<PathOverlay> buildPathLayers() {
		List<PathOverlay> overlays = new LinkedList<PathOverlay>();

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Densities without a case, such as extra-extra-high, keep the unscaled config widths.
		float pathStrokeWidth = config.PATH_STROKE_WIDTH;
		float pathStrokeWidthDown = config.PATH_STROKE_WIDTH_DOWN;
		// For example, high density multiplies both widths by scaleFactor[2] = 1.25.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			pathStrokeWidth = config.PATH_STROKE_WIDTH * scaleFactor[2];
			pathStrokeWidthDown = config.PATH_STROKE_WIDTH_DOWN * scaleFactor[2];
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			pathStrokeWidth = config.PATH_STROKE_WIDTH * scaleFactor[1];
			pathStrokeWidthDown = config.PATH_STROKE_WIDTH_DOWN * scaleFactor[1];
			break;
		case DisplayMetrics.DENSITY_LOW:
			pathStrokeWidth = config.PATH_STROKE_WIDTH * scaleFactor[0];
			pathStrokeWidthDown = config.PATH_STROKE_WIDTH_DOWN * scaleFactor[0];
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			pathStrokeWidth = config.PATH_STROKE_WIDTH * scaleFactor[3];
			pathStrokeWidthDown = config.PATH_STROKE_WIDTH_DOWN * scaleFactor[3];
			break;
		default:
			break;
		}

		for (String id : geoManager.getActiveTrackIds()) {
			Track tr = geoManager.getTrack(id);

			for (Path segment : tr.getSegments()) {
				// one overlay per segment, coloured by its climb type
				// (2: up, 3: down)

				int colour;
				float stroke;

				// Descending segments get their own colour and the down stroke width; every other
				// type uses the normal width.
				switch (segment.getType()) {
				case Path.CLIMB_UP:
					colour = config.COLOUR_CLIMB_UP;
					stroke = pathStrokeWidth;
					break;
				case Path.CLIMB_DOWN:
					colour = config.COLOUR_CLIMB_DOWN;
					stroke = pathStrokeWidthDown;
					break;
				default:
					colour = config.COLOUR_FLAT;
					stroke = pathStrokeWidth;
					break;
				}

				ExtendedPathOverlay overlay = new ExtendedPathOverlay(colour, stroke,
						this);
				for (LocationPoint p : segment.getPoints()) {
					overlay.addPoint(p.getLatE6(), p.getLonE6());
				}

				// descending segments are drawn first, below the others
				switch (segment.getType()) {
				case Path.CLIMB_UP:
					overlays.add(overlay);
					break;
				case Path.CLIMB_DOWN:
					// Descending segments are put at the front of the list, so they are added to
					// the map first and draw under the rest.
					overlays.add(0, overlay);
					break;
				default:
					overlays.add(overlay);
					break;
				}
			}
		}

		// Routes get one overlay each, coloured by route type but always drawn with the normal
		// stroke width, after all track segments.
		for (String id : geoManager.getActiveRouteIds()) {
			Route rt = geoManager.getRoute(id);

			int colour;
			switch (rt.getType()) {
			case Path.CLIMB_UP:
				colour = config.COLOUR_CLIMB_UP;
				break;
			case Path.CLIMB_DOWN:
				colour = config.COLOUR_CLIMB_DOWN;
				break;
			default:
				colour = config.COLOUR_FLAT;
				break;
			}

			ExtendedPathOverlay overlay = new ExtendedPathOverlay(colour,
					pathStrokeWidth, this);
			for (LocationPoint p : rt.getPoints()) {
				overlay.addPoint(p.getLatE6(), p.getLonE6());
			}

			overlays.add(overlay);
		}

		return overlays;
	}

	private void setPosition(int latE6, int lonE6) {
		if (config.DEBUG) {
			Log.i(config.DEBUG_TAG, "Lat and Long receivied: " + latE6 + " / "
					+ lonE6);
		}
		// This GeoPoint constructor takes microdegree integers.
		mapController.setCenter(new GeoPoint(latE6, lonE6));
	}

	/**
	 * Replaces the position marker with a new one at lastLocation. It depends on positionOverlay
	 * having been created in onStart.
	 */
	private void setPositionMarker() {

		if (lastLocation != null && mapView != null) {
			if (config.DEBUG) {
				Log.i(config.DEBUG_TAG, "setting Position marker to last location...");
			}

			// Removes the previous marker so the overlay holds at most one position item.
			if (positionMarker != null) {
				positionOverlay.removeItem(positionMarker);
			}

			positionMarkerDrawable = getResources().getDrawable(	R.drawable.gps_position_animated);

			positionMarker = new OverlayItem("Position Marker", "Description of my Marker", new GeoPoint(lastLocation.getLatitude(),lastLocation.getLongitude()));

			positionMarker.setMarker(positionMarkerDrawable);
			positionMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
			positionOverlay.addItem(positionMarker);

			mapView.invalidate();

			if (config.DEBUG) {
				Log.i(config.DEBUG_TAG, "setting Position marker... finished");
			}
		}

	}

	// Map Center Position: marker display to click waypoint anywhere on the map
	private void setMapCenterMarker() {

		// Clears the overlay and places one marker at the current map centre, which onScroll calls
		// to keep in step.
		if (mapView != null) {
			markerOverlay.removeAllItems();
			Drawable posMarker = getResources().getDrawable(
					R.drawable.display_mitte);

			// Multiplying by 0.000001 turns the centre's microdegrees into degrees for this
			// constructor.
			OverlayItem mapCenterMarker = new OverlayItem("Map Center Marker",
					"Description of my Marker", new GeoPoint(mapView
							.getMapCenter().getLatitudeE6() * 0.000001,
							mapView.getMapCenter().getLongitudeE6() * 0.000001));

			mapCenterMarker.setMarker(posMarker);
			mapCenterMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
			markerOverlay.addItem(mapCenterMarker);

			mapView.invalidate();
		}

	}

	// current position (marker display)
	private void setAccuracyMarker(float accuracy) {
		// Replaces the accuracy circle and updates the GPS status icon from the accuracy in
		// metres.
		if (lastLocation != null && mapView != null) {
			if (config.DEBUG) {
				Log.i(config.DEBUG_TAG, "setting Accuracy marker...");
			}
			// The old circle is always removed, so an accuracy outside the drawn range leaves no
			// circle at all.
			if (accuracyMarker != null) {
				// delete Acc. marker & overlay before
				accuracyOverlay.removeItem(accuracyMarker);
			}

			Resources res = getResources();

			// A circle is drawn only at zoom 11 to 15, and only when accuracy is above that
			// level's threshold (500, 250, 100, 50 and 25 respectively) and at most 1000.
			if (((mapView.getZoomLevel() == 11) && (accuracy > 500) && (accuracy <= 1000))
					|| ((mapView.getZoomLevel() == 12) && (accuracy > 250) && (accuracy <= 1000))
					|| ((mapView.getZoomLevel() == 13) && (accuracy > 100) && (accuracy <= 1000))
					|| ((mapView.getZoomLevel() == 14) && (accuracy > 50) && (accuracy <= 1000))
					|| ((mapView.getZoomLevel() == 15) && (accuracy > 25) && (accuracy <= 1000))) {
				// Default drawable, used when none of the chains below matches. For example, zoom
				// 13 with accuracy 150 passes the check above but matches nothing below.
				Drawable marker = res.getDrawable(R.drawable.gps_genauigkeit_26);

				// aktuellen Zoomlevel im Marker berücksichtigen
				if (mapView.getZoomLevel() == 15 && accuracy > 500) {
					// At most one of the zoom chains below can match, since each tests a different
					// level. For example, zoom 14 with accuracy 300 picks gps_genauigkeit_105.
					marker = res.getDrawable(R.drawable.gps_genauigkeit_420);
				} else if (mapView.getZoomLevel() == 15 && accuracy > 250) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_210);
				} else if (mapView.getZoomLevel() == 15 && accuracy > 100) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_105);
				} else if (mapView.getZoomLevel() == 15 && accuracy > 75) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_42);
				} else if (mapView.getZoomLevel() == 15 && accuracy > 50) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_31);
				} else if (mapView.getZoomLevel() == 15 && accuracy > 0) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_21);
				}

				if (mapView.getZoomLevel() == 14 && accuracy > 500) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_210);
				} else if (mapView.getZoomLevel() == 14 && accuracy > 250) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_105);
				} else if (mapView.getZoomLevel() == 14 && accuracy > 100) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_52);
				} else if (mapView.getZoomLevel() == 14 && accuracy > 75) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_21);
				} else if (mapView.getZoomLevel() == 14 && accuracy > 50) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_16);
				}

				if (mapView.getZoomLevel() == 13 && accuracy > 500) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_105);
				} else if (mapView.getZoomLevel() == 13 && accuracy > 250) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_52);
				}

				if (mapView.getZoomLevel() == 12 && accuracy > 500) {
					marker = res.getDrawable(R.drawable.gps_genauigkeit_52);
				}

				// The circle is centred on lastLocation, not on the location that supplied the
				// accuracy value.
				accuracyMarker = new OverlayItem("Accuracy Marker",
						"Description of my Marker", new GeoPoint(lastLocation
								.getLatitude(), lastLocation.getLongitude()));
				accuracyMarker.setMarker(marker);
				accuracyMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
				accuracyOverlay.addItem(accuracyMarker);
			}

			// GPS state icon by accuracy
			if (accuracy <= 25) {
				// At most 25 m gives the first icon, at most 100 m the second, and anything worse
				// the third. A disabled provider also sets the third icon.
				gpsState.setImageResource(R.drawable.gps_ja_button);
			} else if (accuracy <= 100) {
				gpsState.setImageResource(R.drawable.gps_schlecht_button);
			} else {
				gpsState.setImageResource(R.drawable.gps_nein_button);
			}

			mapView.invalidate();
			if (config.DEBUG) {
				Log.i(config.DEBUG_TAG, "setting Accuracy marker... finished");
			}

		}

	}

	// Tiles overlays built from the downloaded map archives
	private void buildTilesLayer() {

		// Collects the zip paths of every active map, newest download first. If the topmost map is
		// toggled off, the first row is skipped. The paths are then wrapped into one
		// archive-backed tiles overlay placed at index 0.
		List<String> overlayArchiveResources = new ArrayList<String>();
		Uri mapRequest = CartoContentProvider.Maps.CONTENT_URI; // Request
																// columns

		Cursor cursor = getContentResolver().query(mapRequest,// Which
																// columns to
																// return
																// per
																// row
				null,
				// Selection
				// criteria
				"active=1",
				// selection
				// criteria
				// values
				null,
				// newest
				// downloads
				// first
				"downloaddate DESC");

		// Once the first row has been skipped, this stays true so every later row is used.
		boolean mapLeftOut = false;

		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				// the newest map is left out if the topmost map is toggled off
				if (mapLeftOut || loadFirstMapPackFlag) {
					// Each row names "files" archives, built as path + filename + index + ".zip".
					// For example, files = 3 gives name0.zip, name1.zip and name2.zip.
					int anzahl = cursor.getInt(cursor
							.getColumnIndex("files"));
					String dateiPfad = cursor.getString(cursor
							.getColumnIndex("path"));
					String dateiName = cursor.getString(cursor
							.getColumnIndex("filename"));

					for (int i = 0; i < anzahl; i++) {
						Log.i("map Controller", "Added Map " + dateiPfad
								+ dateiName + i + ".zip");
						overlayArchiveResources.add(dateiPfad + dateiName + i+ ".zip");
					}
				} else {
					mapLeftOut = true;
				}
			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}

		OverlayManager manager = mapView.getOverlayManager();

		// Right after onStop has cleared the list there is nothing to replace. Later calls swap
		// out the overlay at index 0.
		if (manager.size() > 0) {
			mapView.getOverlayManager().get(TILES_OVERLAY).onDetach(mapView);
			mapView.getOverlayManager().remove(TILES_OVERLAY);
		}

		List<MapTileModuleProviderBase> overlayFileProvider = new ArrayList<MapTileModuleProviderBase>(
				2);
		IArchiveFile[] overlayFileArchive;
		// One tile source serves every archive: zoom 8 to 16, 256-pixel tiles, ".jpg" names.
		final myTileSource overlayFileTileSource = new myTileSource(
				"map", null, 8, 16,
				256, ".jpg");
		File overlayFile;
		final IRegisterReceiver receiver = new SimpleRegisterReceiver(
				getApplicationContext());

		for (String path : overlayArchiveResources) {
			// check for (existing) archive overlayFile resources
			overlayFile = new File(path);
			// Archives not found on storage are skipped, so a row may contribute fewer providers
			// than its file count.
			if (overlayFile != null && overlayFile.exists()) {
				overlayFileArchive = new IArchiveFile[1];
				overlayFileArchive[0] = ArchiveFileFactory.getArchiveFile(overlayFile);
				overlayFileProvider.add(new MapTileFileArchiveProvider(
						receiver, overlayFileTileSource, overlayFileArchive));
			}

		}

		MapTileProviderBase overlayFileProviderArray = new MapTileProviderArrayExtended(
				overlayFileTileSource, null,
				overlayFileProvider.toArray(new MapTileModuleProviderBase[overlayFileProvider.size()]));
		// Uses the map view's own handler, so tiles read from the archives trigger a redraw.
		overlayFileProviderArray.setTileRequestCompleteHandler(mapView
				.getTileRequestCompleteHandler());

		final TilesOverlay tilesOverlay = new TilesOverlay(
				overlayFileProviderArray, getApplicationContext());
		// A transparent loading background lets the base map show through where archive tiles are
		// missing or still loading.
		tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);

		if (config.DEBUG) {
			Log.i(config.DEBUG_TAG, "Added Tiles Overlay!");
		}

		// Index 0 puts the archive tiles under the accuracy, GPX and marker overlays.
		mapView.getOverlayManager().add(TILES_OVERLAY, tilesOverlay);
	}

	/**
	 * MyLoctionListener
	 * 
	 * Listens for incoming location updates, refreshes the info dialog
	 * fields and the position and accuracy markers.
	 * 
	 */
	public class MyLocationListener implements LocationListener {

		/**
		 * The controller passed in from onCreate, used to recentre while follow mode is on.
		 */
		private MapController mapController;

		public MyLocationListener(MapController mapController) {
			this.mapController = mapController;

		}

		/**
		 * Time of the last GPS fix in milliseconds; 0 means no GPS fix yet. Network fixes refresh
		 * the coordinate fields only once GPS has been silent longer than config.GPSTIMEOUT.
		 */
		private long lastGPSSignal = 0L;

		@Override
		public void onLocationChanged(Location loc) {

			if (loc.getProvider().equals("gps")) {
				lastGPSSignal = System.currentTimeMillis();
			}

			if (config.DEBUG) {
				Log.i(config.DEBUG_TAG, "new Location from Provider "
						+ lastLocation.getProvider() + " received with acc "
						+ lastLocation.getAccuracy() + " for InfoBoxField: "
						+ String.valueOf(infoBox_provider_accuracy));
			}
			// save new location data
			lastLocation = loc;

			// center map on current position
			if (lockPositionFlag == true) {
				// Follow mode recentres on every fix from either provider.
				mapController.setCenter(new GeoPoint(loc.getLatitude(), loc
						.getLongitude()));
			}

			// infobox get new accuracy values (gps or network)
			if (infoBox_gps_accuracy != null && lastLocation.getProvider().equals("gps") && lastLocation != null) {
				// Only the accuracy field for the fix's own provider is updated.
				infoBox_gps_accuracy.setText(formatNumber(lastLocation.getAccuracy(), "0.0") + " m");
			}

			if (infoBox_provider_accuracy != null && lastLocation.getProvider().equals("network") && lastLocation != null) {

				infoBox_provider_accuracy.setText(formatNumber(
						lastLocation.getAccuracy(), "0.0") + " m");
			}

			// mobile network provider update
			// GPS signal not available / no update from satellite within
			// GPSTIMEOUT

			if (lastLocation.getProvider().equals("network")) {

				if (lastGPSSignal == 0
						|| (System.currentTimeMillis() - lastGPSSignal) > config.GPSTIMEOUT) {
					if (infoBox_lat != null && mapView != null) {
						// The coordinate fields show the map centre, not the fix, matching what
						// prepareInfoDialog writes.
						infoBox_lat.setText(formatNumber(Math.round(mapView.getMapCenter().getLatitudeE6() * 0.001d) * 0.001, "0.000") + "\u00B0");
					}

					if (infoBox_lon != null && mapView != null) {
						infoBox_lon.setText(formatNumber(Math.round(mapView.getMapCenter().getLongitudeE6() * 0.001d) * 0.001, "0.000") + "\u00B0");
					}

				}
			} else if (lastLocation.getProvider().equals("gps")){
				// GPS signal available

				// infobox - get new Latitude & Longitude
				if (infoBox_lat != null && mapView != null) {
					infoBox_lat.setText(formatNumber(Math.round(mapView
							.getMapCenter().getLatitudeE6() * 0.001d) * 0.001,
							"0.000")
							+ "\u00B0");
				}

				if (infoBox_lon != null && mapView != null) {
					infoBox_lon.setText(formatNumber(
							Math.round(mapView.getMapCenter().getLongitudeE6()
									* 0.001d) * 0.001, "0.000")
							+ "\u00B0");
				}
			}

			// infobox - get new speed & altitude values
			if (infoBox_speed != null && mapView != null) {
				// Speed and altitude are refreshed on every fix from either provider.
				infoBox_speed.setText(formatNumber(lastLocation.getSpeed() * 3.6, "0.0") + " km/h");
			}

			if (infoBox_altitude != null && mapView != null) {
				infoBox_altitude.setText(formatNumber(
						Math.round((lastLocation.getAltitude())), "0") + " m");
			}

			// Stores the fix in settings, where the follow button and the next onCreate read it
			// back.
			ContentValues updateValues = new ContentValues();
			updateValues.put("lastlat",loc.getLatitude());
			updateValues.put("lastllon",loc.getLongitude());
			getContentResolver().update(
					CartoContentProvider.Settings.CONTENT_URI, updateValues, "",
					null);

			// Accuracy is drawn before the position marker; both read lastLocation, which was just
			// set to this fix.
			setAccuracyMarker(loc.getAccuracy());
			setPositionMarker();
		}

		public void onProviderDisabled(String provider) {

			// Fires for either provider and resets the icon to no fix until the next accuracy
			// update.
			gpsState.setImageResource(R.drawable.gps_nein_button);
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	private String formatNumber(double value, String formatString) {

		// A DecimalFormat built from a pattern alone uses the default locale's symbols. For
		// example, "0.0" turns 12.34 into "12.3", or "12,3" where the decimal sign is a comma.
		DecimalFormat formatter = new DecimalFormat(formatString);
		return formatter.format(value);

	}

	private void resetFadeAnimation() {

		// Cancels any pending fade and schedules a new one FADE_TIMEOUT later. It never fades
		// icons in itself.
		fadeTimer.removeCallbacks(fadeOutAction);
		fadeTimer.postDelayed(fadeOutAction, FADE_TIMEOUT);
	}

	/**
	 * Looks up the km label for a zoom level between 8 and 15 and a screen density; each lower
	 * level doubles the distance.
	 */
	private String setScaleText(int zoomLevel, int dpi) {

		String scaleText;
		int scaleTextInt = 0;
		double scaleTextD = 0.0;

		// Low, medium and high density use fixed values. Other densities compute a whole number
		// from dpi, halving the divisor per level.
		switch (zoomLevel) {
		case 15:
			switch (dpi) {
			case DisplayMetrics.DENSITY_LOW:
				scaleTextD = 0.38;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				scaleTextD = 0.5;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				scaleTextD = 0.75;
				break;
			default:
				// For example, 320 dpi gives round(1.0) = 1, so "1 km", and 480 dpi gives
				// round(1.5) = 2.
				scaleTextInt = (int) Math.round((dpi / 320d));
			}
			break;

		case 14:
			switch (dpi) {
			case DisplayMetrics.DENSITY_LOW:
				scaleTextD = 0.75;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				scaleTextInt = 1;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				scaleTextD = 1.5;
				break;
			default:
				scaleTextInt = (int) Math.round((dpi / 160d));
			}
			break;
		case 13:
			switch (dpi) {
			case DisplayMetrics.DENSITY_LOW:
				scaleTextD = 1.5;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				scaleTextInt = 2;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				scaleTextInt = 3;
				break;
			default:
				scaleTextInt = (int) Math.round((dpi / 80d));
			}
			break;
		case 12:
			switch (dpi) {
			case DisplayMetrics.DENSITY_LOW:
				scaleTextInt = 3;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				scaleTextInt = 4;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				scaleTextInt = 6;
				break;
			default:
				scaleTextInt = (int) Math.round((dpi / 40d));
			}
			break;
		case 11:
			switch (dpi) {
			case DisplayMetrics.DENSITY_LOW:
				scaleTextInt = 6;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				scaleTextInt = 8;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				scaleTextInt = 12;
				break;
			default:
				scaleTextInt = (int) Math.round((dpi / 20d));
			}
			break;
		case 10:
			switch (dpi) {
			case DisplayMetrics.DENSITY_LOW:
				scaleTextInt = 12;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				scaleTextInt = 16;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				scaleTextInt = 24;
				break;
			default:
				scaleTextInt = (int) Math.round((dpi / 10d));
			}
			break;
		case 9:
			switch (dpi) {
			case DisplayMetrics.DENSITY_LOW:
				scaleTextInt = 24;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				scaleTextInt = 32;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				scaleTextInt = 48;
				break;
			default:
				// For example, 213 dpi gives round(42.6) = 43.
				scaleTextInt = (int) Math.round((dpi / 5d));
			}
			break;
		case 8:
			switch (dpi) {
			case DisplayMetrics.DENSITY_LOW:
				scaleTextInt = 48;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				scaleTextInt = 64;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				scaleTextInt = 96;
				break;
			default:
				scaleTextInt = (int) Math.round((dpi / 2.5));
			}

			break;
		default:
			break;
		}

		// Whole-number values print as integers and fractional ones as doubles. A value that
		// rounds to 0, or a zoom outside 8 to 15, prints "0.0 km".
		if (scaleTextInt == 0) {
			scaleText = scaleTextD + " km";
		} else {

			scaleText = scaleTextInt + " km";
		}

		return scaleText;
	}

	// OnlineTileSourceBase basemap
	private void changeBasemap(OnlineTileSourceBase basemap) {
		// Swaps the source on the provider built in onStart, so onStart must have run first.
		tilesource.setTileSource(basemap);
		mapView.invalidate();

	}

	// +++++++++++++++++++++++++++++++++++++++++++++++++++
	// implement grouped elements
	// +++++++++++++++++++++++++++++++++++++++++++++++++++

	private class OnClickActionBarListener implements
			ActionBar.OnActionBarListener {

		/**
		 * Positions follow the addItem order in onCreate: 0 GPX list, 1 new waypoint, 2 map
		 * selection, 3 quit.
		 */
		@Override
		public void onActionBarItemClicked(int position) {
			if (position == 3) { // quit button
				showDialog(QUIT_DIALOG);
			} else if (position == 2) {
				Intent mapSelect = new Intent().setComponent(new ComponentName(
						getApplicationContext(), MapSelect.class));
				startActivityForResult(mapSelect, ActivityCodes.MAP_SELECT);

			} else if (position == 0) {
				Intent gpxSelect = new Intent().setComponent(new ComponentName(
						getApplicationContext(), GpxSelect.class));
				startActivityForResult(gpxSelect, ActivityCodes.GPX_SELECT);

			} else if (position == 1) {
				Intent waypointAdd = new Intent().setComponent(new ComponentName(
						getApplicationContext(), WaypointAdd.class));

				// The waypoint screen gets the map centre in microdegrees and the last fix as
				// latitude, longitude and altitude in a double array.
				int[] locationCursor = {
						mapView.getMapCenter().getLatitudeE6(),
						mapView.getMapCenter().getLongitudeE6() };

				waypointAdd.putExtra("2131296300.locationCursor",
						locationCursor);

				double[] locationGPS = { lastLocation.getLatitude(),
						lastLocation.getLongitude(),
						lastLocation.getAltitude() };

				waypointAdd.putExtra("2131296300.locationGPS",
						locationGPS);

				// gpsReady is 1 only when the last fix came from GPS.
				int gpsReady = 0;
				if (lastLocation.getProvider().equals("gps")) {
					gpsReady = 1;
				}

				waypointAdd.putExtra("2131296300.gpsReady", gpsReady);

				startActivityForResult(waypointAdd, ActivityCodes.WAYPOINT_ADMIN_REQUEST);

			}

		}

	}

	// implement the OnItemGestureListener
	public class myItemGestureListener<T extends OverlayItem> implements
			ItemizedIconOverlay.OnItemGestureListener<T> {
		/**
		 * Counts taps handled by this listener instance, starting at 1, and is sent along with
		 * each waypoint it opens.
		 */
		private int nStarted = 1;

		@Override
		public boolean onItemSingleTapUp(int index, T item) {

			if (config.DEBUG) {
				Log.i(config.DEBUG_TAG, "Item clicked: "
						+ item.getTitle());
			}
			// The item uid is the waypoint id, which decides the pressed drawable and is passed to
			// WaypointDisplay.
			String uid = item.getUid();
			Resources res = getResources();
			Drawable marker;
			if (geoManager.isWaypointLocal(uid)) {
				marker = res.getDrawable(R.drawable.waypoint_pressed);
			} else {
				marker = res.getDrawable(R.drawable.gpx_waypoint_pressed);
			}
			// The marker is switched to its pressed drawable before the display screen opens.
			item.setMarker(marker);
			mapView.invalidate();

			Intent waypointDisplay = new Intent().setComponent(new ComponentName(
					getApplicationContext(), WaypointDisplay.class));

			waypointDisplay.putExtra("2131296300.id", item.mUid);
			waypointDisplay.putExtra("2131296300.number", nStarted);

			startActivityForResult(waypointDisplay, ActivityCodes.WAYPOINT_DISPLAY);

			nStarted++;
			// Returning false leaves the tap unconsumed.
			return false;
		}

		@Override
		public boolean onItemLongPress(int index, T item) {

			return false;
		}
	}

	// create a MyItemizedOverlay Class -> use the onTouch Listener
	// to recognize tap gestures on scaled items
	private class aItemizedOverlay extends ItemizedIconOverlay<OverlayItem> {

		/**
		 * Item overlay whose touch handler turns off follow mode and, when the map is
		 * pinch-enlarged at the top zoom level, maps touch coordinates back onto the unscaled map.
		 */
		public aItemizedOverlay(Context pContext, List<OverlayItem> pList,
				ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener) {
			super(pContext, pList, pOnItemGestureListener);

		}

		@Override
		public boolean onTouchEvent(final MotionEvent event,
				final MapView mapView) {

			int zoom = mapView.getZoomLevel();

			// Reads the live pinch scale into the shared positionAndScale.
			mapView.getPositionAndScale(null, positionAndScale);
			float scale = positionAndScale.getScale();

			// A changed level means a zoom step, so the level is recorded and the touch passes on
			// unchanged.
			if (zoom != currentZoomLevel) {
				// OK: user has selected to zoom in or out, not scale the map:
				// carry drag on to underlying map view
				currentZoomLevel = zoom;
			} else if (zoom == ZOOM_LEVEL_MAX
					&& Math.abs(scale - 1.0f) > 0.01f) {
				// OK: user tries to zoom in beyond limit, hence will scale the
				// map:
				// adjust coordinates of touch event to behave as though the
				// underlying
				// map has been scaled
				float x0 = (float) mapView.getWidth() / 2;
				float y0 = (float) mapView.getHeight() / 2;
				// Pulls the touch toward the view centre. For example, scale 2 gives s = 0.85, and
				// with width 480 a touch at x = 400 moves to (400 - 240) * 0.85 + 240 = 376.
				float s = 0.7f + (0.3f / scale);
				float newX = (event.getX() - x0) * s + x0;
				float newY = (event.getY() - y0) * s + y0;
				// The adjusted coordinates stay on the event object itself.
				event.setLocation(newX, newY);
			}

			Log.i(config.DEBUG_TAG, "onTouchEvent: " + scale + " " + mapView.getZoomLevel() + " " + event.getX() + "," + event.getY());

			// Any touch that reaches an item overlay stops the map from following the position.
			lockPositionFlag = false;

			// Always returns false, so the event goes on to the map and the other overlays.
			return false;
		}

	}

	// implements INNER native osmdroid TilesSource - class
	public class myTileSource extends BitmapTileSourceBase {

		/**
		 * Only forwards its arguments; buildTilesLayer uses it to describe the tiles inside the
		 * map archives.
		 */
		public myTileSource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel,
				int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding) {
			super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel,
					aTileSizePixels, aImageFilenameEnding);

		}
	}

}
