// Stand-in for the GreenDroid library's GDActivity (the library can't be had): an activity whose
// layout sits below a greendroid.widget.ActionBar.
package greendroid.app;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import greendroid.widget.ActionBar;

public class GDActivity extends Activity {

	private final ActionBar.Type mType;
	private ActionBar mActionBar;

	public GDActivity() {
		this(ActionBar.Type.Normal);
	}

	public GDActivity(ActionBar.Type type) {
		mType = type;
	}

	/**
	 * Shows the given layout below the action bar.
	 */
	public void setActionBarContentView(int layoutResID) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(getActionBar_2(), new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		getLayoutInflater().inflate(layoutResID, root);
		root.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	public ActionBar getActionBar_2() {
		if (mActionBar == null) {
			mActionBar = new ActionBar(this, mType);
		}
		return mActionBar;
	}
}
