/*
 * Packs a list of files into one ZIP archive, each stored as a top-level entry named after the
 * file. Paths come from the constructor and addFile(). zip() copies each file in 2048-byte chunks
 * into the archive. zip() returns true after all files are written and null if any exception
 * occurs.
 */
package at.fennerel.serviceobjects;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CartoZip {
	  /**
	   * Size of the read buffer and of the input stream buffer.
	   */
	  private static final int  BUFFER = 2048;
	    
	    private List <String> _files = new ArrayList <String> ();
	    private String _zipFile;
	    
	    public CartoZip(String [] files, String zipFile) {
	    	for(String f : files)
	    	{
	    		_files.add(f);
	    	}
	        _zipFile = zipFile;
	    }
	    public void addFile(String file){
	    	_files.add(file);
	    }
	    public Boolean zip(){
			try  {
			      BufferedInputStream origin = null;
			      FileOutputStream dest = new FileOutputStream(_zipFile);
			      ZipOutputStream out = new ZipOutputStream(new 
			        BufferedOutputStream(dest));
			      byte data[] = new byte[BUFFER];
			        
			      for(int i = 0; i < _files.size(); i++) {
			        Log.i("Compress", "Adding: " + _files.get(i));
			        FileInputStream fi = new 
			          FileInputStream(_files.get(i));
			        origin = new 
			          BufferedInputStream(fi, BUFFER);

			        // entries are stored by file name only, without directories
			        ZipEntry entry = new ZipEntry(_files.get(i).substring(_files.get(i).lastIndexOf("/") + 1));
			        // For example, "/sdcard/maps/peak.kml" becomes the entry "peak.kml". Two paths
			        // with the same file name give a duplicate entry, which throws, so zip()
			        // returns null.
			        out.putNextEntry(entry);
			        int count;

			        while ((count = origin.read(data, 0, 
			          BUFFER)) != -1) {
			          out.write(data, 0, count);
			        }
			        origin.close();
			      }

			      // Closing the ZIP stream writes the archive's central directory and closes the
			      // output file.
			      out.close();
			      return true;
			} catch(Exception e) {
			      e.printStackTrace();
			}
			// Failure is signalled by null, not false.
			return null;					
	    }



}
