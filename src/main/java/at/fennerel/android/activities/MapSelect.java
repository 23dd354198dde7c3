/*
 * Lets the user pick offline maps: it fetches the server's map list in the background, drops maps
 * already recorded in the content provider, and shows the rest next to the installed maps read
 * from that provider. Tapping an available map either hands a package of zip downloads to a bound
 * download service or, when the stored login level does not cover the map, opens a login activity
 * and retries after it succeeds. The service reports back through the callback methods, which
 * record a finished map in the provider, hide the progress views and fetch the list again.
 * Installed maps can be shown in an info dialog, toggled active, deleted with their folder, or
 * picked, which returns the map's centre and extent to the caller. List positions are the shared
 * key: activeDownloadMap indexes availableMaps, and installed row positions index installedMaps.
 */
package at.fennerel.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.android.adapters.CartoMapSelectAvailableRow;
import at.fennerel.android.adapters.CartoMapSelectInstalledRow;
import at.fennerel.android.services.CartoDownloadService;
import at.fennerel.android.services.CartoDownloadServiceInterface;
import at.fennerel.config.ActivityCodes;
import at.fennerel.config.AppConfig;
import at.fennerel.config.ServerConfig;
import at.fennerel.dataacessobjects.CartoBackgroundDownloader;
import at.fennerel.dataacessobjects.CartoContentProvider;
import at.fennerel.dataacessobjects.CartoFileManager;
import at.fennerel.datatransferobjects.Download;
import at.fennerel.datatransferobjects.DownloadPackage;
import at.fennerel.datatransferobjects.Map;
import at.fennerel.serviceobjects.CartoXmlParser;
import at.fennerel.serviceobjects.CoordinateConversion;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

/**
 * Receives the download callbacks, because checkDownloadStatus registers it with the service and
 * startDownload passes it into each DownloadPackage, and handles action bar clicks for the back
 * item.
 */
public class MapSelect extends GDActivity implements
	CartoDownloadServiceInterface, ActionBar.OnActionBarListener {

    /**
     * Found in startDownload or checkDownloadStatus and handed to the service, which updates them
     * while a download runs.
     */
    private ProgressBar mDownloadProgressBar;
    private TextView mDownloadProgressBarText;
    /**
     * Null until onServiceConnected delivers the binder, and again after a disconnect or
     * onDestroy; startDownload and the cancel button call it.
     */
    private CartoDownloadService mDownloadService = null;
    private final DownloadServiceConnection serviceConnection = new DownloadServiceConnection();
    /**
     * The current list fetch; every new fetch replaces it, and onStop cancels and clears it.
     */
    private MapXmlDownloader mapListDownload = null;
    private MapSelectAvailableAdapter myAdapter;

    private List<CartoMapSelectAvailableRow> availableList;
    private List<CartoMapSelectInstalledRow> installedList;
    /**
     * Maps offered by the server minus those already in the provider; rebuilt on every fetch and
     * written to a file across instance state saves.
     */
    public List<Map> availableMaps;
    /**
     * Installed maps in the order the provider returned them; positions in the installed list
     * index this list.
     */
    private List<Map> installedMaps;
    /**
     * Index into availableMaps of the map being downloaded, or -1 for none; the click handlers
     * start a download only while it is negative.
     */
    public int activeDownloadMap;
    private AppConfig config;
    private CartoFileManager filemanager;
    /**
     * Keys used by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String BUNDLE_DOWNLOAD_MAP = "activeDownloadMap";
    private static final String BUNDLE_START_DOWNLOAD = "startDownload";
    private static final String BUNDLE_DIALOG_SOURCE = "dialogSource";
    private static final String BUNDLE_DIALOG_MAP = "activeDialogMap";
    private static final String BUNDLE_DELETE_MAP = "deleteMapIndex";
    /**
     * Set when a download must wait for a login, or when onResume finds a pending download in the
     * settings row; kept across state saves.
     */
    private boolean startDownload;
    /**
     * Chooses which list activeDialogMap indexes when the info dialog is filled: true for
     * availableMaps, false for installedMaps.
     */
    private boolean dialogSourceAvailableMaps;
    private ServerConfig server;
    /**
     * Ids of the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int INFO_DIALOG = 1;
    private static final int DELETE_DIALOG = 2;
    private int activeDialogMap;
    // Set when onStop cancels a map list fetch before its answer, so onStart fetches it again.
    private boolean mapListPending;

    /**
     * Position in installedMaps chosen for deletion; null until a delete icon is tapped, and saved
     * only once set.
     */
    protected Integer deleteMapIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Context c = getApplicationContext();
	server = ServerConfig.getInstance(c);
	config = AppConfig.getInstance(c);
	filemanager = CartoFileManager.getInstance(c);

	// A window feature has to be requested before the content view is set on the next line.
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);

	setActionBarContentView(R.layout.mapselect);
	// add backbutton icon to actionbar
	ActionBarItem zurueck_item = getActionBar_2().newActionBarItem(
		NormalActionBarItem.class).setDrawable(
		getApplicationContext().getResources().getDrawable(
			R.drawable.back));
	zurueck_item.setContentDescription("zurueck");
	getActionBar_2().addItem(zurueck_item);
	getActionBar_2().setOnActionBarListener(MapSelect.this);

	// init variables
	startDownload = false;
	// -1 marks that no download is running, so the list clicks may start one.
	activeDownloadMap = -1;

	// Bind to the CartoDownloadService
	Intent downloadService = new Intent(this, CartoDownloadService.class);
	// Binding is asynchronous: mDownloadService stays null until onServiceConnected runs, and
	// BIND_AUTO_CREATE starts the service if it is not running. onDestroy unbinds through the same
	// application context.
	getApplicationContext().bindService(downloadService, serviceConnection,
		Context.BIND_AUTO_CREATE);
	// Gives aktualisiereMaps below an empty list to show before the server answers.
	if (availableMaps == null)
	    availableMaps = new ArrayList<Map>();

	if(config.DEBUG)Log.d(config.DEBUG_TAG, "SavedInstanceState: "+savedInstanceState);
	// Only a fresh start fetches here; a recreated activity gets the list back from the file read
	// in onRestoreInstanceState.
	if (savedInstanceState == null) {
	    mapListDownload = new MapXmlDownloader(config);
	    mapListDownload.execute(new HttpGet(server.MAP_URL));
	    if(config.DEBUG)Log.d(config.DEBUG_TAG, "Getting Maps List from Server");
	}

	// Fills both lists now: the available list stays empty until the fetch arrives, while the
	// installed list comes straight from the provider.
	aktualisiereMaps();

	final Button button = (Button) findViewById(R.id.button1);
	button.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		if(config.DEBUG)Log.i(config.DEBUG_TAG, "Cancel clicked");
		// Depends on the service binding having completed.
		mDownloadService.cancelDownload();
	    }
	});
    }

    public void onLowMemory() {
	super.onLowMemory();
    }

    /**
     * Runs before each showing of a managed dialog, so the one INFO_DIALOG instance is refilled
     * for whichever map activeDialogMap and dialogSourceAvailableMaps point at.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
	switch (id) {
	case INFO_DIALOG:
	    if(config.DEBUG)Log.i(config.DEBUG_TAG, "Dialog prepared");
	    TextView infoBox_name = (TextView) dialog
		    .findViewById(R.id.name_value);
	    TextView infoBox_desc = (TextView) dialog
		    .findViewById(R.id.description_value);
	    TextView infoBox_size = (TextView) dialog
		    .findViewById(R.id.size_value);
	    TextView infoBox_login = (TextView) dialog
		    .findViewById(R.id.login_required_value);
	    TextView infoBox_date = (TextView) dialog
		    .findViewById(R.id.date_value);
	    TextView infoBox_copyright = (TextView) dialog
		    .findViewById(R.id.copyright_value);

	    Button infoBox_close = (Button) dialog.findViewById(R.id.close);

	    if (dialogSourceAvailableMaps) {
            if(config.DEBUG)Log.i(config.DEBUG_TAG, "Datenbank Read: "+availableMaps.get(activeDialogMap).isLoginReq());
		if (availableMaps.get(activeDialogMap).isLoginReq())
		    infoBox_login.setText(R.string.yes);
		else
		    infoBox_login.setText(R.string.no);
		// convert date
		String[] date = availableMaps.get(activeDialogMap).getDate()
			.split("-");

		// set Textfields
		infoBox_name.setText(String.valueOf(availableMaps
			.get(activeDialogMap).getName()));
		infoBox_desc
			.setText(String.valueOf(availableMaps.get(activeDialogMap)
				.getDescription()));
		// Bytes to megabytes, e.g. 5242880 / 1024 / 1024 = 5.0, shown as "5.00 MB".
		double size = ((availableMaps.get(activeDialogMap).getSize()
			/ 1024.0 / 1024.0));
		String zahl = new DecimalFormat("0.00").format(size);
		infoBox_size.setText(zahl + " MB");
		// The stored date is expected as three parts joined by "-"; they are shown in reverse
		// order joined by dots, so "a-b-c" becomes "c.b.a".
		infoBox_date.setText(date[2] + "." + date[1] + "."
			+ date[0]);
		infoBox_copyright.setText(String.valueOf(availableMaps.get(
			activeDialogMap).getCopyright()));
	    } else {
		// Same fields as above, taken from installedMaps, which aktualisiereMaps read from the
		// provider.
		if (installedMaps.get(activeDialogMap).isLoginReq())
		    infoBox_login.setText("Ja");
		else
		    infoBox_login.setText("Nein");
		// convert date
		String[] date = installedMaps.get(activeDialogMap).getDate()
			.split("-");

		// set Textfields
		infoBox_name.setText(String.valueOf(installedMaps.get(
			activeDialogMap).getName()));
		infoBox_desc.setText(String.valueOf(installedMaps.get(
			activeDialogMap).getDescription()));
		double size = ((installedMaps.get(activeDialogMap).getSize()
			/ 1024.0 / 1024.0));
		String zahl = new DecimalFormat("0.00").format(size);
		infoBox_size.setText(zahl + " MB");
		infoBox_date.setText(date[2] + "." + date[1] + "."
			+ date[0]);
		infoBox_copyright.setText(String.valueOf(installedMaps.get(
			activeDialogMap).getCopyright()));

	    }
	    // Dismissing without removing keeps the dialog instance, so the next showDialog reuses it
	    // through onPrepareDialog.
	    infoBox_close.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    dialog.dismiss();
		}
	    });

	    break;
	default:
	}
    }

    /**
     * Builds a managed dialog the first time its id is shown; INFO_DIALOG only gets its layout and
     * title here, and its content comes from onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;

	switch (id) {
	case INFO_DIALOG:
	    dialog = new Dialog(MapSelect.this);
	    dialog.setContentView(R.layout.map_info_dialog);
	    dialog.setTitle("Info");
	    break;
	case DELETE_DIALOG:
	    AlertDialog.Builder customDialog = new AlertDialog.Builder(
		    MapSelect.this);
	    LayoutInflater li = (LayoutInflater) getApplicationContext()
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = li.inflate(R.layout.alertdialog_custom, null);

	    final TextView text = (TextView) view.findViewById(R.id.alert_text);
	    final Button yes = (Button) view.findViewById(R.id.yes_quit);
	    final Button no = (Button) view.findViewById(R.id.no_quit);
	    text.setText(R.string.deleteDialogText);

	    customDialog.setView(view);
	    final AlertDialog alertDialog = customDialog.create();

	    yes.setOnClickListener(new View.OnClickListener() {
		public void onClick(View arg0) {
		    // deleteMap acts on deleteMapIndex, which the row's delete icon set before opening
		    // this dialog.
		    deleteMap();
		    // removeDialog drops the managed instance, so the next showDialog rebuilds it through
		    // this method.
		    removeDialog(DELETE_DIALOG);
		}
	    });
	    no.setOnClickListener(new View.OnClickListener() {
		public void onClick(View arg0) {
		    removeDialog(DELETE_DIALOG);
		}
	    });

	    // The alert is shown here, before it is returned as the managed dialog.
	    alertDialog.show();

	    dialog = alertDialog;
	    break;
	default:
	}
	return dialog;
    }

    /**
     * Scalar state goes into the bundle, but availableMaps is written to a file through the file
     * manager; onRestoreInstanceState reads that file back and then deletes it.
     */
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	outState.putInt(BUNDLE_DOWNLOAD_MAP, activeDownloadMap);
	outState.putBoolean(BUNDLE_START_DOWNLOAD, startDownload);
	outState.putBoolean(BUNDLE_DIALOG_SOURCE, dialogSourceAvailableMaps);
	outState.putInt(BUNDLE_DIALOG_MAP, activeDialogMap);
	// Restore checks containsKey, so deleteMapIndex stays null when it was never set.
	if (deleteMapIndex != null)
	    outState.putInt(BUNDLE_DELETE_MAP, deleteMapIndex);
	filemanager.writeMapListToFile(availableMaps);
	if(config.DEBUG)Log.d(config.DEBUG_TAG, "available Maps exportet"+availableMaps);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);

	startDownload = savedInstanceState.getBoolean(BUNDLE_START_DOWNLOAD);
	activeDownloadMap = savedInstanceState.getInt(BUNDLE_DOWNLOAD_MAP);
	dialogSourceAvailableMaps = savedInstanceState.getBoolean(BUNDLE_DIALOG_SOURCE);
	// The open dialogs are restored and prepared after this method, with these values.
	activeDialogMap = savedInstanceState.getInt(BUNDLE_DIALOG_MAP);
	if (savedInstanceState.containsKey(BUNDLE_DELETE_MAP))
	    deleteMapIndex = savedInstanceState.getInt(BUNDLE_DELETE_MAP);
	
	// Reads the list written by onSaveInstanceState and deletes the file right after reading it.
	availableMaps = filemanager.readMapListfromFile();
	if(config.DEBUG)Log.d(config.DEBUG_TAG, "available Maps imported: "+availableMaps);
	filemanager.deleteMapListFile();
	
	// With a restored list, the loading views are hidden and the list is shown with its count, as
	// onPostExecute does after a fetch.
	if (availableMaps != null) {
	    ProgressBar temppb = (ProgressBar) findViewById(R.id.mapsLoading);
	    temppb.setVisibility(View.INVISIBLE);
	    TextView temptv = (TextView) findViewById(R.id.mapsLoadingText);
	    temptv.setVisibility(View.INVISIBLE);
	    ListView templlv = (ListView) findViewById(R.id.availableMaps);
	    templlv.setVisibility(View.VISIBLE);
	    TextView temp2tv = (TextView) findViewById(R.id.availableMapsText);
	    temp2tv.setText(R.string.availableMaps);
	    temp2tv.append(" (" + availableMaps.size() + ")");
	    aktualisiereMaps();
	    // Flag 0 attaches to a running service without creating it; onServiceConnected then calls
	    // checkDownloadStatus to reattach the progress views.
	    if(this.activeDownloadMap>=0) {
		Log.i(config.DEBUG_TAG, "starting download");
		Intent downloadService = new Intent(this, CartoDownloadService.class);
		getApplicationContext().bindService(downloadService, serviceConnection,
			0);
	    }
	}
    }

    protected void onDestroy() {
	// Unbinds only after a connection was reported, and through the application context used to
	// bind.
	if (serviceConnection.isConnected()) {
	    getApplicationContext().unbindService(serviceConnection);
	    mDownloadService = null;
	}
	super.onDestroy();
    }

    protected void onPause() {
	super.onPause();
    }

    protected void onResume() {
	super.onResume();

	// Reads the first settings row; when its download column is 1, startDownload is set and
	// activeDownloadMap is taken from the downloadmap column, otherwise both keep their values.
	Cursor c = this.getContentResolver().query(CartoContentProvider.Settings.CONTENT_URI, null,
		null, null, null);
	if (c.moveToFirst())
	    if (c.getInt(c.getColumnIndex("download")) == 1) {
		startDownload = true;
		activeDownloadMap = c.getInt(c.getColumnIndex("downloadmap"));
	    }
	c.close();

    }

    protected void onStart() {
	super.onStart();
	// Repeats a fetch that onStop cancelled before it was answered.
	if (mapListPending) {
	    mapListPending = false;
	    mapListDownload = new MapXmlDownloader(config);
	    mapListDownload.execute(new HttpGet(server.MAP_URL));
	}
    }

    protected void onStop() {
	// Cancelling here keeps onPostExecute from touching the views after the activity stops.
	// onCancelled is empty, so a cancelled fetch leaves the list as it was until onStart fetches
	// it again.
	if (mapListDownload != null) {
	    mapListDownload.cancel(true);
	    // A fetch whose onPostExecute already ran reports FINISHED and is not repeated; any other
	    // status marks the list as pending.
	    mapListPending = mapListDownload.getStatus() != AsyncTask.Status.FINISHED;
	    mapListDownload = null;
	}
	super.onStop();
    }

    /**
     * Fetches the map list XML in the background; the superclass hands the downloaded file, or
     * null, to onPostExecute on the UI thread.
     */
    private class MapXmlDownloader extends CartoBackgroundDownloader {

	public MapXmlDownloader(AppConfig config) {
	    super(config);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(File result) {
	    // A null result changes nothing, so the loading views stay visible.
	    if (result != null) {
            if(config.DEBUG)Log.d(config.DEBUG_TAG, "Maps List from Server arrived");
		CartoXmlParser xmlParser = new CartoXmlParser(result.getPath(),
			true, config);
		// When parsing fails the lists are left as they were, but the file is still deleted below.
		if (xmlParser.parse()) {
		    availableMaps = xmlParser.getMaps();

		    if (availableMaps != null) {
			// remove all maps already saved
			for (int i = 0; i < availableMaps.size(); i++) {
			    Cursor c;
			    Uri mapRequest = Uri
				    .parse(CartoContentProvider.Maps.CONTENT_URI
					    + "/" + availableMaps.get(i).getId());
			    c = getContentResolver().query(mapRequest, null,
				    null, null, null);
			    if (c != null && c.getCount() > 0) {
				c.moveToFirst();

				availableMaps.remove(i);
				i--;
			    }
			    c.close();
			}
			// Swaps the loading views for the list and appends the count to its header, e.g. "
			// (3)".
			ProgressBar temppb = (ProgressBar) findViewById(R.id.mapsLoading);
			temppb.setVisibility(View.INVISIBLE);
			TextView temptv = (TextView) findViewById(R.id.mapsLoadingText);
			temptv.setVisibility(View.INVISIBLE);
			ListView templlv = (ListView) findViewById(R.id.availableMaps);
			templlv.setVisibility(View.VISIBLE);
			TextView temp2tv = (TextView) findViewById(R.id.availableMapsText);
			temp2tv.setText(R.string.availableMaps);
			temp2tv.append(" (" + availableMaps.size() + ")");
			aktualisiereMaps();
		    }
		}
		// The downloaded file is deleted whether or not parsing succeeded.
		result.delete();
	    }
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

    }

    /**
     * Callback for a cancelled download: hides the progress views and frees activeDownloadMap so
     * another download can start.
     */
    public void onDownloadCanceled() {
	LinearLayout ll = (LinearLayout) findViewById(R.id.DownloadProgressLayout);
	ll.setVisibility(View.INVISIBLE);
	activeDownloadMap = -1;

    }

    /**
     * Callback for a finished map package: writes one provider row for the map, hides the progress
     * views, frees activeDownloadMap and fetches the list again.
     */
    public void onDownloadPackageFinished(DownloadPackage aPackage) {
	CartoFileManager filemanager = CartoFileManager
		.getInstance(getApplicationContext());

	Map map = aPackage.getMap();
	long downloadTime = (new Date()).getTime();

	ContentValues values = new ContentValues();
	values.put("_id", map.getId());
	values.put("name", map.getName());
	values.put("desc", map.getDescription());
	values.put("files", map.getFiles());
	// The folder path stored here is what deleteMap later reads to remove the map's files.
	values.put("path", filemanager.MAPS_DIR + "/" + map.getName() + "/");
	values.put("filename", map.getFilename());
	values.put("date", map.getDate());
	values.put("downloaddate", downloadTime);
	values.put("copyright", map.getCopyright());
	// A newly downloaded map starts out active.
	values.put("active", 1);
	values.put("size", map.getSize());
	values.put("xmin", map.getXMin());
	values.put("xmax", map.getXMax());
	values.put("ymin", map.getYMin());
	values.put("ymax", map.getYMax());
	if(config.DEBUG)Log.i(config.DEBUG_TAG, "Datenbank Write: " + map.getId());
	// The provider stores the login flag as 1 or 0.
	if (map.isLoginReq())
	    values.put("loginrequired", 1);
	else
	    values.put("loginrequired", 0);

	getContentResolver().insert(CartoContentProvider.Maps.CONTENT_URI,
		values);
	LinearLayout ll = (LinearLayout) findViewById(R.id.DownloadProgressLayout);
	ll.setVisibility(View.INVISIBLE);
	activeDownloadMap = -1;

	// Refresh Maplist to check if there are available Maps left
	mapListDownload = new MapXmlDownloader(this.config);
	mapListDownload.execute(new HttpGet(server.MAP_URL));
    }

    public void onDownloadFileFinished(Download aDownload) {
    }

    /**
     * The home item and position 0, the back item added in onCreate, both close the activity.
     */
    public void onActionBarItemClicked(int position) {
	if (position == ActionBar.OnActionBarListener.HOME_ITEM) {
	    finish();
	} else if (position == 0) {
	    finish();
	}

    }

    /**
     * Row adapter for the available maps; each clickable view carries its row position as a tag,
     * so a listener reads the index when it is clicked, which stays correct when recycled rows are
     * rebound.
     */
    private class MapSelectAvailableAdapter extends
	    ArrayAdapter<CartoMapSelectAvailableRow> {

	private List<CartoMapSelectAvailableRow> mData;

	public MapSelectAvailableAdapter(Context context,
		int textViewResourceId, List<CartoMapSelectAvailableRow> objects) {
	    super(context, textViewResourceId, objects);

	    mData = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View row = convertView;

	    // A new row is inflated only when no recycled row is passed in.
	    if (row == null) {
		Context ctx = getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) ctx
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		row = inflater.inflate(R.layout.listviewitemavailable, parent,
			false);
	    }

	    TextView label = (TextView) row.findViewById(R.id.ListViewTextView);
	    label.setText(mData.get(position).getLabel());
	    // The label and the info icon both open INFO_DIALOG on availableMaps at this position.
	    label.setTag(position);
	    label.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
            if(config.DEBUG)Log.i(config.DEBUG_TAG, "Info clicked");
		    dialogSourceAvailableMaps = true;
		    activeDialogMap = (Integer) v.getTag();
		    showDialog(INFO_DIALOG);
		}
	    });

	    ImageView image = (ImageView) row.findViewById(R.id.imageView1);
	    image.setTag(position);
	    image.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
            if(config.DEBUG)Log.i(config.DEBUG_TAG, "Info clicked");
		    dialogSourceAvailableMaps = true;
		    activeDialogMap = (Integer) v.getTag();
		    showDialog(INFO_DIALOG);
		}
	    });

	    ImageView button = (ImageView) row.findViewById(R.id.imageView2);
	    button.setTag(position);

	    button.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
            if(config.DEBUG)Log.i(config.DEBUG_TAG, "Download clicked");
		    // Ignored while another download is active.
		    if (activeDownloadMap < 0) {
			activeDownloadMap = (Integer) v.getTag();
			startDownload();
		    }
		}

	    });

	    return row;
	}

    }

    /**
     * Row adapter for the installed maps; positions index installedMaps, and each row offers
     * delete, info, an active checkbox and a tap on the label to pick the map.
     */
    private class MapSelectInstalledAdapter extends
	    ArrayAdapter<CartoMapSelectInstalledRow> {

	private List<CartoMapSelectInstalledRow> mData;

	public MapSelectInstalledAdapter(Context context,
		int textViewResourceId, List<CartoMapSelectInstalledRow> objects) {
	    super(context, textViewResourceId, objects);

	    mData = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View row = convertView;

	    if (row == null) {
		Context ctx = getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) ctx
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		row = inflater.inflate(R.layout.listviewiteminstalled, parent,
			false);
	    }

	    TextView label = (TextView) row.findViewById(R.id.ListViewTextView2);
	    label.setText(mData.get(position).getLabel());

	    ImageView button = (ImageView) row.findViewById(R.id.deleteButton);
	    button.setTag(position);

	    button.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
            if(config.DEBUG)Log.i(config.DEBUG_TAG, "Delete clicked");
		    deleteMapIndex = (Integer) v.getTag();
		    // The confirmation dialog calls deleteMap, which uses this index.
		    showDialog(DELETE_DIALOG);
		}
	    });

	    ImageView info = (ImageView) row.findViewById(R.id.infoButton);
	    info.setTag(position);

	    info.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
            if(config.DEBUG)Log.i(config.DEBUG_TAG, "Info clicked");
		    dialogSourceAvailableMaps = false;
		    activeDialogMap = (Integer) v.getTag();
		    showDialog(INFO_DIALOG);
		}
	    });

	    CheckBox check = (CheckBox) row.findViewById(R.id.activateCheckbox);
            if(config.DEBUG)Log.i(config.DEBUG_TAG,"Request: " + CartoContentProvider.Maps.CONTENT_URI + "/"
                            + installedMaps.get(position).getId());
	    // The checkbox state comes from the active column of the map's provider row, queried once
	    // per bound row.
	    Uri mapRequest = Uri.parse(CartoContentProvider.Maps.CONTENT_URI
		    + "/" + installedMaps.get(position).getId());
	    Cursor c = getContentResolver().query(mapRequest, null, null, null,
		    null);
	    if (c != null && c.getCount() > 0) {
		c.moveToFirst();
		if (c.getInt(c.getColumnIndex("active")) == 1)
		    check.setChecked(true);
		else
		    check.setChecked(false);
	    }
	    c.close();

	    check.setTag(position);
	    // The click already flips the checkbox itself; changeMapActive flips the stored flag to
	    // match.
	    check.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    if (config.DEBUG) {
			CheckBox checkbox = (CheckBox) v;
			if (checkbox.isChecked())
			    Log.i(config.DEBUG_TAG, "Checked");
			else
			    Log.i(config.DEBUG_TAG, "Not Checked");
		    }

		    changeMapActive((Integer) v.getTag());
		}
	    });

	    label.setTag(position);
	    label.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Intent data = new Intent();
		    Map mp = installedMaps.get((Integer) v.getTag());
		    // Centre of the bounds times a million, truncated: X bounds 47.0 and 48.0 give 47.5,
		    // so latE6 is 47500000; lonE6 is built the same way from the Y bounds.
		    int latE6 = (int) ((mp.getXMin() + mp.getXMax()) / 2.0 * 1000000);
		    int lonE6 = (int) ((mp.getYMin() + mp.getYMax()) / 2.0 * 1000000);

		    // Calculates the width and height of a map
		    CoordinateConversion cc = new CoordinateConversion();
		    // Tokens 2 and 3 of the converted string are parsed as easting and northing. The
		    // string must have at least four space-separated tokens.
		    String tempUTM = cc.latLon2UTM(mp.getXMax(), mp.getYMax());
		    String[] temp = tempUTM.split(" ");
		    double eastMax = Double.parseDouble(temp[2]);
		    double northMax = Double.parseDouble(temp[3]);

		    tempUTM = cc.latLon2UTM(mp.getXMin(), mp.getYMin());
		    temp = tempUTM.split(" ");
		    double eastMin = Double.parseDouble(temp[2]);
		    double northMin = Double.parseDouble(temp[3]);

		    // Absolute differences, e.g. eastings 500000 and 480000 give an east extent of 20000
		    // whichever corner is larger.
		    double east;
		    double north;
		    if (eastMax > eastMin)
			east = eastMax - eastMin;
		    else
			east = eastMin - eastMax;
		    if (northMax > northMin)
			north = northMax - northMin;
		    else
			north = northMin - northMax;

		    data.putExtra("lat", latE6);
		    data.putExtra("lon", lonE6);
		    data.putExtra("east_dif", east);
		    data.putExtra("north_dif", north);

		    // The id goes out as a string.
		    data.putExtra("id", String.valueOf(mp.getId()));

		    setResult(ActivityCodes.RESULT_HOME_NEW_POSITION, data);
		    // Picking an inactive map activates it before the result is returned.
		    if (!check.isChecked()) {
			changeMapActive((Integer) v.getTag());
			check.setChecked(true);
		    }
		    finish();
		}
	    });

	    return row;
	}
    }

    /**
     * Request code 4 is the login activity started by startDownload. RESULT_OK retries
     * startDownload with the unchanged activeDownloadMap, 99 is passed on to this activity's
     * caller before it finishes, 11 clears activeDownloadMap and rebuilds the lists, and other
     * codes change nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	case 4:
	    if (resultCode == RESULT_OK) {
		startDownload();
	    } else if (resultCode == 99) {
		setResult(99);
		finish();
	    } else if (resultCode == 11) {
		activeDownloadMap = -1;
		aktualisiereMaps();
	    }
	}
    }

    /**
     * The provider row is read before it is deleted because it holds the folder path; the folder
     * is removed first, then the row.
     */
    private void deleteMap() {
	Cursor c;
	Uri mapRequest = Uri.withAppendedPath(
		CartoContentProvider.Maps.CONTENT_URI, "/"
			+ installedMaps.get(deleteMapIndex).getId());
	c = getContentResolver().query(mapRequest, null, null, null, null);
	if (c != null && c.getCount() > 0) {
	    c.moveToFirst();

	    String path = c.getString(c.getColumnIndex("path"));
	    filemanager.deleteMapDir(path);
	}
	c.close();
	getContentResolver().delete(mapRequest, null, null);

	LinearLayout ll = (LinearLayout) findViewById(R.id.DownloadProgressLayout);
	ll.setVisibility(View.INVISIBLE);
	// Hides the progress views and clears activeDownloadMap as the download callbacks do.
	activeDownloadMap = -1;

	// Refresh Maplist
	mapListDownload = new MapXmlDownloader(this.config);
	// The fetch brings the deleted map back into the available list; aktualisiereMaps refreshes
	// the installed list right away.
	mapListDownload.execute(new HttpGet(server.MAP_URL));
	aktualisiereMaps();
    }

    /**
     * Tracks whether a connection is live so onDestroy knows whether to unbind.
     */
    private class DownloadServiceConnection implements ServiceConnection {

	private boolean isConnected = false;

	public void onServiceConnected(ComponentName className, IBinder service) {
	    mDownloadService = ((CartoDownloadService.CartoDownloadBinder) service).getService();

	    isConnected = true;

	    // checkDownloadStatus needs mDownloadService, so it is set first.
	    checkDownloadStatus();
	}

	public void onServiceDisconnected(ComponentName className) {
	    isConnected = false;
	    mDownloadService = null;
	}

	public boolean isConnected() {
	    return isConnected;
	}

    };

    /**
     * Runs after each connection. Only while the service reports an active download does it reset
     * the bar to 0, show the progress layout, give the views to the service and register this
     * activity as the callback, so a recreated activity takes over the running download.
     */
    private void checkDownloadStatus() {
	if (mDownloadService.isDownloadActive()) {
	    mDownloadProgressBarText = (TextView) findViewById(R.id.DownloadBarText);
	    mDownloadProgressBarText.setText("0%");
	    mDownloadProgressBar = (ProgressBar) findViewById(R.id.DownloadBar);
	    mDownloadProgressBar.setProgress(0);
	    LinearLayout ll = (LinearLayout) findViewById(R.id.DownloadProgressLayout);
	    ll.setVisibility(View.VISIBLE);

	    mDownloadService.setProgressBar(mDownloadProgressBar,
		    mDownloadProgressBarText);
	    mDownloadService.setCallback(this);
	}
    }

    /**
     * Rebuilds both adapters on every call: available rows from availableMaps names in order, so
     * row positions equal list indexes, and installed rows from a query of all provider rows.
     */
    private void aktualisiereMaps() {
	ListView lv = (ListView) findViewById(R.id.availableMaps);
	ListView lv2 = (ListView) findViewById(R.id.installedMaps);
	availableList = new ArrayList<CartoMapSelectAvailableRow>();
    if(config.DEBUG)Log.d(config.DEBUG_TAG,"Size of available Maps: "+availableMaps.size());
	for (int i = 0; i < availableMaps.size(); i++) {
	    availableList.add(new CartoMapSelectAvailableRow(null, availableMaps
		    .get(i).getName()));
	}
	myAdapter = new MapSelectAvailableAdapter(getApplicationContext(),
		R.id.ListViewTextView, availableList);

	lv.setAdapter(myAdapter);
	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
		    long arg3) {
		// Tapping a row starts a download just as the download icon does.
		if (activeDownloadMap < 0) {
		    activeDownloadMap = arg2;
		    startDownload();
		}
	    }

	});

	Cursor c;
	// Get Data installed Maps
	Uri mapRequest = CartoContentProvider.Maps.CONTENT_URI;
	c = this.getContentResolver().query(mapRequest, null, null, null, null);

	// A null cursor leaves the previous installed list and adapter in place.
	if (c != null) {
	    // installedMaps and installedList are filled in the same loop, so a position refers to the
	    // same map in both.
	    installedMaps = new ArrayList<Map>();
	    installedList = new ArrayList<CartoMapSelectInstalledRow>();
	    if (c.getCount() > 0) {
		String mName;
		Map map;
		c.moveToFirst();
		do {
		    mName = c.getString(c.getColumnIndex("name"));
		    map = new Map();
		    map.setId(c.getInt(c.getColumnIndex("_id")));
		    map.setActive(c.getInt(c.getColumnIndex("active")));
		    map.setName(mName);
		    map.setDescription(c.getString(c
			    .getColumnIndex("desc")));
		    map.setSize(c.getInt(c.getColumnIndex("size")));
		    map.setLoginReq(c.getInt(c
			    .getColumnIndex("loginrequired")));
		    map.setDate(c.getString(c.getColumnIndex("date")));
		    map.setCopyright(c.getString(c
			    .getColumnIndex("copyright")));
		    map.setXMin(c.getDouble(c.getColumnIndex("xmin")));
		    map.setXMax(c.getDouble(c.getColumnIndex("xmax")));
		    map.setYMin(c.getDouble(c.getColumnIndex("ymin")));
		    map.setYMax(c.getDouble(c.getColumnIndex("ymax")));
		    installedMaps.add(map);
		    
		    installedList
			    .add(new CartoMapSelectInstalledRow(null, mName));
		} while (c.moveToNext());
	    }
	    TextView temptv = (TextView) findViewById(R.id.installedMapsText);
	    temptv.setText(R.string.installedMaps);
	    temptv.append(" (" + installedMaps.size() + ")");

	    MapSelectInstalledAdapter myAdapter2 = new MapSelectInstalledAdapter(
		    getApplicationContext(), R.id.ListViewTextView2,
		    installedList);

	    lv2.setAdapter(myAdapter2);
	}
	c.close();
    }

    /**
     * Expects activeDownloadMap to index availableMaps and the service to be bound. Reads the
     * login level from the first settings row; with no row nothing happens.
     */
    private void startDownload() {
	Cursor c = this.getContentResolver().query(CartoContentProvider.Settings.CONTENT_URI, null,
		null, null, null);
	if (c != null && c.moveToFirst()) {
	    Map map = availableMaps.get(activeDownloadMap);

	    // Worked cases: login 2 with permission 1 passes the second test; login 3 with permission
	    // 3 passes the equality test; login 1 with permission 2 fails the first three tests and
	    // downloads only if the map needs no login.
	    int login_suc = c.getInt(c.getColumnIndex("login"));
	    // download directly if the login covers the map's permission
	    // or no login is required, otherwise ask for a login first
	    if (((login_suc == 1) && (map.getPermission() <= 1))
		    || ((login_suc == 2) && (map.getPermission() <= 2))
		    || (login_suc == map.getPermission()) || !map.isLoginReq()) {
		c.close();
		// ProgressBar
		mDownloadProgressBar = (ProgressBar) findViewById(R.id.DownloadBar);
		mDownloadProgressBar.setProgress(0);
		mDownloadProgressBarText = (TextView) findViewById(R.id.DownloadBarText);
		mDownloadProgressBarText.setText("0");
		LinearLayout ll = (LinearLayout) findViewById(R.id.DownloadProgressLayout);
		ll.setVisibility(View.VISIBLE);

		// Add maps to download
		CartoFileManager filemanager = CartoFileManager
			.getInstance(getApplicationContext());
		// The map's files go into a folder named after the map.
		File downloadFolder = filemanager.createMapDir(map.getName());

		DownloadPackage mapDownloadPackage = new DownloadPackage(map,
			mDownloadProgressBar, mDownloadProgressBarText,
			downloadFolder, this, map.getSize());

		// One download per file: with 3 files and filename "m", the URLs end in m0.zip, m1.zip and
		// m2.zip and the downloads are named m0 to m2. A malformed URL skips only that file, and
		// zero files gives an empty package.
		for (int i = 0; i < map.getFiles(); i++) {
		    try {
			mapDownloadPackage.addDownload(new Download(new URL(
				map.getUrl() + map.getFilename() + i + ".zip"),
				map.getFilename() + i));
		    } catch (MalformedURLException e) {
			e.printStackTrace();
		    }
		}

		// The service runs the package, which carries the progress views and this activity as the
		// callback.
		mDownloadService.addDownload(mapDownloadPackage);
	    } else {
		// The login activity gets the map's details; onActivityResult continues with request code
		// 4.
		startDownload = true;
		c.close();
		Intent login = new Intent(getApplicationContext(),
			SkibookLogin.class);
		login.putExtra("name", map.getName());
		login.putExtra("desc", map.getDescription());
		login.putExtra("date", map.getDate());
		login.putExtra("copy", map.getCopyright());
		login.putExtra("size", map.getSize());
		login.putExtra("permission", map.getPermission());
		startActivityForResult(login, 4);
	    }
	} else if (c != null) {
	    c.close();
	}
    }

    // 0 inactive 1 active
    private void changeMapActive(int id) {
	// id is a position in installedMaps, not a map id. The stored active flag is flipped between 1
	// and 0; when no row matches, nothing is written.
	Uri mapRequest = Uri.parse(CartoContentProvider.Maps.CONTENT_URI + "/"
		+ installedMaps.get(id).getId());
	Cursor c = getContentResolver().query(mapRequest, null, null, null,
		null);
	if (c != null && c.getCount() > 0) {
	    c.moveToFirst();

	    ContentValues values = new ContentValues();

	    if (c.getInt(c.getColumnIndex("active")) == 1)
		values.put("active", 0);
	    else
		values.put("active", 1);
	    getContentResolver().update(mapRequest, values, null, null);
	}
	c.close();
    }
}
