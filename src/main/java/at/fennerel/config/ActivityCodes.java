package at.fennerel.config;

/**
 * All int codes here are distinct from each other. A new code should not reuse an existing value,
 * or code that matches on it could not tell the two apart.
 */
public interface ActivityCodes {

	public final static int WAYPOINT_ADMIN_REQUEST = 1;
	public final static int KML_SEND = 2;
	public final static int FILESEARCH_RESULT_OK = 3;
	public final static int LOGIN = 4;
	public final static int FILESEARCH_RESULT_FAIL = 5;
	
	public final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	
	public final static int GPX_SELECT = 10;
	public final static int RESULT_CANCEL = 11;
	
	public final static int MAP_SELECT = 9;
	
	public final static int WAYPOINT_DISPLAY = 12;
	
	public final static int IMPRESSUM_DISPLAY = 13;
	
	public final static int RESULT_HOME = 99;
	public final static int RESULT_HOME_NEW_POSITION = 89;
	
	/**
	 * Keys for intent extras. Sender and receiver must use the same constant, so a renamed value
	 * breaks both ends at once.
	 */
	public final static String INTENT_REFERER = "referer";
	
	public final static String INTENT_DATA_LAT = "lat";
	public final static String INTENT_DATA_LON = "lon";
	public final static String INTENT_DATA_NDIF = "north_dif";
	public final static String INTENT_DATA_EDIF = "east_dif";
	
	/**give this key to the FileSearch intent to specify the extension you want to look for
	 */
	public final static String INTENT_FILESEARCH_EXTENSION = "fs_ext";
	/**give this key to the FileSearch intent to specify a callback for the search results
	 */
	public final static String INTENT_FILESEARCH_CALLBACK = "fs_callback";
	/**
	 * key of the list of successful results when returning from file search
	 */
	public final static String INTENT_FILESEARCH_SUCCESS = "fs_success_list";
	
	public final static String INTENT_FILESEARCH_FAILED = "fs_failed_list";
	
	public final static String INTENT_FILESEARCH_ERROR = "fs_error";
}
