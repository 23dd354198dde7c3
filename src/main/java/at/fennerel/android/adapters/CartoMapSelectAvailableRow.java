package at.fennerel.android.adapters;

import android.graphics.drawable.Drawable;

/**
 * Holds the display label of one row of the available maps.
 */
public class CartoMapSelectAvailableRow {

	private final String label;

	/**
	 * @param icon Not shown; the row layout has its own icons.
	 */
	public CartoMapSelectAvailableRow(Drawable icon, String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
