/*
 * Shows the legal/contact screen: the homepage and contact email are read from string resources,
 * wrapped in HTML anchors and made tappable, and the action bar's back item closes the screen.
 */
package at.fennerel.android.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

import at.fennerel.R;
import at.fennerel.config.ActivityCodes;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

public class Impressum extends GDActivity implements ActionBar.OnActionBarListener{

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setActionBarContentView(R.layout.impressum);
    
    // GreenDroid
    ActionBarItem backIcon = getActionBar_2().newActionBarItem(NormalActionBarItem.class)
    		.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.back))
    		.setContentDescription("zurueck");
    getActionBar_2().addItem(backIcon);
    getActionBar_2().setOnActionBarListener(this);
    
    // Homepage
    TextView hp = (TextView) findViewById(R.id.homepage);
    hp.setClickable(true);
    hp.setMovementMethod(LinkMovementMethod.getInstance());
    String homepage = getResources().getString(R.string.homepage);
    String homepageText = "<a href='http://" + homepage + "'> " + homepage + " </a>";
    hp.setText(Html.fromHtml(homepageText));
    
    // Kontakt Email
    TextView cont = (TextView) findViewById(R.id.kontakt_email);
    cont.setClickable(true);
    cont.setMovementMethod(LinkMovementMethod.getInstance());
    String email = getResources().getString(R.string.kontakt_email);
    // A mailto: anchor hands the address to whatever mail app the system picks when tapped.
    String emailText = "<a href='mailto:" + email + "'> " + email + " </a>";
    cont.setText(Html.fromHtml(emailText));
  }

	@Override
	public void onActionBarItemClicked(int position) {
		// The home item reports RESULT_HOME so the caller can go on back to its start screen.
		if (position == ActionBar.OnActionBarListener.HOME_ITEM) {
    		setResult(ActivityCodes.RESULT_HOME);
    		finish();
    	}
    	// Position 0 is the back item added in onCreate; it finishes without setting a result, so
    	// the caller sees the default canceled result.
    	if (position == 0) {
    		finish();
    	}
	}
}
