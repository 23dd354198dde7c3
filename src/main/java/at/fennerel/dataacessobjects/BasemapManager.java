/*
 * Builds the set of selectable tile sources from the raw basemaps XML resource and tracks which
 * one is current. The constructor parses the XML into a map from id to tile source. It then picks
 * the configured BASE_MAP id if the XML defined it, else "mapnik", and makes that source current.
 * getDefaultMap, setBasemap and getCurrentMapId all read or change that same current id on the
 * single lazily created instance.
 */
package at.fennerel.dataacessobjects;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import at.fennerel.R;
import at.fennerel.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BasemapManager 
{
    private static BasemapManager instance = null;
    /**
     * Keyed by each Map element's id attribute; a later Map with the same id replaces an earlier
     * one.
     */
    private HashMap<String, OnlineTileSourceBase> maps;
    private final String defaultMap;
    private String currentMap;
    
    public String getMapName(String id)
    {
    	// An unknown id gives an empty string instead of null.
    	return maps.containsKey(id)?maps.get(id).name():"";
    }
    
    public Set<String> getAvailableMaps()
    {
    	return maps.keySet();
    }
    
    public OnlineTileSourceBase getDefaultMap()
    {
    	// Returns the current source, not the one chosen at construction, and null if no map was
    	// ever made current.
    	return maps.get(this.currentMap);
    }
    
    public String getCurrentMapId()
    {
    	return this.currentMap;
    }
    
    public OnlineTileSourceBase setBasemap(String id)
    {
    	OnlineTileSourceBase result = null;
    	// Switches only when id is a known key and is not the very String object already current
    	// (a reference test); returns the new source, or null when nothing changed.
    	if(id != this.currentMap && maps.containsKey(id))
    	{
    		this.currentMap = id;
    		result = maps.get(id);
    	}    	
    	return result;
    }
    
    private BasemapManager(Context c)
    {
    	String m = "mapnik";
    	
        maps = new HashMap<String, OnlineTileSourceBase>();
    	try
    	{
    		parse(c);
    		AppConfig config = AppConfig.getInstance(c);
    	    m = maps.containsKey(config.BASE_MAP) ? 
    				    		 				config.BASE_MAP : m;
    	}
    	catch(Exception e)
    	{
	        // Any failure in parse lands here; entries parsed before the failure stay in maps
	        // alongside MAPNIK.
	        maps.put(m, TileSourceFactory.MAPNIK);
    	}

        this.defaultMap = m;
        // currentMap starts null, so this call succeeds whenever defaultMap is a key; if the XML
        // parsed but defined neither BASE_MAP nor "mapnik", currentMap stays null.
        setBasemap(this.defaultMap);
    }
    
    public static BasemapManager getInstance(Context c) 
    {
        if (instance == null) 
        {
            instance = new BasemapManager(c);
       	}
        return instance;
    }
 
    /**
     * Walks the pull-parser events once, gathering one Map element's fields into locals and
     * storing a TMSTileSource at each closing Map tag. Title and Url text is captured only while
     * the matching flag is set, so whitespace between other tags is ignored.
     */
    private void parse(Context c) throws XmlPullParserException, IOException
    {
		Resources resources = c.getResources();
		InputStream inStream = resources.openRawResource(R.raw.basemaps);        

    	XmlPullParserFactory factory;
    	factory = XmlPullParserFactory.newInstance();
    	factory.setNamespaceAware(false);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(inStream, "UTF-8");
		
		String id = "";
		String title = "";
		int minZoom = -1;
		int maxZoom = -1;
		String type = "";
		int tileSize = -1;
		List<String> urls = new ArrayList<String>();
		
		boolean setTitle = false;
		boolean setUrl = false;
		
		int eventType = xpp.getEventType();
	    while (eventType != XmlPullParser.END_DOCUMENT) 
	    {
	        switch (eventType) 
	        {
	            case XmlPullParser.START_DOCUMENT:
	                break;
	            case XmlPullParser.START_TAG:
	            	String tag = xpp.getName();
	            	if(tag.equals("Map"))
	            	{
	            		if(xpp.getAttributeCount() > 0)
	            		{
	            			// Only the first attribute is checked, so an id given after another
	            			// attribute is not read and the map is stored under the reset value
	            			// "".
	            			if(xpp.getAttributeName(0).equals("id"))
	            			{
	            				id = xpp.getAttributeValue(0);
	            			}
	            		}
	            	}
	            	else if(tag.equals("Title"))
	            	{
	            		// A title whose language matches the device locale always overwrites; an
	            		// untagged title is taken only if none is set yet. E.g. untagged "Map"
	            		// followed by language="de" "Karte" ends as "Karte" on a German locale and
	            		// stays "Map" on any other.
	            		if(xpp.getAttributeCount() > 0 && xpp.getAttributeName(0).equals("language"))
	            		{
	            			String currentLang = xpp.getAttributeValue(0);
	            			setTitle = currentLang.equals(Locale.getDefault().getLanguage());
	            		}
	            		else
	            		{
	            			setTitle = title.equals("");
	            		}
	            	}
	            	else if(tag.equals("Zoom"))
	            	{
	            		for(int i=0;i<xpp.getAttributeCount();i++)
	            		{
	            			String key = xpp.getAttributeName(i);
	            			if(key.equals("min"))
	            			{
	            				minZoom = Integer.parseInt(xpp.getAttributeValue(i));
	            			}
	            			else if(key.equals("max"))
	            			{
	            				maxZoom = Integer.parseInt(xpp.getAttributeValue(i));
	            			}
	            		}
	            	}
	            	else if(tag.equals("Tiles"))
	            	{
	            		for(int i=0;i<xpp.getAttributeCount();i++)
	            		{
	            			String key = xpp.getAttributeName(i);
	            			if(key.equals("format"))
	            			{
	            				type = xpp.getAttributeValue(i);
	            			}
	            			else if(key.equals("size"))
	            			{
	            				tileSize = Integer.parseInt(xpp.getAttributeValue(i));
	            			}
	            		}
	            	}
	            	else if(tag.equals("Url"))
	            	{
	            		// Each Url element adds one entry, so a Map can carry several base URLs.
	            		setUrl = true;
	            	}
	                break;
	            case XmlPullParser.END_TAG:
	            	tag = xpp.getName();
	            	if(tag.equals("Map"))
	            	{
	            		String[] replace = new String[urls.size()];
	            		maps.put(id, new TMSTileSource(title, minZoom, maxZoom, tileSize, type, urls.toArray(replace)));
	            		// Every local is reset after storing, so the fields of one Map never carry
	            		// into the next.
	            		id = "";
	            		title = "";
	            		minZoom = -1;
	            		maxZoom = -1;
	            		type = "";
	            		tileSize = -1;
	            		urls.clear();
	            		setTitle = false;
	            		setUrl = false;
	            	}
	            	else if(tag.equals("Title"))
	            	{
	            		setTitle = false;
	            	}
	            	else if(tag.equals("Url"))
	            	{
	            		setUrl = false;
	            	}
	                break;
	            case XmlPullParser.TEXT:
	            	if(setTitle)
	            	{
	            		title = xpp.getText();
	            	}
	            	else if(setUrl)
	            	{
	            		urls.add(xpp.getText());
	            	}
	                break;
	        }
	        eventType = xpp.next();            
	    }    	
    }
    
    private class TMSTileSource extends XYTileSource
    {
    	public TMSTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) 
    	{
			// No resource id is passed, and the file ending gets a leading dot, e.g. format "png"
			// becomes ".png".
			super(aName, null, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, "."+aImageFilenameEnding, aBaseUrl);
		}

		/**
		 * @return null in case of an exception
		 */
		@Override
		public Drawable getDrawable(final String aFilePath) 
		{
			// Returns null when decoding fails or reading throws; an undecodable file is deleted,
			// and any error from that deletion is ignored.
			Drawable d = null;
			try (InputStream in = new FileInputStream(aFilePath))
			{
				d = Drawable.createFromStream(in, "map source");
				// remove the file if it could not be decoded
				if (d == null) 
				{
					try 
					{
						new File(aFilePath).delete();
					}
					catch (Exception e2) 
					{
					}
				}
			}
			catch (final Exception e) 
			{
				d = null;
				System.gc();
			}
			return d;
		}
    }
}
