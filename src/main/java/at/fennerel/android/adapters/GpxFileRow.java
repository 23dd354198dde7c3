package at.fennerel.android.adapters;

public class GpxFileRow {

	private String label;
	private String filename;
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * Original filename, as passed to setLabel
	 */
	public String getFilename(){
		return filename;
	}
	
	public GpxFileRow(String label){
		setLabel(label);
	}
	
	/**
	 * Runs of two to six underscores are removed before single ones become spaces, longest first.
	 * Example: "my__trail-12345.gpx" gives "mytrail.gpx". The label must be non-null and contain a
	 * dot.
	 */
	public void setLabel(String label) {
		this.filename = label;
		label = label.replace("______", "");
		label = label.replace("_____", "");
		label = label.replace("____", "");
		label = label.replace("___", "");
		label = label.replace("__", "");
		label = label.replace("_", " ");
		String ext = label.substring(label.lastIndexOf("."));
		
		//if the last dash-separated part of the filename is only numbers (probably an operator number), strip it
		if(label.lastIndexOf("-") >= 0 && isInteger(label.substring(label.lastIndexOf("-")+1, label.lastIndexOf(".")))){
			label = label.substring(0, label.lastIndexOf("-")) + ext;
		}
				
		this.label = label;
	}
	
	/**
	 * Numbers beyond int range fail to parse, so a very long numeric suffix is kept.
	 */
	public boolean isInteger(String input)
    {
       try
       {
          Integer.parseInt(input);
          return true;
       }
       catch( NumberFormatException e)
       {
          return false;
       }
    }
	
}
