/*
 * Loads the app's settings once from the raw config properties resource into final public fields.
 * Numbers, colours and stroke widths fall back to built-in defaults, and one value, the base map
 * id, can be overridden from private shared preferences. getInstance builds a single shared
 * instance on its first call. store writes a string to those same preferences, which the
 * constructor reads only while it builds the instance.
 */
package at.fennerel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import at.fennerel.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig 
{
    /**
     * Name of the private SharedPreferences file used by both store and the constructor.
     */
    private static final String SETTINGS_FILE = "fennerel_settings";
    public static final String SETTINGS_BASE_MAP = "BASE_MAP";
    private static AppConfig instance = null;
    
    public final Context context;
    
    public final boolean DEBUG;
    public final String DEBUG_TAG;
    public final String TEMP_DIR;
    public final String IMAGE_DIR;
    public final String MAPS_DIR;
    public final String KML_DIR;
    public final String GPX_DIR;
    public final int HTTP_TIMEOUT;
    public final int GPSTIMEOUT;
    public final int GPX_IMPORT_LIMIT;
    public final int SPLASH_SECONDS;
    public final int IMAGE_SUBSAMPLE_FACTOR;
    public final int IMAGE_WIDTH;
    public final String BASE_MAP;
    public final String KML_SCHEMA;
    public final int COLOUR_CLIMB_UP;
    public final int COLOUR_CLIMB_DOWN;
    public final int COLOUR_FLAT;
    public final float PATH_STROKE_WIDTH;
    public final float PATH_STROKE_WIDTH_DOWN;
    
    /**
     * Writes the pair with commit, which saves synchronously; the fields of an existing instance
     * stay unchanged, so a stored BASE_MAP only appears in a newly constructed AppConfig.
     */
    public void store(String key, String value)
    {
    	SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = settings.edit();
    	ed.putString(key, value);
    	ed.commit();
    }
    
    private AppConfig(Context c) {
    	this.context = c;
    	
    	SharedPreferences settings = c.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    	
    	Resources resources = c.getResources();
    	Properties prop = new Properties();
    	// If the resource is missing or unreadable the error is printed and prop stays empty, so
    	// every getProperty below returns null and each field takes its fallback.
    	try (InputStream in = resources.openRawResource(R.raw.config))
    	{
			prop.load(in);
    	}
		catch (Resources.NotFoundException e) 
    	{
			System.err.println("Cannot find resource config.properties");
		}
    	catch (IOException e) 
    	{
    		System.err.println("Cannot access resource config.properties");
		}    	
    	
    	// parseBoolean yields false for null or any text other than "true" ignoring case, so
    	// debugging stays off unless the property turns it on.
    	DEBUG =  Boolean.parseBoolean(prop.getProperty("Debug"));
    	DEBUG_TAG = prop.getProperty("DebugTag");
    	TEMP_DIR = prop.getProperty("TempSubDirectory");
    	IMAGE_DIR = prop.getProperty("ImageSubDirectory");
    	MAPS_DIR = prop.getProperty("MapsSubDirectory");
    	KML_DIR = prop.getProperty("KMLSubDirectory");
    	GPX_DIR = prop.getProperty("GPXSubDirectory");
    	
    	// Integer.parseInt throws NumberFormatException for null as well as for bad text, so each
    	// try keeps its default when the key is absent; e.g. no HTTPTimeout gives 15000, which the
    	// downloader passes as milliseconds to its HTTP parameters.
    	int timeout = 15000;
    	try{ timeout = Integer.parseInt(prop.getProperty("HTTPTimeout")); } catch (NumberFormatException ignore){}
    	HTTP_TIMEOUT = timeout;
    	
    	int gpstimeout = 300000;
    	try{ gpstimeout = Integer.parseInt(prop.getProperty("GPSTimeout")); } catch (NumberFormatException ignore){}
    	GPSTIMEOUT = gpstimeout;
    	
    	int limit = 4194304;
    	try{ limit = Integer.parseInt(prop.getProperty("GPXImportLimit")); } catch (NumberFormatException ignore){}
    	GPX_IMPORT_LIMIT = limit;
    	
    	int seconds = 4;
    	try{ seconds = Integer.parseInt(prop.getProperty("SplashSeconds")); } catch (NumberFormatException ignore){}
    	SPLASH_SECONDS = seconds;
    	
    	int subsample = 8;
    	try{ subsample = Integer.parseInt(prop.getProperty("ImageSubsampleFactor")); } catch (NumberFormatException ignore){}
    	IMAGE_SUBSAMPLE_FACTOR = subsample;
    	
    	int width = 1024;
    	try{ width = Integer.parseInt(prop.getProperty("ImageWidth")); } catch (NumberFormatException ignore){}
    	IMAGE_WIDTH = width;
    	
    	// A stored preference wins over the properties value; with no stored entry getString
    	// returns the properties value, which may itself be null.
    	String basemap = prop.getProperty("BaseMap");
    	basemap = settings.getString(SETTINGS_BASE_MAP, basemap);
    	BASE_MAP = basemap;
    	
    	KML_SCHEMA = prop.getProperty("KMLSchema");
    	    	
    	String configColour = prop.getProperty("ColourClimbUp");
    	// A null or empty colour entry falls back to Color.RED, and all three colours share that
    	// fallback.
    	if(configColour != null && !configColour.equals(""))
    	{
    		COLOUR_CLIMB_UP = Color.parseColor(configColour);
    	}
    	else
    	{
    		COLOUR_CLIMB_UP = Color.RED;
    	}
    	
    	configColour = prop.getProperty("ColourClimbDown");
    	if(configColour != null && !configColour.equals(""))
    	{
    		COLOUR_CLIMB_DOWN = Color.parseColor(configColour);
    	}
    	else
    	{
    		COLOUR_CLIMB_DOWN = Color.RED;
    	}
    	
    	configColour = prop.getProperty("ColourFlat");
    	if(configColour != null && !configColour.equals(""))
    	{
    		COLOUR_FLAT = Color.parseColor(configColour);
    	}
    	else
    	{
    		COLOUR_FLAT = Color.RED;
    	}
    	
    	float width_f = 2.0f;
        // Unlike parseInt, parseFloat(null) throws NullPointerException for a missing key.
        try{ width_f = Float.parseFloat(prop.getProperty("PathStrokeWidth")); } catch (NumberFormatException | NullPointerException ignore){}
        PATH_STROKE_WIDTH = width_f;
        width_f = 2.0f;
        try{ width_f = Float.parseFloat(prop.getProperty("PathStrokeWidthDown")); } catch (NumberFormatException | NullPointerException ignore){}
        PATH_STROKE_WIDTH_DOWN = width_f;
    }	
    
    /**
     * Creates the single instance lazily; the Context passed on the first call is kept in context,
     * and later arguments are ignored.
     */
    public static AppConfig getInstance(Context c) 
    {
        if (instance == null) 
        {
            instance = new AppConfig(c);
       	}
        return instance;
    }
}
