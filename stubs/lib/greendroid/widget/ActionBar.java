// Stand-in for the GreenDroid library's ActionBar (the library can't be had): a row with a home
// item (position -1, not in the Empty type) and the added items at positions 0, 1, ... in the
// order they were added.
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActionBar extends LinearLayout {

	public enum Type {
		Normal, Dashboard, Empty
	}

	public interface OnActionBarListener {
		int HOME_ITEM = -1;

		void onActionBarItemClicked(int position);
	}

	private OnActionBarListener mListener;
	private int mItemCount = 0;

	public ActionBar(Context context, Type type) {
		super(context);
		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.DKGRAY);
		if (type != Type.Empty) {
			Button home = new Button(context);
			home.setText("Home");
			home.setOnClickListener(new ItemClick(OnActionBarListener.HOME_ITEM));
			addView(home);
		}
	}

	public ActionBarItem newActionBarItem(Class<? extends ActionBarItem> itemClass) {
		try {
			ActionBarItem item = itemClass.newInstance();
			item.setView(getContext());
			return item;
		} catch (Exception e) {
			throw new IllegalArgumentException(itemClass.getName(), e);
		}
	}

	public void addItem(ActionBarItem item) {
		item.getItemView().setOnClickListener(new ItemClick(mItemCount++));
		addView(item.getItemView());
	}

	public void setOnActionBarListener(OnActionBarListener listener) {
		mListener = listener;
	}

	private class ItemClick implements View.OnClickListener {
		private final int mPosition;

		ItemClick(int position) {
			mPosition = position;
		}

		public void onClick(View v) {
			if (mListener != null) {
				mListener.onActionBarItemClicked(mPosition);
			}
		}
	}
}
