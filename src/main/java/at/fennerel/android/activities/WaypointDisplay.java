/*
 * Shows one stored waypoint, looked up by the id in the launching intent. It displays name,
 * coordinates, elevation, description, creation date and time, a count line and an optional photo,
 * which is decoded downsampled and rotated by its stored orientation. The action bar jumps to the
 * map centred on the waypoint, closes the screen, or shares the waypoint. Sharing has KMLFactory
 * build a KMZ file and attaches it, plus the photo if there is one, to a send intent with a text
 * summary. mDate and mTime are filled in onCreate and reused in that summary.
 */
package at.fennerel.android.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.config.AppConfig;
import at.fennerel.dataacessobjects.GeoDataManager;
import at.fennerel.dataacessobjects.ImageManager;
import at.fennerel.datatransferobjects.WayPoint;
import at.fennerel.serviceobjects.KMLFactory;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class WaypointDisplay extends GDActivity {

	WayPoint waypoint;
	KMLFactory kmlFactory;
    /**
     * Date and time strings in the device's locale formats. They stay null when the waypoint has
     * no date and then appear as "null" in the share text.
     */
    String mDate;
    String mTime;
	
	private AppConfig config;

public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
       
    this.config = AppConfig.getInstance(getApplicationContext()); 
    Resources res=getResources(); 
    
    // create ActionBar menu
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setActionBarContentView(R.layout.waypointdisplay);
    
    // read message from Intent
    Bundle extras = getIntent().getExtras();
    
    //get path to waypoint binary in intent
    String id=extras.getString("2131296300.id");
    
    if (this.config.DEBUG) Log.i(this.config.DEBUG_TAG, "path: " + id);
    
    
    // Defaults to 1 when the intent carries no count, so the count line reads 1 of 1.
    int nWaypoints=1;
    
    if (extras.containsKey("2131296300.number")){
    	nWaypoints=extras.getInt("2131296300.number");
        if (this.config.DEBUG) Log.i(this.config.DEBUG_TAG, "activity: "+ nWaypoints);		
    } 
    
    GeoDataManager wpManager= GeoDataManager.getInstance(getApplicationContext());
    // If the lookup gives null, every field stays empty but the action bar is still set up.
    waypoint = wpManager.getWayPoint(id);
    
    ActionBarItem backIcon = getActionBar_2()
            .newActionBarItem(NormalActionBarItem.class)
            .setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.back))
            .setContentDescription("zurueck");
    
    ActionBarItem shareIcon = getActionBar_2()
	            .newActionBarItem(NormalActionBarItem.class)
	            .setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.gd_action_bar_share))
	            .setContentDescription("teilen");
    
    // Share is added first and gets position 0; back gets position 1.
    getActionBar_2().addItem(shareIcon);
    getActionBar_2().addItem(backIcon);

    getActionBar_2().setOnActionBarListener(new OnClickActionBarListener());
    
    TextView name=(TextView) findViewById(R.id.value_name);
    TextView desc=(TextView) findViewById(R.id.value_desc);
    TextView lat=(TextView) findViewById(R.id.value_lat);
    TextView lon=(TextView) findViewById(R.id.value_lon);
    TextView alt=(TextView) findViewById(R.id.value_alt);
    TextView date=(TextView) findViewById(R.id.value_date);
    TextView time=(TextView) findViewById(R.id.value_time);
    TextView number=(TextView) findViewById(R.id.value_number);
    ImageView cameraImage=(ImageView) findViewById(R.id.cameraImage);
    
    if(waypoint!=null){
    	name.setText(waypoint.getName());
    	lat.setText(formatNumber(waypoint.getLatitude(), "0.0##"));
    	lon.setText(formatNumber(waypoint.getLongitude(), "0.0##"));
    	// An elevation of exactly 0.0 is treated as unknown and left blank.
    	if (waypoint.getElevation() != 0.0){
    		alt.setText(formatNumber(waypoint.getElevation(), "0") + " m");
    	}
    	String descStr=waypoint.getDescription();
    	if (descStr!=null){
			desc.setText(descStr);
    	}
        Date d=waypoint.getDate();
        if (d!=null){
	        DateFormat df=android.text.format.DateFormat.getDateFormat(getApplicationContext());
			mDate=df.format(d);
			date.setText(mDate);
			DateFormat tf=android.text.format.DateFormat.getTimeFormat(getApplicationContext());
			mTime=tf.format(d);
			time.setText(mTime);	        	
        }
        // The shown index is fixed at 1; only the total comes from the intent.
        number.setText("1"+ " "+ res.getString(R.string.of) + " " + nWaypoints);
        
        String img = waypoint.getImage();
		if (img!=null) {
			// read only the image size first to choose the subsample factor
			BitmapFactory.Options opts = new BitmapFactory.Options();
    		// This first decode only fills outHeight and outWidth, without loading any pixels.
    		opts.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(img, opts);
    		
    		// Rotation in degrees. If reading the orientation fails, it stays 0 and the image is
    		// not rotated.
    		int rotate=0;
			try {
				rotate = ImageManager.getImageOrientation(img);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
    		opts.inPurgeable = true;
    		opts.inInputShareable = true;
    		opts.inJustDecodeBounds = false;
        
    		// When the longer side exceeds IMAGE_WIDTH, the sample size is four times the
    		// configured factor. For example, a factor of 2 gives inSampleSize 8, decoding at
    		// about one eighth of the width and height.
    		if (Math.max(opts.outHeight, opts.outWidth) > this.config.IMAGE_WIDTH) 
    			opts.inSampleSize = this.config.IMAGE_SUBSAMPLE_FACTOR * 4;
    		else opts.inSampleSize = this.config.IMAGE_SUBSAMPLE_FACTOR;
    		
    		Bitmap bm=BitmapFactory.decodeFile(img, opts);
                        
    		if (rotate !=0){
    			Matrix m = new Matrix();
    			m.postRotate(rotate);
    			// Builds a new bitmap with the rotation matrix applied; the true flag filters the
    			// result.
    			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),m, true);
            }
        
    		cameraImage.setImageBitmap(bm);
    	    
		}
    }    
    
}

/**
 * Intentionally empty; this screen starts nothing that returns a result.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
}

private class OnClickActionBarListener implements ActionBar.OnActionBarListener {
	
	public void onActionBarItemClicked(int position) {
		if (position==ActionBar.OnActionBarListener.HOME_ITEM) {
			//show waypoint on map screen
			Intent intent = new Intent(getApplicationContext(), Map.class);
			// CLEAR_TOP reuses a Map already in the stack and drops the activities above it. The
			// position is passed as microdegree ints under lat and lon.
			intent.setType("pos");
			
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			intent.putExtra("lat", waypoint.getLatE6());
			intent.putExtra("lon", waypoint.getLonE6());
			
			startActivity(intent);
			finish();

		} else if (position==1){
			// back
			finish();
			
		} else if (position==0){ 
			
			
			// A new KMZ file is created each time share is tapped.
			kmlFactory = new KMLFactory(getApplicationContext(), waypoint);
			String kmzFile=kmlFactory.createKMZ();
			String name=waypoint.getName();
			double lon=waypoint.getLongitude();
			double lat=waypoint.getLatitude();
			double alt=waypoint.getElevation();
			String desc=waypoint.getDescription();
			String img=waypoint.getImage();
			
			Intent emailIntent;
			// With a photo, SEND_MULTIPLE takes a list of streams, the KMZ first and then the
			// image. Otherwise a single EXTRA_STREAM carries the KMZ.
			if (waypoint.getImage()==null){
				emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			}
			else emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.kmlEmailSubject) + " " + 
					name + " " + mDate + " " + mTime);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.kmlEmailContent)+ "\n"
					+ "Name: " + name + "\n"  + "Erstellt: " + mDate + " " + mTime + "\n"
					+ "Lat / Lon: " + formatNumber(lat, "0.0##") +" / " 
					+ formatNumber(lon, "0.0##")+ "\n"
					+ "Hoehe: " + formatNumber(alt, "0") + " m" +"\n"
					+ "Notiz: " + desc);

			if (waypoint.getImage()!=null) {
				ArrayList<Uri> uris = new ArrayList<Uri>();
				uris.add(Uri.parse("file://" + kmzFile));
				uris.add(Uri.parse("file://" + img));
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM , uris);
			}

			else emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + kmzFile));
			
			// The chooser lets the user pick the app that sends the message.
			startActivity(Intent.createChooser(emailIntent, getString(R.string.kmlEmailChooserText)));
		}
	}
}

/**
 * Same helper as in the add screen: a fresh DecimalFormat per call, so "0.0##" shows one to three
 * decimals, e.g. 48.2 or 48.208.
 */
private String formatNumber(double value, String formatString) {
	
	  DecimalFormat formatter = new DecimalFormat(formatString);
	  return formatter.format(value);
	}

}
