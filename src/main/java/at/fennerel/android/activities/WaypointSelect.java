/*
 * Shows the locally stored waypoints from GeoDataManager as a list in which each row can be
 * switched active, deleted after confirmation, opened in WaypointDisplay, or picked to send its
 * coordinates back to the caller. aktualisiereMarkers rebuilds two parallel lists, ids and row
 * labels, whose indexes match the list positions, and keeps the "all" checkbox in step with the
 * stored active flags. Row handlers read the position stored in each view's tag to find the
 * waypoint id, so both lists must stay aligned with what the adapter shows. The
 * updateMarkersActive flag lets the code set the "all" checkbox without its listener rewriting
 * every waypoint.
 */
package at.fennerel.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.android.adapters.CartoWayPointRow;
import at.fennerel.config.ActivityCodes;
import at.fennerel.config.AppConfig;
import at.fennerel.dataacessobjects.GeoDataManager;
import at.fennerel.datatransferobjects.WayPoint;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.util.ArrayList;
import java.util.List;

public class WaypointSelect extends GDActivity {

	/**
	 * Dialog ids for showDialog and onCreateDialog: one for a single-row delete and one for
	 * deleting every waypoint.
	 */
	private static final int DELETE_DIALOG = 2;
	private static final int DELETE_ALL_DIALOG = 3;

	private AppConfig config;

	private ImageView deleteAllButton;
	private CheckBox activeAllCheckbox;

	/**
	 * Row labels; index i here belongs to the id at index i in availableWaypoints.
	 */
	private List<CartoWayPointRow> availableList;
	private List<String> availableWaypoints;

	private GeoDataManager geoManager;

	private WayPointAdapter myAdapter;

	/**
	 * True when a change to the "all" checkbox comes from the user and should be written to every
	 * waypoint; false only while aktualisiereMarkers sets the checkbox itself.
	 */
	private boolean updateMarkersActive;

	/**
	 * Position in availableWaypoints of the row waiting for delete confirmation; it is set by a
	 * row's delete button and reset to -1 once deleteMarker has run.
	 */
	private int deleteWaypointIndex;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		config = AppConfig.getInstance(getApplicationContext());

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setActionBarContentView(R.layout.waypointselect);

		ActionBarItem backButton = getActionBar_2().newActionBarItem(NormalActionBarItem.class);
		backButton.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.back)).setContentDescription("zurueck");
		getActionBar_2().addItem(backButton);
		getActionBar_2().setOnActionBarListener(new OnClickActionBarListener());

		updateMarkersActive = true;

		geoManager = GeoDataManager.getInstance(getApplicationContext());

		activeAllCheckbox = (CheckBox) findViewById(R.id.activateAllCheckbox);
		activeAllCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// On a user toggle, every listed waypoint gets the new state. On a programmatic
				// toggle, the stored flags stay as they are and the flag is set back to true.
				if (updateMarkersActive) {
					for (String uid : availableWaypoints) {
						geoManager.setLocalWaypointActive(uid, isChecked);
					}
				} else {
					updateMarkersActive = true;
				}

				// Rebuilds the rows so each row checkbox shows the stored flag again.
				aktualisiereMarkers(true);
			}
		});

		deleteAllButton = (ImageView) findViewById(R.id.deleteAllWaypoints);
		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DELETE_ALL_DIALOG);
			}
		});

		aktualisiereMarkers(true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog myAlertDialog = null;
		switch (id) {

			case DELETE_DIALOG:
				AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
				LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = li.inflate(R.layout.alertdialog_custom, null);

				TextView text = (TextView) view.findViewById(R.id.alert_text);
				Button yes = (Button) view.findViewById(R.id.yes_quit);
				Button no = (Button) view.findViewById(R.id.no_quit);

				text.setText(R.string.deleteMarkerDialogText);

				customDialog.setView(view);

				myAlertDialog = customDialog.create();

				yes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						deleteMarker();
						removeDialog(DELETE_DIALOG);
					}
				});

				no.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						removeDialog(DELETE_DIALOG);
					}
				});

				myAlertDialog.show();
				break;

			case DELETE_ALL_DIALOG:
				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);

				LayoutInflater myLi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View myView = myLi.inflate(R.layout.wp_delete_dialog, null);

				Button y = (Button) myView.findViewById(R.id.yes_quit);
				Button n = (Button) myView.findViewById(R.id.no_quit);

				deleteDialog.setView(myView);
				myAlertDialog = deleteDialog.create();

				y.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The size is read once because each deleteMarker call rebuilds
						// availableWaypoints with one entry fewer; deleting index 0 on every pass
						// removes the first remaining entry, so with 3 waypoints there are three
						// passes, each deleting index 0.
						int size = availableWaypoints.size();
						for (int i = 0; i < size; i++) {
							deleteWaypointIndex = 0;
							deleteMarker();
						}

						removeDialog(DELETE_ALL_DIALOG);
					}
				});

				n.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						removeDialog(DELETE_ALL_DIALOG);
					}
				});

				myAlertDialog.show();
				break;
		}
		return myAlertDialog;
	}

	/**
	 * With refresh true, both lists and the adapter are rebuilt; with false, only the "all"
	 * checkbox is synced.
	 */
	private void aktualisiereMarkers(boolean refresh) {
		ListView availableMarkersView = (ListView) findViewById(R.id.recordedPoints);

		// Stays true only while every waypoint seen so far is inactive, and once one active
		// waypoint appears it stays false. For flags inactive, active, inactive the result is
		// false. An empty store leaves it true, so the checkbox is cleared.
		boolean allInactive = true;

		if (refresh) {
			availableWaypoints = new ArrayList<String>();
			availableList = new ArrayList<CartoWayPointRow>();

			for (String uid : geoManager.getAvailableLocalWaypointIds()) {
				availableWaypoints.add(uid);

				WayPoint wp = geoManager.getWayPoint(uid);

				availableList.add(new CartoWayPointRow(wp.getName()));
				if (allInactive && !wp.isActive()) {
					allInactive = true;
				} else {
					allInactive = false;
				}
			}
		} else {
			for (String uid : geoManager.getAvailableLocalWaypointIds()) {
				WayPoint wp = geoManager.getWayPoint(uid);

				if (allInactive && !wp.isActive()) {
					allInactive = true;
				} else {
					allInactive = false;
				}
			}
		}

		// Turned off so that the setChecked calls below reach the listener without changing any
		// stored flag.
		updateMarkersActive = false;

		// setChecked is called only when the state differs, because the listener fires only on a
		// real change and would otherwise leave the flag false.
		if (allInactive && activeAllCheckbox.isChecked()) {
			activeAllCheckbox.setChecked(false);
		} else if(!allInactive && !activeAllCheckbox.isChecked()){
			activeAllCheckbox.setChecked(true);
		} 

		updateMarkersActive = true;

		if(refresh){
			// A fresh adapter on each rebuild keeps the list positions in line with the new lists.
			myAdapter = new WayPointAdapter(getApplicationContext(), R.id.ListViewTextView, availableList);
			availableMarkersView.setAdapter(myAdapter);

			availableMarkersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (config.DEBUG) {
						Log.i(config.DEBUG_TAG, "Item clicked");
					}
					// Clicking a row flips its checkbox on screen, then changeMarkerActive flips
					// the stored flag to match.
					CheckBox box = (CheckBox) arg1.findViewById(R.id.activateCheckbox);

					if (box.isChecked()) {
						box.setChecked(false);
					} else {
						box.setChecked(true);
					}

					changeMarkerActive(arg2);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the WaypointDisplay launch from a row's info button; a RESULT_HOME
		// from it is passed on to this activity's caller.
		if (requestCode == 1) {
			if (resultCode == ActivityCodes.RESULT_HOME) {
				setResult(ActivityCodes.RESULT_HOME);
				finish();
			}
		}
	}

	/**
	 * Binds each row's label, delete, info and checkbox views, storing the row position in every
	 * view's tag for the click handlers.
	 */
	private class WayPointAdapter extends ArrayAdapter<CartoWayPointRow> {

		private List<CartoWayPointRow> mData;

		public WayPointAdapter(Context context, int textViewResourceId, List<CartoWayPointRow> objects) {
			super(context, textViewResourceId, objects);
			mData = objects;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.listviewwaypoints, parent, false);
			}

			TextView label = (TextView) row.findViewById(R.id.label);
			label.setText(mData.get(position).getLabel());
			label.setTag(position);
			label.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent data = new Intent();

					// The label returns the waypoint's lat/lon E6 values and id as
					// RESULT_HOME_NEW_POSITION, and activates the waypoint first if it is
					// inactive.
					WayPoint wp = geoManager.getWayPoint(availableWaypoints.get((Integer) v.getTag()));

					data.putExtra("lat", wp.getLatE6());
					data.putExtra("lon", wp.getLonE6());
					data.putExtra("id", wp.getId());
					setResult(ActivityCodes.RESULT_HOME_NEW_POSITION, data);

					if (!wp.isActive()) {
						changeMarkerActive((Integer) v.getTag());
					}

					finish();
				}
			});

			ImageView delete = (ImageView) row.findViewById(R.id.deleteButton);
			delete.setTag(position);
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (config.DEBUG) {
						Log.i(config.DEBUG_TAG, "Delete clicked");
					}
					// Only remembers the row; the waypoint is deleted only after the dialog's yes
					// button is pressed.
					deleteWaypointIndex = (Integer) v.getTag();
					showDialog(DELETE_DIALOG);
				}
			});
			ImageView info = (ImageView) row.findViewById(R.id.infoButton);
			info.setTag(position);
			info.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (config.DEBUG) {
						Log.i(config.DEBUG_TAG, "Info clicked");
					}

					String uid = availableWaypoints.get((Integer) v.getTag());

					Intent waypointDisplay = new Intent().setComponent(new ComponentName(getApplicationContext(), WaypointDisplay.class));

					// The waypoint id goes to WaypointDisplay under this extra key.
					waypointDisplay.putExtra("2131296300.id", uid);

					startActivityForResult(waypointDisplay, 1);
				}
			});

			CheckBox checkBox = (CheckBox) row.findViewById(R.id.activateCheckbox);

			// The checkbox state is read from geoManager on every bind because a recycled
			// convertView may still show another row's state.
			String uid = availableWaypoints.get(position);
			WayPoint wp = geoManager.getWayPoint(uid);
			checkBox.setChecked(wp.isActive());

			checkBox.setTag(position);
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (config.DEBUG) {
						CheckBox c = (CheckBox) v;
						if (c.isChecked()) {
							Log.i(config.DEBUG_TAG, "Checked");
						} else {
							Log.i(config.DEBUG_TAG, "Not Checked");
						}
					}
					changeMarkerActive((Integer) v.getTag());
				}
			});

			return row;
		}
	}

	/**
	 * Flips the stored active flag by inverting its current value, then syncs only the "all"
	 * checkbox without rebuilding the list.
	 */
	private void changeMarkerActive(int selected) {
		String uid = availableWaypoints.get(selected);
		WayPoint wp = geoManager.getWayPoint(uid);
		geoManager.setLocalWaypointActive(uid, !wp.isActive());

		aktualisiereMarkers(false);
	}

	/**
	 * Deletes the waypoint from the store and the list, then rebuilds everything so positions and
	 * tags are renumbered.
	 */
	private void deleteMarker() {
		String uid = availableWaypoints.get(deleteWaypointIndex);
		geoManager.deleteLocalWaypoint(uid);

		availableWaypoints.remove(deleteWaypointIndex);

		deleteWaypointIndex = -1;

		aktualisiereMarkers(true);
	}

	/**
	 * The home item returns RESULT_HOME; position 0 is the back item added in onCreate and returns
	 * RESULT_OK.
	 */
	private class OnClickActionBarListener implements ActionBar.OnActionBarListener {

		@Override
		public void onActionBarItemClicked(int position) {
			// -1 is the action bar's home item
			if (position == ActionBar.OnActionBarListener.HOME_ITEM) {
				setResult(ActivityCodes.RESULT_HOME);
				finish();
			} else if (position == 0) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

}
