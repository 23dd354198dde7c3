// Stand-in: a listener of the authors' own osmdroid copy, which osmdroid 3.0.10 lacks.
package org.osmdroid.events;

/**
 * Told when a MapView takes too long to draw (see MapView.setLowPerformanceInterface).
 */
public interface LowPerformanceInterface {
	void onLowPerformance();
}
