/*
 * Lists the GPX files known to GeoDataManager and lets the user turn each on or off, delete it,
 * view its metadata or jump to its first point, and start a background search that imports new
 * files. The parallel lists availableFiles and availableList are rebuilt from the manager by
 * refresh(true), and each row's views carry their list position as a tag, so click handlers look
 * the file up by index. Dialogs are created on demand in onCreateDialog and removed after use,
 * reading shared fields such as deleteIndex, activeEntry and errorMessage that a click handler
 * sets just before showDialog. Results go back to the caller through setResult codes, including
 * the chosen point's coordinates.
 */
package at.fennerel.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.fennerel.R;
import at.fennerel.android.adapters.GpxFileRow;
import at.fennerel.android.services.GPXImportService;
import at.fennerel.config.ActivityCodes;
import at.fennerel.config.AppConfig;
import at.fennerel.config.ExternalLinksConfig;
import at.fennerel.dataacessobjects.GeoDataManager;
import at.fennerel.datatransferobjects.GPXMetadata;
import at.fennerel.datatransferobjects.LocationPoint;
import at.fennerel.datatransferobjects.Path;
import at.fennerel.datatransferobjects.Route;
import at.fennerel.datatransferobjects.Track;
import at.fennerel.datatransferobjects.WayPoint;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GpxSelect extends GDActivity {

  /**
   * Ids passed to showDialog; onCreateDialog builds a different dialog for each.
   */
  private static final int DELETE_DIALOG = 1;
  private static final int INFO_DIALOG = 2;
  private static final int YESNO_DIALOG = 3;
  private static final int YESNO_DEL_DIALOG = 4;
  private static final int ERROR_DIALOG = 5;

  private GeoDataManager geoManager;
  /**
   * Row index that DELETE_DIALOG's yes button will delete; set by a row's delete button and reset
   * to -1 by deleteItem.
   */
  private int deleteIndex;
  /**
   * Holds the same filenames, in the same order, as availableList, so an index from the ListView
   * selects the file directly.
   */
  private List<String> availableFiles;
  private CheckBox activeAllCheckbox;
  private ImageView deleteAllButton;
  private Button download;
  private Button search;
  private ProgressBar searchProgress;
  private List<GpxFileRow> availableList;
  private AppConfig config;
  /**
   * While false, a change of the "activate all" checkbox made by refresh itself does not flip
   * every file, avoiding a loop between the checkbox and the file states.
   */
  private boolean updateActive;
  /**
   * Row index whose metadata INFO_DIALOG shows.
   */
  private int activeEntry;
  private String errorMessage;

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    config = AppConfig.getInstance(getApplicationContext());
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setActionBarContentView(R.layout.gpxselect);

    // GreenDroid
    ActionBarItem backIcon = getActionBar_2().newActionBarItem(NormalActionBarItem.class)
        .setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.back))
        .setContentDescription("zurueck");

    getActionBar_2().addItem(backIcon);
    getActionBar_2().setOnActionBarListener(new ActionBar.OnActionBarListener() {
      @Override
      public void onActionBarItemClicked(int position) {
        // The home item sends RESULT_HOME; position 0 is the back item added just above and sends
        // RESULT_OK.
        if (position == ActionBar.OnActionBarListener.HOME_ITEM) {
          setResult(ActivityCodes.RESULT_HOME);
          finish();
        } else if (position == 0) {
          setResult(RESULT_OK);
          finish();
        }
      }
    });

    updateActive = true;
    geoManager = GeoDataManager.getInstance(getApplicationContext());
    availableFiles = new ArrayList<String>();
    availableList = new ArrayList<GpxFileRow>();
    activeAllCheckbox = (CheckBox) findViewById(R.id.activateAllCheckbox);
    activeAllCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a change by the user applies the new state to every file; each changeItemActive
        // call already runs refresh(false).
        if (updateActive) {
          for (int i = 0; i < availableFiles.size(); i++) {
            changeItemActive(i, isChecked);
          }
        }
        // Also runs after a change made by refresh, rebuilding the list so each row's checkbox
        // shows the new states.
        refresh(true);
      }
    });
    deleteAllButton = (ImageView) findViewById(R.id.deleteAllButton);
    deleteAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDialog(YESNO_DEL_DIALOG);
      }
    });
    final ExternalLinksConfig links = ExternalLinksConfig.getInstance(getApplicationContext());
    download = (Button) findViewById(R.id.gpxdownload);
    download.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the configured download page in whatever app handles ACTION_VIEW.
        Intent i = new Intent(Intent.ACTION_VIEW, links.getLink("gpxdownload"));
        startActivity(i);
      }
    });
    search = (Button) findViewById(R.id.gpxsearch);
    search.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDialog(YESNO_DIALOG);
      }
    });
    searchProgress = (ProgressBar) findViewById(R.id.gpxLoading);
    // Starts with the search button enabled and the progress bar hidden.
    setSearchWidget(false);

    refresh(true);
  }

  /**
   * True means a search is running: the button is disabled so a second search cannot start, and
   * the spinner shows.
   */
  private void setSearchWidget(boolean flag) {
    search.setEnabled(!flag);
    if (flag) {
      searchProgress.setVisibility(View.VISIBLE);
    } else {
      searchProgress.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DELETE_DIALOG:
        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(this);
        LayoutInflater myLayoutInflater =
            (LayoutInflater) getApplicationContext().getSystemService(
                LAYOUT_INFLATER_SERVICE);
        View myView =
            myLayoutInflater.inflate(R.layout.alertdialog_custom, null);
        TextView text2 = (TextView) myView.findViewById(R.id.alert_text);
        Button mYes = (Button) myView.findViewById(R.id.yes_quit);
        Button mNo = (Button) myView.findViewById(R.id.no_quit);
        text2.setText(R.string.deleteGPXDialogText);
        myBuilder.setView(myView);
        final AlertDialog myAlertDialog = myBuilder.create();
        dialog = myAlertDialog;
        mYes.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            deleteItem();
            // removeDialog rather than dismiss, so the next showDialog builds the dialog again
            // with the current state.
            removeDialog(DELETE_DIALOG);
          }
        });
        mNo.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            removeDialog(DELETE_DIALOG);
          }
        });
        myAlertDialog.show();
        break;
      case INFO_DIALOG:
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.gpx_info_dialog);
        TextView name = (TextView) dialog.findViewById(R.id.gpx_name_value);
        TextView description =
            (TextView) dialog.findViewById(R.id.gpx_description_value);
        // Reads activeEntry at creation time; because the dialog is removed on close, each opening
        // shows the file that was tapped last.
        String filename = availableList.get(activeEntry).getFilename();
        GPXMetadata meta = geoManager.getGPXMetadata(filename);
        if (meta.getName() != null)
          name.setText(meta.getName());
        if (meta.getDescription() != null)
          description.setText(meta.getDescription());
        Button close = (Button) dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            removeDialog(INFO_DIALOG);
          }
        });
        dialog.setTitle("Info");
        break;
      case YESNO_DIALOG:
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        LayoutInflater mLayoutInflater =
            (LayoutInflater) getApplicationContext().getSystemService(
                LAYOUT_INFLATER_SERVICE);
        View mView =
            mLayoutInflater.inflate(R.layout.gpx_import_dialog, null);
        Button mYesButton = (Button) mView.findViewById(R.id.yes_quit);
        Button mNoButton = (Button) mView.findViewById(R.id.no_quit);
        mBuilder.setView(mView);
        final AlertDialog mAlertDialog = mBuilder.create();
        mYesButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            searchGpx();
            removeDialog(YESNO_DIALOG);
          }
        });
        mNoButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            removeDialog(YESNO_DIALOG);
          }
        });
        mAlertDialog.show();
        dialog = mAlertDialog;
        break;
      case YESNO_DEL_DIALOG:
        final AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
        LayoutInflater myLayoutInflater2 =
            (LayoutInflater) getApplicationContext().getSystemService(
                LAYOUT_INFLATER_SERVICE);
        View myView2 =
            myLayoutInflater2.inflate(R.layout.gpx_delete_dialog, null);
        Button deleteYesButton =
            (Button) myView2.findViewById(R.id.yes_quit);
        Button deleteNoButton = (Button) myView2.findViewById(R.id.no_quit);
        deleteBuilder.setView(myView2);
        final AlertDialog myAlertDialog2 = deleteBuilder.create();
        deleteYesButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            // Each deleteItem call deletes index 0 and rebuilds the list, so the next file moves
            // to index 0; the count taken before the loop sets how many passes run.
            int size = availableFiles.size();
            for (int i = 0; i < size; i++) {
              deleteIndex = 0;
              deleteItem();
            }
            removeDialog(YESNO_DEL_DIALOG);
          }
        });
        deleteNoButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            removeDialog(YESNO_DEL_DIALOG);
          }
        });
        myAlertDialog2.show();
        dialog = myAlertDialog2;
        break;
      case ERROR_DIALOG:
	  	// Not cancelable, so it goes away only through the OK button, which clears errorMessage.
	  	AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
		errorBuilder.setMessage(errorMessage);
		errorBuilder.setCancelable(false);

		errorBuilder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				errorMessage = "";
				removeDialog(ERROR_DIALOG);
			}
		});

        AlertDialog errorDialog = errorBuilder.create();
        dialog = errorDialog;
        break;
    }

    return dialog;
  }

  /**
   * With active true the file lists and adapter are rebuilt from the manager; with false only the
   * "activate all" checkbox is brought in line with the current states.
   */
  private void refresh(boolean active) {
    ListView list = (ListView) findViewById(R.id.gpxfiles);

    // update the file lists and check whether all files are inactive
    boolean allInactive = true;
    if (active) {
      availableFiles.clear();
      availableList.clear();
      for (String filename : geoManager.getAvailableGPXFiles()) {
        availableFiles.add(filename);
        availableList.add(new GpxFileRow(filename));
        boolean isActive = geoManager.getGPXState(filename);
        // allInactive stays true only while every file seen is inactive; once a file is active it
        // goes false and stays so. With two files, inactive then active: true, then false. With no
        // files it stays true.
        if (allInactive && !isActive) {
          allInactive = true;
        } else {
          allInactive = false;
        }
      }
    } else {
      for (String filename : geoManager.getAvailableGPXFiles()) {
        boolean isActive = geoManager.getGPXState(filename);
        if (allInactive && !isActive) {
          allInactive = true;
        } else {
          allInactive = false;
        }
      }
    }
    // setChecked fires the checkbox listener, so the flag is dropped around it to keep that
    // listener from changing the files.
    updateActive = false;
    if (allInactive && activeAllCheckbox.isChecked()) {
      activeAllCheckbox.setChecked(false);
    } else if (!allInactive && !activeAllCheckbox.isChecked()) {
      activeAllCheckbox.setChecked(true);
    }
    updateActive = true;

    // update the display list
    if (active) {
      /*
       * populate the gpx file listview
       */
      ListAdapter myAdapter = new GpxFileListAdapter();
      // A new adapter over availableList makes the rows show the lists just rebuilt.
      list.setAdapter(myAdapter);

      /*
       * action listener for item click events
       */
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int index,
            long arg3) {
          // toggle the checkbox
          CheckBox box = (CheckBox) view.findViewById(R.id.activateCheckbox);
          // Tapping the row outside its controls toggles the checkbox on screen and the file's
          // stored state alike.
          box.setChecked(!box.isChecked());
          changeItemActive(index);
        } // onItemClick
      }); // setOnItemClickListener
    } // if
  }

  /**
   * Flips the stored state of the file at this index.
   */
  private void changeItemActive(final int index) {
    changeItemActive(index, !geoManager.getGPXState(availableFiles.get(index)));
  }

  private void searchGpx() {
	// The import service searches for files with extension "gpx" and answers through the
	// ResultReceiver passed as "fs_callback".
	Intent in = new Intent(getApplicationContext(), GPXImportService.class);
	in.putExtra("fs_ext", "gpx");
	in.putExtra("fs_callback", new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
		    // On success the service passes the files that failed to import; a non-empty list is
		    // shown as one toast with a name on each line.
		    if (resultCode == ActivityCodes.FILESEARCH_RESULT_OK) {
			    String[] files = resultData.getStringArray("fs_failed_list");
			    if (files.length > 0) {
			    	String msg = getResources().getString(R.string.gpxFailedText);
			    	for (String f : files) {
			        Log.i(config.DEBUG_TAG, "GPX import failed: " + f);
			        msg = msg + "\n" + f;
			      }
			      Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			    }
		    } else if (resultCode == ActivityCodes.FILESEARCH_RESULT_FAIL) {
		      // On failure the service's message is kept for ERROR_DIALOG, which reads
		      // errorMessage when it is built.
		      errorMessage = resultData.getString("fs_error");
		      showDialog(ERROR_DIALOG);
		    }
		    // On either result the search button comes back and the list is rebuilt to show newly
		    // imported files.
		    setSearchWidget(false);
			refresh(true);
		}
	});
	startService(in);
	// Disables search and shows progress until the callback above runs.
	setSearchWidget(true);
  }

  /**
   * Stores the new state, then runs refresh(false) so the "activate all" checkbox matches without
   * rebuilding the rows.
   */
  private void changeItemActive(final int index, final boolean active) {
    String filename = availableFiles.get(index);
    
    // activate or deactivate this gpx
	geoManager.setGPXActive(filename, active);
    refresh(false);
  }

  private void deleteItem() {
    // Needs deleteIndex set to a valid row; after deletion the index is cleared and the lists
    // rebuilt, shifting later rows down by one.
    String filename = availableFiles.get(deleteIndex);
    geoManager.deleteGPX(filename);
    deleteIndex = -1;
    refresh(true);
  }

  private class GpxFileListAdapter extends ArrayAdapter<GpxFileRow> {
    public GpxFileListAdapter() {
      // Backed by availableList itself, so clearing and refilling that list in refresh changes
      // what this adapter holds.
      super(getApplicationContext(), R.id.ListViewTextView, availableList);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      View row = convertView;
      // A recycled row is reused as is; every view in it gets its text, tag and listeners set
      // again below, since the old ones belong to another position.
      if (convertView == null) {
        LayoutInflater inflater =
            (LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        row =
            inflater.inflate(R.layout.listviewwaypoints, parent, false);
      }
      TextView label = (TextView) row.findViewById(R.id.label);
      label.setText(availableList.get(position).getLabel());
      // The position travels on the view as a tag, so the listener reads it from the clicked view
      // instead of the recycled row.
      label.setTag(Integer.valueOf(position));
      label.setOnClickListener(new View.OnClickListener() {
    	@Override
		public void onClick(View v) {
    		Intent data = new Intent();
    		String filename = availableFiles.get((Integer) v.getTag());
    	    // An inactive file is activated and updated first; an exception from updateGPX is
    	    // ignored and the point search still runs.
    	    if (!geoManager.getGPXState(filename)) {
    	      changeItemActive((Integer) v.getTag());
    	      try {
    	        geoManager.updateGPX(filename);
    	      } catch(Exception e) {
    	      }
    	    }
    	    
    	    // determine the first point of the gpx and return its coordinates
    	    LocationPoint start = null;
    	    // The first point is taken in order of preference: first waypoint, then the first
    	    // point of the first track's first segment, then the first point of the first route;
    	    // only the first track and the first route are examined.
    	    if (geoManager.getWaypointsForFile(filename) != null) {
      		  for (Iterator<WayPoint> it = geoManager.getWaypointsForFile(filename).iterator(); it.hasNext();) {
      			  start = it.next();
      			  break;
      		  }
    	    }
    	    if (start == null && geoManager.getTracksForFile(filename) != null) {
    	      for (Iterator<Track> it = geoManager.getTracksForFile(filename).iterator(); it.hasNext();) {
    	        Track track = it.next();
    	        // A track without segments or points leaves start unset, so the routes are tried.
    	        Path seg = track.getSegments().isEmpty() ? null : track.getSegments().get(0);
    	        if (seg != null && !seg.getPoints().isEmpty())
    	          start = seg.getPoints().get(0);
    	        break;
    	      }
    	    }
    	    if (start == null && geoManager.getRoutesForFile(filename) != null) {
      		  for (Iterator<Route> it = geoManager.getRoutesForFile(filename).iterator(); it.hasNext();) {
      			Route route = it.next();
  	            if (!route.getPoints().isEmpty())
  	              start = route.getPoints().get(0);
                break;
      		  }    	    	
    	    }
    	    // Coordinates go back as integer microdegrees under "lat" and "lon"; when no point is
    	    // found the screen stays open and no result is set.
    	    if (start != null) {
	            data.putExtra("lat", start.getLatE6());
	            data.putExtra("lon", start.getLonE6());
	    	    setResult(ActivityCodes.RESULT_HOME_NEW_POSITION, data);
	    		finish();
    	    }
    	}
      });
      ImageView deleteButton = (ImageView) row.findViewById(R.id.deleteButton);
      deleteButton.setTag(Integer.valueOf(position));
      deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The tag holds the row position; DELETE_DIALOG reads it from deleteIndex when the user
          // confirms.
          deleteIndex = Integer.valueOf(v.getTag().toString());
          showDialog(DELETE_DIALOG);
        }
      });

      ImageView infoButton = (ImageView) row.findViewById(R.id.infoButton);
      infoButton.setTag(Integer.valueOf(position));
      infoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Stored before showDialog because INFO_DIALOG is built from activeEntry.
          activeEntry = Integer.valueOf(v.getTag().toString());
          showDialog(INFO_DIALOG);
        }
      });

      CheckBox checkBox = (CheckBox) row.findViewById(R.id.activateCheckbox);
      String filename = availableFiles.get(position);
      // The checkbox shows the state held by the manager; a tap on it then flips the stored state
      // through changeItemActive.
      checkBox.setChecked(geoManager.getGPXState(filename));
      checkBox.setTag(Integer.valueOf(position));
      checkBox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          changeItemActive(Integer.valueOf(v.getTag().toString()));
        }
      });

      return row;
    }
  }
}
