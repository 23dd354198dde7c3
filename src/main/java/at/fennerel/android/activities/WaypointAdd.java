/*
 * Creates a new waypoint from either the map cursor position or the current GPS fix, both passed
 * in the launching intent. onCreate reads both positions, fills the read-only labels, proposes a
 * numbered name and wires two checkboxes that act as a pair to pick which position is saved.
 * Saving goes through saveWP, which builds a WayPoint, hands it to GeoDataManager and closes the
 * screen. The photo button first starts the camera with a target file, and onActivityResult saves
 * the waypoint with the image only if that file passes the check. imgFilePath is kept in the saved
 * instance state so the camera result can still find the file after the activity is recreated.
 */
package at.fennerel.android.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.config.ActivityCodes;
import at.fennerel.config.AppConfig;
import at.fennerel.dataacessobjects.CartoFileManager;
import at.fennerel.dataacessobjects.GeoDataManager;
import at.fennerel.dataacessobjects.ImageManager;
import at.fennerel.datatransferobjects.WayPoint;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WaypointAdd extends GDActivity {
	
	private AppConfig config;
	private GeoDataManager geoManager;

	TextView latCur;
	TextView lonCur;
	TextView latGps;
	TextView lonGps;
	TextView altGps;
	double latValGps;
	double lonValGps;
	double altValGps;
	/**
	 * Cursor position in microdegrees (degrees times 10^6), stored unchanged when the cursor box
	 * is chosen.
	 */
	int latitudeE6Cur;
    int longitudeE6Cur;
	/**
	 * The value 1 marks the GPS values as usable. Any other value leaves the GPS labels empty and
	 * keeps the GPS box from being checked.
	 */
	int gpsReady;
	CheckBox boxGps;
	CheckBox boxCursor;
	
	EditText name;
	EditText desc;
	/**
	 * Absolute path of the file given to the camera. It is set before the camera starts and
	 * cleared when the captured file fails the check.
	 */
	String imgFilePath;
	/**
	 * Key that keeps imgFilePath across activity recreation while the camera app is in front.
	 */
	static final String BUNDLE_CAPTURE_FILE = "capture";

public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.config = AppConfig.getInstance(getApplicationContext());
	this.geoManager = GeoDataManager.getInstance(getApplicationContext());
    
    // create ActionBar menu
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setActionBarContentView(R.layout.waypointadd);

    ActionBarItem backIcon = getActionBar_2()
            .newActionBarItem(NormalActionBarItem.class)
            .setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.back))
            .setContentDescription("zurueck");

	ActionBarItem wpVerwaltung = getActionBar_2()
			.newActionBarItem(NormalActionBarItem.class)
			.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.waypoint_verwaltung))
			.setContentDescription("WP-Verwaltung");

    // The items are added in this order so the management item gets position 0 and back gets
    // position 1, the positions that OnClickActionBarListener tests.
    getActionBar_2().addItem(wpVerwaltung);
    getActionBar_2().addItem(backIcon);

    getActionBar_2().setOnActionBarListener(new OnClickActionBarListener());
	
    this.latCur=(TextView) findViewById(R.id.value_latCur);
    this.lonCur=(TextView) findViewById(R.id.value_lonCur);
    this.latGps=(TextView) findViewById(R.id.value_latGPS);
    this.lonGps=(TextView) findViewById(R.id.value_lonGPS);
    this.altGps=(TextView) findViewById(R.id.value_altGPS);
    
    this.boxGps=(CheckBox) findViewById(R.id.boxGPS);
    this.boxCursor=(CheckBox) findViewById(R.id.boxCursor);
    
    // The cursor array holds latitude at index 0 and longitude at index 1 in microdegrees. The GPS
    // array holds latitude and longitude in degrees, then altitude.
    this.latitudeE6Cur=getIntent().getExtras().getIntArray("2131296300.locationCursor")[0];
    this.longitudeE6Cur=getIntent().getExtras().getIntArray("2131296300.locationCursor")[1];
    this.latValGps=getIntent().getExtras().getDoubleArray("2131296300.locationGPS")[0];
    this.lonValGps=getIntent().getExtras().getDoubleArray("2131296300.locationGPS")[1];
    this.altValGps=getIntent().getExtras().getDoubleArray("2131296300.locationGPS")[2];
    this.gpsReady=getIntent().getExtras().getInt("2131296300.gpsReady");
    
    // Achtung name und desc nicht ueberschreiben
    name=(EditText) findViewById(R.id.value_name);
	desc=(EditText) findViewById(R.id.value_desc);
    
	// WP-Namen auto-generieren
	int id = geoManager.getNextFreeWaypointNumber();
	// The proposed name is the next free number zero-padded to three digits, e.g. 7 becomes
	// wp_007. selectAll lets the user's typing replace it.
	name.setText("wp_" + formatNumber(id, "000"));
	name.selectAll();

	if (getIntent().getExtras().getIntArray("2131296300.locationCursor")!=null){
		// Rounds microdegrees to 1e-4 degrees before display: 48208174 * 0.01 = 482081.74 rounds
		// to 482082, which times 0.0001 is 48.2082 and is shown as 48.208°.
		long latitudeE4Cur = Math.round(this.latitudeE6Cur * 0.01); 
		this.latCur.setText((formatNumber((latitudeE4Cur * 0.0001), "0.000"))+ '\u00B0');
		long longitudeE4Cur = Math.round(this.longitudeE6Cur * 0.01); 
		this.lonCur.setText((formatNumber((longitudeE4Cur * 0.0001), "0.000")) + '\u00B0');
	}
	
	if (getIntent().getExtras().getDoubleArray("2131296300.locationGPS")!=null && gpsReady==1){
		// The GPS degrees are first scaled to microdegrees so they get the same rounding as the
		// cursor. For example, 16.37341 becomes 163734 and is shown as 16.373°.
		long latitudeE4Gps = Math.round(this.latValGps * Math.pow(10,6) * 0.01); 
		this.latGps.setText((formatNumber((latitudeE4Gps * 0.0001), "0.000"))+ '\u00B0' ); 
		long longitudeE4Gps = Math.round(this.lonValGps * Math.pow(10,6) * 0.01); 
		this.lonGps.setText((formatNumber((longitudeE4Gps * 0.0001), "0.000")) + '\u00B0' ); 
		// Altitude is shown rounded to a whole number.
		this.altGps.setText((formatNumber(this.altValGps, "0")));
	}
	
	
	// checkbox Voreinstellung 
	if (gpsReady==1){
		this.boxGps.setChecked(true);
		this.boxCursor.setChecked(false);
	} else{
		this.boxGps.setChecked(false);
		this.boxCursor.setChecked(true);
	}
	
	// wenn GPS-Checkbox aktiviert -> Cursor-Checkbox deaktivieren
	this.boxGps.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click has already toggled the box, and this handler overrides that. With a ready
			// fix the GPS box ends checked and the cursor box is cleared. Without a fix the GPS
			// box is forced off and the cursor box is left as it was.
			if (gpsReady==1){
				boxGps.setChecked(true);
				boxCursor.setChecked(false);
			} else{
				boxGps.setChecked(false);
			}
		}
	});
	
	// wenn Cursor-Checkbox aktiviert -> GPS-Checkbox deaktivieren
	this.boxCursor.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicking the already checked cursor box would uncheck it, so it is forced back on.
			// Together with the GPS handler this makes the two boxes behave like radio buttons.
			boxCursor.setChecked(true);
			boxGps.setChecked(false);
		}
	});
	
	Button saveButton = (Button)findViewById(R.id.save_button);
	saveButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// Plain save with no image attached.
			saveWP(false);
		}
	});
	
	Button saveFotoButton = (Button)findViewById(R.id.save_foto_button);
	saveFotoButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v){
			
			CartoFileManager filemanager = CartoFileManager.getInstance(getApplicationContext());			
								
			Date today = new Date(); 
			// The name is day-month-year-hour-minute, a dash and the current waypoint name. Two
			// photos for the same name within one minute therefore get the same file name.
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy-HH-mm"); 
			String filename = formatter.format(today) + "-" + name.getText().toString() + ".jpg";
			
			File imgFile = filemanager.createImage(filename);
			// The path is kept in the field because the camera result carries only a result code.
			// onActivityResult reads the path back from here.
			imgFilePath = imgFile.getAbsolutePath();
			Log.i(config.DEBUG_TAG, "File:" + imgFilePath);
			
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			Uri cameraFileUri = Uri.fromFile(imgFile);
			// EXTRA_OUTPUT tells the camera to write the picture into this file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
			startActivityForResult(intent, ActivityCodes.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	});
	// zum verhindern des Oeffnen der Tastatur
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    
}

@Override
protected void onSaveInstanceState(Bundle outState) {
    // Keeps the pending photo path if the activity is destroyed while the camera runs.
    outState.putString(BUNDLE_CAPTURE_FILE, this.imgFilePath);
    super.onSaveInstanceState(outState);
}
 
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    this.imgFilePath = savedInstanceState.getString(BUNDLE_CAPTURE_FILE);
    super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	if (this.config.DEBUG) Log.i(this.config.DEBUG_TAG, "Add Screen resultCode receivied: " + resultCode);
	// OnClick on waypoint/close
	if (requestCode == ActivityCodes.WAYPOINT_ADMIN_REQUEST){
		// If the manager returns home, this screen closes too. A new-position result is forwarded
		// unchanged to this screen's caller.
		if (resultCode == ActivityCodes.RESULT_HOME){ 
			this.finish();
		} else if (resultCode == ActivityCodes.RESULT_HOME_NEW_POSITION) {
			// pass the result on and close the screen
			setResult(resultCode, data);
			this.finish();
		}
	}	
	if (requestCode == ActivityCodes.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
		// The photo is used only if checkImage accepts the stored path. Scaling runs on a separate
		// thread, and saveWP(true) stores the path and finishes without waiting for it.
		if(ImageManager.checkImage(imgFilePath)){
			Thread t = new Thread(new Runnable() {
				public void run() {
					ImageManager imageManager = ImageManager.getInstance(getApplicationContext());					
					imageManager.scaleCameraPhoto(imgFilePath);
				}}); 
			t.start();

			saveWP(true);
		}
		else
		{
			// A rejected capture clears the path, saves nothing and leaves the screen open.
			imgFilePath=null;
		}	
	}
}

/**
 * Builds a new DecimalFormat for each call. With the pattern "0" it rounds to an integer using
 * DecimalFormat's default half-even mode, so 2.5 gives "2".
 */
private String formatNumber(double value, String formatString) {
	
	  DecimalFormat formatter = new DecimalFormat(formatString);
	  return formatter.format(value);
	}

/**
 * With the GPS box checked, the waypoint gets the GPS coordinates in microdegrees plus the
 * elevation. Otherwise it gets the cursor microdegrees and no elevation is set. The waypoint is
 * added through GeoDataManager and the screen finishes.
 */
private void saveWP(boolean foto){
	
	WayPoint wp = new WayPoint();
	
	wp.setName(name.getText().toString());
	wp.setDescription(desc.getText().toString());
	if(boxGps.isChecked()){
		// The int cast truncates toward zero, e.g. 48.2081749 becomes 48208174 rather than being
		// rounded.
		int latE6Gps=(int) (this.latValGps * Math.pow(10,6));
		int lonE6Gps=(int) (this.lonValGps * Math.pow(10,6));
		wp.setLocationE6(latE6Gps,lonE6Gps);
		wp.setElevation(this.altValGps);
	} else{
		wp.setLocationE6(this.latitudeE6Cur,this.longitudeE6Cur);
	}
	wp.setDate(new Date());
	if(foto) wp.setImage(imgFilePath);

	this.geoManager.addLocalWaypoint(wp);
	this.finish();
}

	/**
	 * Home and position 1 close the screen. Position 0 opens the waypoint manager for a result
	 * that onActivityResult handles.
	 */
	private class OnClickActionBarListener implements ActionBar.OnActionBarListener {
		public void onActionBarItemClicked(int position) {
			if (position==ActionBar.OnActionBarListener.HOME_ITEM){
				// home
				WaypointAdd.this.finish();
			} else if (position==1){
				// back
				WaypointAdd.this.finish();
			} else if (position==0){
				//waypoint manager list
				Intent waypointSelect = new Intent().setComponent(new ComponentName(getApplicationContext(), WaypointSelect.class));
				startActivityForResult(waypointSelect, ActivityCodes.WAYPOINT_ADMIN_REQUEST);
			}
		}
	}

}
