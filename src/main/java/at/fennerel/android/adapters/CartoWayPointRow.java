/*
 * Holds one mutable label for a waypoint row, stored unchanged.
 */
package at.fennerel.android.adapters;

public class CartoWayPointRow {

	private String label;
	
	public String getLabel() {
		return label;
	}
	
	public CartoWayPointRow(String label){
		this.label = label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
}
