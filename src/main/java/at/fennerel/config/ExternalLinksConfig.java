/*
 * Loads named links once from the raw links properties resource and hands them out as parsed Uri
 * values through a lazily created single instance; a missing key, or a resource that could not be
 * read, yields null.
 */
package at.fennerel.config;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import at.fennerel.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ExternalLinksConfig 
{
    private static ExternalLinksConfig instance = null;
    private final Properties properties;
    
    private ExternalLinksConfig(Context c) {
    	Resources resources = c.getResources();
    	properties = new Properties();
    	try (InputStream in = resources.openRawResource(R.raw.links))
    	{
	    	properties.load(in);
    	}
		catch (Resources.NotFoundException e) 
    	{
			System.err.println("Cannot find resource links.properties");
		}
    	catch (IOException e) 
    	{
    		System.err.println("Cannot access resource links.properties");
		}    	  	
    }	
    
    public Uri getLink(String resource)
    {
    	Uri result = null;
    	// The containsKey check means an unknown name returns null without Uri.parse ever being
    	// called.
    	if(properties.containsKey(resource))
    	{
    		result = Uri.parse(properties.getProperty(resource));
    	}
    	return result;
    }
    
    public static ExternalLinksConfig getInstance(Context c) 
    {
        if (instance == null) 
        {
            instance = new ExternalLinksConfig(c);
       	}
        return instance;
    }
}
