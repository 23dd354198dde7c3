// Stand-in: a listener of the authors' own osmdroid copy, which osmdroid 3.0.10 lacks.
package org.osmdroid.events;

/**
 * Told of each new pinch scale of a MapView (see MapView.setsListener).
 */
public interface ScaleListener {
	void onScaleChanged(float scale);
}
