/*
 * Parses map-catalogue XML, from a file or a string, into Map objects and an optional login
 * result. parse() feeds the source to Android's Xml SAX helper with a fresh XmlHandler. Each map
 * element becomes one Map filled from its attributes, and its text content is read as a URL at the
 * end tag. A login element yields a LoginInformation. Any exception during parsing, including one
 * thrown by the handler for a missing or malformed attribute, makes parse() return false.
 */
package at.fennerel.serviceobjects;

import android.util.Log;
import android.util.Xml;

import at.fennerel.config.AppConfig;
import at.fennerel.datatransferobjects.LoginInformation;
import at.fennerel.datatransferobjects.Map;

import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class CartoXmlParser {

	private static final String NODE_MAP = "map";
	private static final String NODE_LOGIN = "login";
	
	
	//ATTRIBUTE
	private static final String ATTR_ID = "id";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_DESCRIPTION = "desc";
	private static final String ATTR_SIZE = "size";
	private static final String ATTR_FILENAME = "filename";
	private static final String ATTR_FILES = "files";
	private static final String ATTR_DATE = "date";
	private static final String ATTR_COPYRIGHT = "copyright";
	private static final String ATTR_XMIN = "xmin";
	private static final String ATTR_XMAX = "xmax";
	private static final String ATTR_YMIN = "ymin";
	private static final String ATTR_YMAX = "ymax";
	private static final String ATTR_PERMISSION = "permission";
	private static final String ATTR_LOGIN_REQUIRED = "login";
	
	/**
	 * Attribute of the login element that holds its numeric state.
	 */
	private static final String ATTR_SUCESS = "sucess";



	/**
	 * The constructor sets exactly one of these two. parse() checks the file name first.
	 */
	private String mFileName;
	private String mXmlString;

	/**
	* Our ongoing handler for XML parse data.
	*/
	private XmlHandler mHandler;
	/**
	 * Read by the handler to decide whether to write debug logging.
	 */
	protected final AppConfig config;

	/**
	* 
	* Constructor that uses raw XML or the path of an XML file.
	* @param xml XML as a {@link String}, or a file path if isFile is true.
	*/
	public CartoXmlParser(final String xml, boolean isFile, AppConfig config) 
    {
        if (isFile)
        {
            mFileName = xml;
        }
        else
        {
            mXmlString = xml;
        }
        this.config = config;
    }


    /**
     * Start the parse process, which fills the handler's maps and login information.
     * @return True if the parse is successful, false otherwise.
     */
    public boolean parse()
    {
        boolean success;
        mHandler = new XmlHandler();
        try
        {
            // The file name is null when the constructor was given raw XML, so the string branch
            // runs.
            if (mFileName != null)
            {
                Xml.parse(new FileReader(mFileName), mHandler);
            }
            else
            {
                Xml.parse(mXmlString, mHandler);
            }         
            // False if the parser called error or fatalError, even when no exception was thrown.
            success = mHandler.getSuccess();
        }
        catch (Exception e)
        {
            // Any exception ends up here, including a NumberFormatException or
            // NullPointerException thrown by the handler.
            e.printStackTrace();
            success = false;
        }
        return success;
    } 

    public List<Map> getMaps()
    {
        // Null before parse() has run, and also when no map element was found.
        return (mHandler != null) ? mHandler.getMaps() : null;
    }
    public LoginInformation getLoginInformation()
    {
        return (mHandler != null) ? mHandler.getLoginInformation() : null;
    }
    
    
    /**
     * Non-static so it can read the outer config. One map is built at a time, and only the last
     * login element is kept.
     */
    private class XmlHandler extends DefaultHandler
    {

        List<Map> mMaps = new ArrayList<Map>();
        Map mCurrentMap;
        LoginInformation mCurrentLoginInformation;
        
        final StringBuilder mStringAccumulator = new StringBuilder();

        boolean mSuccess = true;
        
        @Override
        public void startElement(final String uri, final String localName,
                final String qName, final Attributes attributes) 
                        throws SAXException
        {
            if (NODE_MAP.equals(localName))
            {            
                mCurrentMap = new Map();
                // Integer.valueOf throws NumberFormatException for a missing or non-numeric id,
                // size, files or permission. Double.valueOf throws for missing or non-numeric
                // bounds. Either exception aborts the whole parse.
                mCurrentMap.setId(Integer.valueOf(attributes.getValue(ATTR_ID)));
                mCurrentMap.setName(attributes.getValue(ATTR_NAME));
                mCurrentMap.setDescription(attributes.getValue(ATTR_DESCRIPTION));
                mCurrentMap.setSize(Integer.valueOf(attributes.getValue(ATTR_SIZE)));
                mCurrentMap.setFilename(attributes.getValue(ATTR_FILENAME));
                mCurrentMap.setFiles(Integer.valueOf(attributes.getValue(ATTR_FILES)));
                mCurrentMap.setDate(attributes.getValue(ATTR_DATE));
                mCurrentMap.setCopyright(attributes.getValue(ATTR_COPYRIGHT));
                mCurrentMap.setXMin(Double.valueOf(attributes.getValue(ATTR_XMIN)));
                mCurrentMap.setXMax(Double.valueOf(attributes.getValue(ATTR_XMAX)));
                mCurrentMap.setYMin(Double.valueOf(attributes.getValue(ATTR_YMIN)));
                mCurrentMap.setYMax(Double.valueOf(attributes.getValue(ATTR_YMAX)));
                mCurrentMap.setPermission(Integer.valueOf(attributes.getValue(ATTR_PERMISSION)));
                
                if(config.DEBUG){
                    Log.i(config.DEBUG_TAG, "XML: " + attributes.getValue(ATTR_LOGIN_REQUIRED) + " / t");

                }
                // Only "t", in any case, sets login as required; every other value clears it. A
                // missing login attribute throws a NullPointerException here.
                if(attributes.getValue(ATTR_LOGIN_REQUIRED).equalsIgnoreCase("t")){
                	mCurrentMap.setLoginReq(true);
                } else {
                	mCurrentMap.setLoginReq(false);
                }
            } else if(NODE_LOGIN.equals(localName)){
            	mCurrentLoginInformation = new LoginInformation();
            	mCurrentLoginInformation.setState(Integer.valueOf(attributes.getValue(ATTR_SUCESS)));           	
            }
            // Cleared on every start tag, so at the map's end tag only text after the last start
            // tag remains.
            mStringAccumulator.setLength(0);
        }

        @Override
        public void characters(final char[] ch, final int start, final int length)
                throws SAXException
        {
            mStringAccumulator.append(ch, start, length);
        }

        @Override
        public void endElement(final String uri, final String localName,
                final String qName) throws SAXException
        {            
            if (NODE_MAP.equals(localName))
            {    
                // Empty text leaves the URL unset. A malformed URL is logged and the map is still
                // added.
                if(mStringAccumulator.length() != 0){
                    try {
                        mCurrentMap.setUrl(new URL(mStringAccumulator.toString()));
                    } catch (MalformedURLException e) {
                        Log.i("Error in URL: ", mStringAccumulator.toString());
                        e.printStackTrace();
                    }
                }
                mMaps.add(mCurrentMap);
                mCurrentMap = null;
            }
        }

        @Override
        public void error(final SAXParseException e) throws SAXException
        {
                mSuccess = false;
        }

        @Override
        public void fatalError(final SAXParseException e) throws SAXException
        {
                mSuccess = false;
        }
        
        List<Map> getMaps()
        {
            // Returns null instead of an empty list when no map element was seen.
            return mMaps.size() > 0 ? mMaps : null;
        }
        
        boolean getSuccess()
        {
            return mSuccess;
        }

        LoginInformation getLoginInformation(){
        	// Null when no login element appeared.
        	return mCurrentLoginInformation;
        }
    }
    
}
