package at.fennerel.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.config.AppConfig;
import at.fennerel.config.ExternalLinksConfig;
import at.fennerel.config.ServerConfig;
import at.fennerel.dataacessobjects.CartoBackgroundDownloader;
import at.fennerel.dataacessobjects.CartoContentProvider;
import at.fennerel.serviceobjects.CartoXmlParser;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.io.File;
import java.text.DecimalFormat;

import org.apache.http.client.methods.HttpGet;

/**
 * Activity to check if login information = correct. The server answer to the
 * login request is downloaded as xml file and parsed. Offers possibility to
 * cancel login process.
 *
 */
public class SkibookLogin extends GDActivity {



	EditText password;
	EditText username;
	TextView errorMessage;

	private static final int ERROR_DIALOG = 1; // Error Dialog
	private String loginErrorMessage;
	private int mapPermission; // Permission level to access map

	private ServerConfig server; // Server relevant config: configures server dependent parameters
	private AppConfig config; // Application config: configures application specific properties (e.g. download location)

	/**
	 * Sets up the login form, the action bar and the information of the selected map.
	 * @param pSavedInstanceState contains important information for the Activity lifecycle.
	 */
	public void onCreate(Bundle pSavedInstanceState) {

		super.onCreate(pSavedInstanceState);
		Context c = getApplicationContext();

		// Import server  and application config
		server = ServerConfig.getInstance(c);
		config = AppConfig.getInstance(c);

		//Graphic to ActionBar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setActionBarContentView(R.layout.skibook_login);

		ActionBarItem backIcon = getActionBar_2()
				.newActionBarItem(NormalActionBarItem.class)
				.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.back))
				.setContentDescription("zurueck");

		getActionBar_2().addItem(backIcon);

		getActionBar_2().setOnActionBarListener(new OnClickActionBarListener());

		// Get View Elements
		password = (EditText) findViewById(R.id.value_password);
		username = (EditText) findViewById(R.id.value_username);
		errorMessage = (TextView) findViewById(R.id.ErrorMessage);

		// Login Button
		Button login = (Button) findViewById(R.id.button_login);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Checks if login information is correct or not
				new LoginChecker(config).execute(new HttpGet(server.MAP_LOGIN_URL
						+ "?username=" + Uri.encode(username.getText().toString())
						+ "&password=" + Uri.encode(password.getText().toString())));
			}
		});

		// Cancel button
		Button cancel = (Button) findViewById(R.id.cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				setResult(11);
				finish();
			}
		});

		final ExternalLinksConfig links = ExternalLinksConfig.getInstance(getApplicationContext());
		Button code = (Button) findViewById(R.id.button_code);
		code.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, links.getLink("orderbook"));
				startActivity(i);
			}
		});

		// to get information of the selected map and deliver it to the customer
		TextView login_name = (TextView) findViewById(R.id.name_value_login);
		TextView login_desc = (TextView) findViewById(R.id.description_value_login);
		TextView login_size = (TextView) findViewById(R.id.size_value_login);
		TextView login_date = (TextView) findViewById(R.id.date_value_login);
		TextView login_copyright = (TextView) findViewById(R.id.copyright_value_login);

		// get selected map information from the previous activities
		Bundle extras = getIntent().getExtras();

		String[] date = extras.getString("date").split("-");

		// set map information
		login_name.setText(String.valueOf(extras.getString("name")));
		login_desc.setText(String.valueOf(extras.getString("desc")));

		// size (bytes to MB)
		double size = extras.getInt("size") / 1024.0 / 1024.0;
		DecimalFormat df = new DecimalFormat("0.00");
		String zahl = df.format(size);
		login_size.setText(String.valueOf(zahl + " MB"));
		login_date.setText(String.valueOf(date[2] + "." + date[1] + "." + date[0]));
		login_copyright.setText(String.valueOf(extras.getString("copy")));
		mapPermission = extras.getInt("permission");


	}

	/**
	 * This method creates custom dialogs which are used in this activity. Especially this method generates the dialog
	 * used when the user submits incorrect login information.
	 */
	@Override
	protected Dialog onCreateDialog(int pId) {
		Dialog infoDialog = null;

		switch (pId) {
			case ERROR_DIALOG: {
				infoDialog = new Dialog(SkibookLogin.this);
				infoDialog.setContentView(R.layout.login_error_dialog);
				TextView errorText = (TextView) infoDialog
						.findViewById(R.id.login_error_text);
				errorText.setText(loginErrorMessage);

				Button infoBoxClose = (Button) infoDialog
						.findViewById(R.id.close);
				infoBoxClose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						removeDialog(ERROR_DIALOG);
					}
				});
				infoDialog.setTitle("Info");
			}
		}
		return infoDialog;
	}

	/**
	 * Is called when the back button is pressed. Sets the cancel result before
	 * the activity is finished.
	 */

	public void onBackPressed() {

		setResult(11);
		super.onBackPressed();
	}

	/**
	 * Is called if the system runs low on memory.
	 */
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * This method is called if the specified activity has to be killed while it is in the background. Gives the activity
	 * the chance to save the current instance state in the Bundle usually an ID.
	 * @param pOutState The bundle in which the state of the activity is saved.
	 */
	protected void onSaveInstanceState(Bundle pOutState) {
		super.onSaveInstanceState(pOutState);
	}

	/**
	 * This method is called if an activity is recreated in the same Android execution.
	 * @param pSavedInstanceState A bundle containing information saved by onSaveInstanceState in the last run (ID etc.,).
	 */
	@Override
	protected void onRestoreInstanceState(Bundle pSavedInstanceState) {
		super.onRestoreInstanceState(pSavedInstanceState);
	}

	/**
	 * Called when this activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called when this activity goes into the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Called when this activity comes into the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called when this activity becomes visible to the user.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Called when this activity is no longer visible to the user.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * Downloads the server answer to the login request and evaluates the login state.
	 */
	private class LoginChecker extends CartoBackgroundDownloader {

		public LoginChecker(AppConfig config) {
			super(config);
		}


		protected void onPostExecute(File result) {


			Context c = getApplicationContext();
			errorMessage.setVisibility(View.INVISIBLE);
			// No answer file (e.g. after an error status) leaves the form as it is.
			if (result == null) return;
			// parsing of the message
			CartoXmlParser xmlParser = new CartoXmlParser(result.getPath(),true, config);
			if (xmlParser.parse()) {
				// Getting state of login
				int loginInformation = xmlParser
						.getLoginInformation().getState();


				// Error: available map has higher permission
				if(mapPermission <= 1){
				// --------------------------------------------------------------------------------
				// ---------------------------Check login state------------------------------------
				// --------------------------------------------------------------------------------
				// if login done save to provider, so that the information
				// is stored for next time
				if(loginInformation == server.LOGIN_NORMAL){
					ContentValues values = new ContentValues();
					values.put("login", 1);
					getContentResolver().update(
							CartoContentProvider.Settings.CONTENT_URI, values,
							null, null);
					setResult(Activity.RESULT_OK);
					finish();

				// super login
				}else if (loginInformation == server.LOGIN_SUPER){
					ContentValues values = new ContentValues();
					values.put("login", 2);
					getContentResolver().update(
							CartoContentProvider.Settings.CONTENT_URI, values,
							null, null);
					setResult(Activity.RESULT_OK);
					finish();

					// username false
				} else if (loginInformation == server.LOGIN_USER_FALSE) {
					loginErrorMessage = c.getString(R.string.wrongUsername);
					showDialog(ERROR_DIALOG);
					// password false
				} else if (loginInformation == server.LOGIN_PSW_FALSE) {
					loginErrorMessage = c.getString(R.string.wrongPassword);
					showDialog(ERROR_DIALOG);
					// status not active
				} else if (loginInformation == server.LOGIN_NOT_ACTIVE) {
					loginErrorMessage = c.getString(R.string.statusNotActive);
					showDialog(ERROR_DIALOG);
					// error no permission
				} else {
					loginErrorMessage = c.getString(R.string.loginNoPermission);
					showDialog(ERROR_DIALOG);
				}
				// --------------------------------------------------------------------------------
				// ---------------------------End: Check login state-------------------------------
				// --------------------------------------------------------------------------------
				}else{
					// check if register map has correct level and login has no error occured
					if (mapPermission == 2) {
						if (loginInformation == server.LOGIN_NORMAL) {
							loginErrorMessage = c.getString(R.string.loginNoPermission);
							showDialog(ERROR_DIALOG);
						} else if (loginInformation == server.LOGIN_SUPER) {
							ContentValues values = new ContentValues();
							values.put("login", 2);
							getContentResolver().update(
									CartoContentProvider.Settings.CONTENT_URI,
									values, null, null);
							setResult(Activity.RESULT_OK);
							finish();
						} else if (loginInformation == server.LOGIN_USER_FALSE) {
							loginErrorMessage = c.getString(R.string.wrongUsername);
							showDialog(ERROR_DIALOG);
						} else if (loginInformation == server.LOGIN_PSW_FALSE) {
							loginErrorMessage = c.getString(R.string.wrongPassword);
							showDialog(ERROR_DIALOG);
						} else if (loginInformation == server.LOGIN_NOT_ACTIVE) {
							loginErrorMessage = c.getString(R.string.statusNotActive);
							showDialog(ERROR_DIALOG);
						} else {
							loginErrorMessage = c.getString(R.string.loginNoPermission);
							showDialog(ERROR_DIALOG);
						}
					} else {
						if (mapPermission > 2) {
							// for all other registered maps
							// login must be the same
							if (loginInformation > server.LOGIN_SUPER) {
								if(mapPermission == loginInformation){
									ContentValues values = new ContentValues();
									values.put("login", loginInformation);
									getContentResolver().update(
											CartoContentProvider.Settings.CONTENT_URI,
											values, null, null);
									setResult(Activity.RESULT_OK);
									finish();
								}else{
									loginErrorMessage = c.getString(R.string.loginNoPermission);
									showDialog(ERROR_DIALOG);
								}
							} else {
								loginErrorMessage = c.getString(R.string.loginNoPermission);
								showDialog(ERROR_DIALOG);
							}
						}
					}
				}
				}
		} // end onPostExecute


		@Override
		protected void onProgressUpdate(Integer... pProgress) {
		}

		@Override
		protected void onCancelled() {
		}
	}

	private class OnClickActionBarListener implements ActionBar.OnActionBarListener {
		public void onActionBarItemClicked(int position) {
			// -1: home item
			if (position == -1) {
				setResult(99);
				finish();

			} else if (position == 0) {
				setResult(11);
				finish();
			}

		}
	}

}
