/*
 * An abstract ArrayAdapter of plain Objects whose constructors each forward to the matching
 * ArrayAdapter constructor and keep the given Context in mContext for subclasses. Subclasses must
 * supply getView, so every list row is built by their own code.
 */
package at.fennerel.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class CartoAdapter extends ArrayAdapter<Object>{

	protected Context mContext;
	
	public CartoAdapter(Context context, int resource,
			int textViewResourceId, Object[] objects) {
		super(context, resource, textViewResourceId, objects);
		this.mContext = context;
	}

	public CartoAdapter(Context context, int textViewResourceId,
			Object[] objects) {
		super(context, textViewResourceId, objects);
		this.mContext = context;
	}

	public CartoAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.mContext = context;
	}

	public CartoAdapter(Context context, int textViewResourceId,
			List<Object> objects) {
		super(context, textViewResourceId, objects);
		this.mContext = context;
	}

	public CartoAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.mContext = context;
	}

	/**
	 * Redeclared abstract so a concrete subclass cannot fall back on ArrayAdapter's default row,
	 * which shows toString() of the item in a TextView.
	 */
	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

}
