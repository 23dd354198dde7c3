package at.fennerel.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.config.ActivityCodes;
import at.fennerel.config.AppConfig;
import at.fennerel.config.ExternalLinksConfig;
import at.fennerel.dataacessobjects.BasemapManager;
import at.fennerel.dataacessobjects.GeoDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a welcome-/splash-screen with links and the option to break the time given
 * by waiting.
 *
 */
public class SplashScreen extends Activity {

    private static final String START_TIME = "startTime";
    private static final String STATE = "state";
    private static final int STATE_START = 0; // starting splash screen
    private static final int STATE_INIT = 1; // initialisation is running
    private static final int STATE_RUNNING = 2; // splash screen is currently visible
    private static final int STATE_READY = 3; // splash screen has finished
    private long startTime = 0; // start time of the splash screen
    private Intent imp = null; // Imprint intent
    private TextView versionNameView; // Version Name
    private String versionName;// Application Version Name
    private int state = -1; // state of splash screen (in state machine)
    private List<Bitmap> logos; // logos to load
    private InitialisationWorker worker; // the running initialisation, cancelled in onStop

    /**
     * Fires when a new activity is started
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting up status
        if (getIntent().getStringExtra("referer") != null) { // if splash screen is called from referer
            state = STATE_READY;
            startTime = System.currentTimeMillis();
        } else if (savedInstanceState != null) {
            state = savedInstanceState.getInt(STATE);
            startTime = savedInstanceState.getLong(START_TIME);

        } else { // starting up this activity anew
            state = STATE_START;
            startTime = System.currentTimeMillis();
        }

        // Application Version Name
        try {
            versionName = "Version "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        setContentView(R.layout.splash_screen);

        switch (state) {
            default:
            case STATE_START:
            case STATE_INIT:
            case STATE_RUNNING:
                break;
            case STATE_READY:
                LinearLayout LL = (LinearLayout) findViewById(R.id.screenLoading);
                LL.setVisibility(View.INVISIBLE);
                break;
        }

        setLinks(); // make Back, Feedback, Impressum and external links working and set logos

        // Setting up Version Name
        versionNameView = (TextView) findViewById(R.id.versionText);
        versionNameView.setText(versionName);

    }

    /**
     * Fires when the splash screen starts. Proceeds with next state.
     */
    protected void onStart() {
        switch (state) {

            case STATE_START:
                state = STATE_INIT;
                worker = new InitialisationWorker();
                worker.execute(state);
                break;
            case STATE_INIT:
                // see onStop
                break;
            case STATE_RUNNING:
                break;
            case STATE_READY:
                state = STATE_RUNNING;
                break;
            default:
                break;
        }
        super.onStart();
    }

    /**
     * Fires when the splash screen stops. Reverts to previous state.
     */
    protected void onStop() {

        switch (state) {
            case STATE_INIT:
                // onStart starts a new worker, so this one must not open the map too
                worker.cancel(false);
                state = STATE_START;
                break;
            case STATE_RUNNING:
                state = STATE_READY;
                break;
            case STATE_START:
                break;
            case STATE_READY:
                break;
            default:
                break;
        }

        super.onStop();

    }


    /**
     * Saves the state and the start time of the splash screen in the given bundle.
     */
    protected void onSaveInstanceState(Bundle outState) {

        switch (state) {
            case STATE_INIT:
                outState.putInt(STATE, STATE_START);
                break;
            case STATE_RUNNING:
                outState.putInt(STATE, STATE_READY);
                break;
            case STATE_START:
                outState.putInt(STATE, state);
                break;
            case STATE_READY:
                outState.putInt(STATE, state);
                break;
            default:
                outState.putInt(STATE, state);
                break;
        }

        outState.putLong(START_TIME, startTime);

        super.onSaveInstanceState(outState);
    }

    /**
     * Fires when the splash screen is to be destroyed. Destroys all the logo Bitmaps if they exist
     * and removes all its views.
     */
    protected void onDestroy() {

        for (Bitmap logo : logos) {
            if (logo == null) {
                continue;
            }
            logo.recycle();
        }

        LinearLayout mainLayout =
                (LinearLayout) findViewById(R.id.LinearVertical1);

        if (mainLayout != null) {
            mainLayout.removeAllViews();
        }

        super.onDestroy();

    }

    /**
     * If a started activity returns result 99, sets the same result for this activity and
     * finishes it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == ActivityCodes.RESULT_HOME) {
            setResult(ActivityCodes.RESULT_HOME);
            finish();
        }
    }

    /**
     * Fires when the configuration changes during runtime of the splash screen.
     * Reacts by locking the orientation to portrait.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Adds all the references to the buttons and customizes them. The back button finishes
     * this activity, the imprint button starts the imprint activity and the feedback button
     * opens the feedback page. Additionally this method sets all the logos and their functions.
     */
    private void setLinks() {
        // External links
        final ExternalLinksConfig links = ExternalLinksConfig.getInstance(getApplicationContext());
        final Resources res = getResources();

        // Find the Back Button
        Button back = (Button) findViewById(R.id.backButton);

        // Find the Feedback Button
        Button feedback = (Button) findViewById(R.id.feedbackButton);

        // Find the Imprint Button
        Button impressum = (Button) findViewById(R.id.impressum);

        switch (state) {
            case STATE_START:
                back.setVisibility(View.INVISIBLE);
                break;
            case STATE_READY:
                back.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Return Result
                        SplashScreen.this.finish();
                    }
                });

                impressum.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        imp = new Intent().setComponent(new ComponentName(getApplicationContext(),
                                Impressum.class));
                        startActivityForResult(imp, 1);
                    }
                });
                break;
            default:
            case STATE_INIT:
            case STATE_RUNNING:
                break;
        }

        // Feedback Button Listener
        feedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String os = android.os.Build.VERSION.RELEASE;
                String manufacturer = android.os.Build.MANUFACTURER;
                String model = android.os.Build.MODEL;
                if (!model.startsWith(manufacturer)) {
                    model = manufacturer + " " + model;
                }

                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.feedback-host.example/app/feedback_user/index.php?"
                                + "smartphone="
                                + model
                                + "&android="
                                + os));
                startActivity(i);
            }

        });

        // Set all the logos (customizing the drawable so the user can see if the image button was pressed
        logos = new ArrayList<Bitmap>();
        int[] statesActive = {android.R.attr.state_pressed};
        int[] statesDefault = {android.R.attr.state_enabled};

        // Own logo
        ImageButton fennerel = (ImageButton) findViewById(R.id.buttonFenneRel);
        Bitmap btnPressed = BitmapFactory.decodeResource(res, R.drawable.buk_logo_pressed);
        Bitmap btnDefault = BitmapFactory.decodeResource(res, R.drawable.buk_logo);
        StateListDrawable bergundkartelogo = new StateListDrawable();
        bergundkartelogo.addState(statesActive, new BitmapDrawable(btnPressed));
        bergundkartelogo.addState(statesDefault, new BitmapDrawable(btnDefault));
        fennerel.setImageDrawable(bergundkartelogo);
        fennerel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        (links.getLink("fennerel")));
                startActivityForResult(i, 1);
            }
        });
        logos.add(btnPressed);
        logos.add(btnDefault);


        // Partner link buttons
        makeLinkButton(res, R.id.buttonSalewa, R.drawable.logo_salewa,
                links.getLink("salewa"), statesActive, statesDefault);


        makeLinkButton(res, R.id.buttonTomtom, R.drawable.logo_tomtom,
                links.getLink("tomtom"), statesActive, statesDefault);


        makeLinkButton(res, R.id.buttonOeav, R.drawable.logo_oeav,
                links.getLink("oeav"), statesActive, statesDefault);


        makeLinkButton(res, R.id.buttonBergfuchs, R.drawable.logo_bergfuchs,
                links.getLink("bergfuchs"), statesActive, statesDefault);


        makeLinkButton(res, R.id.buttonDynafit, R.drawable.logo_dynafit,
                links.getLink("dynafit"), statesActive, statesDefault);


        makeLinkButton(res, R.id.buttonSchwanda, R.drawable.logo_schwanda,
                links.getLink("schwanda"), statesActive, statesDefault);

        // Ordercode-Button
        makeLinkButton(res, R.id.orderBookButton, -1, links.getLink("orderbook"), statesActive,
                statesDefault);
    }

    // Convenience method for creating a link button with optional logo
    private void makeLinkButton(Resources res, int id, int idLogo, final Uri link,
                                int[] statesActive, int[] statesDefault) {
        View b = findViewById(id);
        Bitmap bgActive = BitmapFactory.decodeResource(res, R.drawable.logo_bkgr);
        Bitmap bgDefault = BitmapFactory.decodeResource(res, R.drawable.logo_bkgr_white);
        StateListDrawable bg = new StateListDrawable();
        bg.addState(statesActive, new BitmapDrawable(bgActive));
        bg.addState(statesDefault, new BitmapDrawable(bgDefault));
        logos.add(bgActive);
        logos.add(bgDefault);
        b.setBackgroundDrawable(bg);

        if (idLogo > 0) {
            ImageButton b_img = (ImageButton) b;
            Bitmap logo = BitmapFactory.decodeResource(res, idLogo);
            b_img.setImageBitmap(logo);
            logos.add(logo);
        }
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW, link);
                startActivity(i);
            }
        });
    }

    private class InitialisationWorker extends AsyncTask<Integer, Integer, Integer> {
        private AppConfig config;

        protected Integer doInBackground(Integer... old_state) {

            assert (old_state[0] == STATE_INIT);

            // Initialing data structures
            config = AppConfig.getInstance(getApplicationContext());
            Log.i(config.DEBUG_TAG, "Splash screen started");

            BasemapManager.getInstance(getApplicationContext());

            GeoDataManager man = GeoDataManager.getInstance(getApplicationContext());
            try {
                man.update();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // waiting a minimum amount of time

            long diff = config.SPLASH_SECONDS * 1000
                    - (System.currentTimeMillis() - startTime);
            long remainingTime = Math.max(diff, 0);
            try {
                Thread.sleep(remainingTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return 0;
        }


        protected void onPostExecute(Integer finished) {
            if (finished == 0) {
                // Everything was successful
                state = STATE_READY;
                finish();
                Log.i(config.DEBUG_TAG, "Splash screen finished");
                Intent intent = new Intent(SplashScreen.this, Map.class);
                startActivity(intent);
            }
        }
    }
}
