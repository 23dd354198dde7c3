// Stand-in for the GreenDroid library's ActionBarItem (the library can't be had).
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

/**
 * Setters write straight to the ImageButton that setView creates, so setView must run first.
 */
public abstract class ActionBarItem {

	private ImageButton mView;

	void setView(Context context) {
		mView = new ImageButton(context);
	}

	ImageButton getItemView() {
		return mView;
	}

	public ActionBarItem setDrawable(Drawable drawable) {
		mView.setImageDrawable(drawable);
		return this;
	}

	public ActionBarItem setContentDescription(CharSequence description) {
		mView.setContentDescription(description);
		return this;
	}
}
