package at.fennerel.dataacessobjects;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import at.fennerel.config.AppConfig;
import at.fennerel.datatransferobjects.GPXData;
import at.fennerel.datatransferobjects.GPXMetadata;
import at.fennerel.datatransferobjects.GPXParseException;
import at.fennerel.datatransferobjects.Route;
import at.fennerel.datatransferobjects.Track;
import at.fennerel.datatransferobjects.WayPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Handles GPX files and local waypoints.
 * Does not however deal with rastermaps.
 *
 *
 */
public class GeoDataManager {
    private final CartoFileManager filemanager;
    private final AppConfig config;
    private final ContentResolver db;

    // for each loaded gpx file a GPXData object is available
    private Hashtable<String, GPXData> gpx;
    /**
     * The leading letter of a waypoint id tells GPX points from local points.
     */
    private final String GPX_PREFIX, LOCAL_PREFIX;
    // splits gpx ids into filename and index
    private final Pattern gpxPattern;

    // stores the database ids of the active local waypoints
    private Set<Integer> localWaypoints;

    // stores the gpx filenames and local waypoint ids which have changed since the last update
    private HashSet<String> dirtyGPX;
    /**
     * Ids toggled or deleted since the last updateLocalWaypoints. That call removes them from
     * localWaypoints unless they are still active.
     */
    private Set<Integer> dirtyLocalWaypoints;

    private static GeoDataManager instance = null;

    /**
     * Private because instances come only from getInstance.
     */
    private GeoDataManager(Context c) {
        GPX_PREFIX = "G";
        LOCAL_PREFIX = "L";

        db = c.getContentResolver();

        this.localWaypoints = new TreeSet<Integer>();

        gpx = new Hashtable<String,GPXData> ();

        this.dirtyGPX = new HashSet<String> ();
        this.dirtyLocalWaypoints = new TreeSet<Integer> ();

        this.filemanager = CartoFileManager.getInstance(c);
        this.config = AppConfig.getInstance(c);

        // Group 1 takes everything up to a three-letter extension made of the letters g, p, x in
        // any case, and group 2 takes the trailing digits. For example "tour.gpx12" splits into
        // the file "tour.gpx" and the index 12. Because ".*" is greedy, the last such extension
        // followed only by digits is used.
        gpxPattern = Pattern.compile("(.*\\.[gpxGPX]{3})(\\d+)$");
    }

    /**
     * Reloads the gpx data and the local waypoints.
     *
     * @throws java.io.FileNotFoundException
     * @throws IOException
     * @throws GPXParseException
     * @throws GPXImportLimitExceededException
     */
    public void update() throws FileNotFoundException,IOException,GPXParseException,GPXImportLimitExceededException {
        updateGPX();
        updateLocalWaypoints();
    }

    /**
     * Registers new gpx files in the database, loads the active ones and drops changed ones (e.g. when a file is toggled active, copied etc.)
     *
     * @throws FileNotFoundException
     * @throws IOException
     * @throws GPXParseException
     * @throws GPXImportLimitExceededException
     */
    public void updateGPX() throws FileNotFoundException,IOException,GPXParseException,GPXImportLimitExceededException {
        String[] proj = {"_id"};
        String condition = "filename=?";
        String sel[];

        // Load new data entries
        for (String file : filemanager.listGPXDir()) {
            Cursor c;
            boolean add = false;
            sel = new String[]{file};
            c = this.db.query(CartoContentProvider.GPX.CONTENT_URI, proj, condition, sel, null);
            if (c != null) {
                // A file counts as new only when no row has this filename. If the query returns
                // null, add stays false and the file is not registered in this pass.
                add = c.getCount()==0;
                c.close();
            }
            try {
                if (add) {
                    GPXData data = new GPXData(filemanager.GPX_DIR + File.separator + file);
                    gpx.put(file,data);
                    ContentValues v = new ContentValues();
                    v.put("filename", file);
                    v.put("active", 1);
                    GPXMetadata meta = data.getMetadata();
                    String name=null, description=null;
                    if (meta!=null) {
                        name=meta.getName();
                        description=meta.getDescription();
                    }
                    // The fallback is used only when the metadata yields neither a name nor a
                    // description. It takes them from the single track, else the single route,
                    // else the single waypoint. With several of each, both stay null.
                    if (name==null && description==null) {
                        if (data.getTrackCount()==1) {
                            name=data.getTrack(0).getName();
                            description=data.getTrack(0).getDescription();
                        } else if (data.getRouteCount()==1) {
                            name=data.getRoute(0).getName();
                            description=data.getRoute(0).getDescription();
                        } else if (data.getWaypointCount()==1) {
                            name=data.getWaypoint(0).getName();
                            description=data.getWaypoint(0).getDescription();
                        }
                    }
                    v.put("name", name);
                    v.put("description", description);
                    this.db.insert(CartoContentProvider.GPX.CONTENT_URI, v);
                }
            } catch (GPXParseException e) {
                // A file that fails to parse is removed from the GPX directory before rethrowing,
                // so it is never registered. Files later in the listing are not processed in this
                // call.
                filemanager.deleteGPXFile(file);
                throw e;
            }
        }

        // Load active data entries
        String order = null;
        Cursor c = this.db.query(CartoContentProvider.GPX.CONTENT_URI,null,"active=1",null,order);
        if (c!=null) {
            // check GPX import limit
            int gpxImportSize = 0;
            String filename;
            File file;
            boolean fail = false;
            StringBuffer failMessage = new StringBuffer();
            // failMessage collects the rejected filenames, separated by ", ".
            if (c.getCount()>0 && c.moveToFirst()) {
                do {
                    filename = c.getString(c.getColumnIndex("filename"));
                    file = new File(filemanager.GPX_DIR + File.separator + filename);
                    // The active files together are checked against config.GPX_IMPORT_LIMIT. A
                    // file that would exceed it is deactivated, which also marks it dirty, and its
                    // name is collected. The other files in the cursor are still loaded.
                    if (gpxImportSize+file.length() <= config.GPX_IMPORT_LIMIT) {
                        try {
                            updateGPX(filename);
                        } catch (IOException | GPXParseException e) {
                            c.close();
                            throw e;
                        }
                        gpxImportSize += file.length();
                    } else {
                        //disable import of the current file...
                        setGPXActive(filename, false);
                        if (!fail) {
                            fail = true;
                            failMessage.append(filename);
                        } else {
                            failMessage.append(", ");
                            failMessage.append(filename);
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
            // The exception is thrown only after the cursor is closed and every row has been
            // handled. It skips the cleanup below, so the dirty names stay queued for the next
            // call.
            if (fail)
                throw new GPXImportLimitExceededException(failMessage.toString());
        }

        // clean up gpx files
        for (String filename : dirtyGPX) {
            // Dirty files that were not reloaded above are dropped from the cache, which covers
            // deactivated and deleted files. updateGPX(String) unflags a file as it loads it, so
            // active files survive this step.
            if (gpx.containsKey(filename))
                gpx.remove(filename);
        }
        dirtyGPX.clear();


    }

    /**
     * Loads one single file.
     *
     * @param filename
     */
    public void updateGPX(String filename) throws FileNotFoundException,IOException,GPXParseException {
        // A file already in the cache is not parsed again. Clearing its dirty flag keeps the
        // cleanup in updateGPX() from dropping it.
        if (!gpx.containsKey(filename)) {
            GPXData data = new GPXData(filemanager.GPX_DIR + File.separator + filename);
            gpx.put(filename,data);
        }
        if (dirtyGPX.contains(filename))
            dirtyGPX.remove(filename);

    }

    /**
     * Reloads the ids of the active local waypoints (e.g. when a new point was added by user action)
     */
    public void updateLocalWaypoints() {
        Cursor c = this.db.query(CartoContentProvider.Markers.CONTENT_URI,new String[]{"_id"},"active=1",null,null);
        if (c!=null) {
            int id;
            if (c.getCount()>0 && c.moveToFirst()) {
                do {
                    id = c.getInt(0);
                    if (!this.localWaypoints.contains(id))
                        localWaypoints.add(id);
                    if (this.dirtyLocalWaypoints.contains(id))
                        dirtyLocalWaypoints.remove(id);
                } while (c.moveToNext());
            }
            c.close();
        }
        //Refresh dirty local Waypoints
        for (int id: dirtyLocalWaypoints)
            localWaypoints.remove(id);
        dirtyLocalWaypoints.clear();
    }

    /**
     * Returns list of the filenames of all gpx files stored in the database
     * @return List of the filenames of all gpx files stored in the database
     */
    public Iterable<String> getAvailableGPXFiles() {
        return new Iterable<String>() {
            public Iterator<String> iterator() {
                return new AvailableGPXFilesIterator();
            }
        };
    }

    /**
     * Returns the current state (active/inactive) of a given gpx import
     * Returns false when the filename does not exist inside the database.
     * @param filename
     * @return State of GPX file
     */
    public boolean getGPXState(String filename) {
        boolean active = false;
        String proj[] = new String[]{"active"};
        String condition = "filename=?";
        String sel[] = new String[]{filename};
        Cursor c = this.db.query(CartoContentProvider.GPX.CONTENT_URI, proj, condition, sel, null);
        if (c!=null) {
            if (c.getCount() > 0 && c.moveToFirst())
                active = c.getInt(0)!=0;
            c.close();
        }
        return active;
    }

    /**
     * Allows to toggle the state (active/inactive) of a given gpx import.
     * @param filename
     * @param active
     */
    public void setGPXActive(String filename, boolean active) {
        ContentValues v = new ContentValues();
        v.put("active", active?1:0);
        String condition = "filename=?";
        String sel[] = new String[]{filename};
        this.db.update(CartoContentProvider.GPX.CONTENT_URI, v, condition, sel);
        // Marking the file dirty makes updateGPX() drop its cached data unless it is reloaded
        // there as active.
        if (!dirtyGPX.contains(filename))
            dirtyGPX.add(filename);
    }

    /**
     * Imports a new gpx file into the app
     * @param uri
     */
    public void importGPX(Uri uri) throws FileNotFoundException,IOException,GPXParseException,GPXImportLimitExceededException {
        if (!uri.getScheme().equalsIgnoreCase("file"))
            throw new FileNotFoundException("URI Schema " + uri.getScheme() + " is not supported");
        String path = uri.getPath();
        String filename = uri.getLastPathSegment();
        // Dateien der Form N_M_*.gpx (N 1-15, M 1-26) in N.M_*.gpx umbenennen
        try {
            // This turns "3_12_tour.gpx" into "3.12_tour.gpx": pre is "3", post is "12", and the
            // first underscore becomes a dot. Names with fewer than two underscores throw inside
            // this block and are kept unchanged.
            if(filename.substring(filename.lastIndexOf('.')+1).toLowerCase(Locale.GERMAN).equals("gpx")){
                int firstIndex = filename.indexOf('_');
                String pre = filename.substring(0, firstIndex);
                String post = filename.substring(firstIndex+1, firstIndex+1+filename.substring(firstIndex+1).indexOf('_'));
                if(isInteger(pre) && isInteger(post)){
                    if(Integer.parseInt(pre) >=1 && Integer.parseInt(pre) <=15 && Integer.parseInt(post) >=1 && Integer.parseInt(post) <=26){
                        // The renamed filename is used for the database lookup below and for
                        // the copy.
                        filename = filename.substring(0, firstIndex)+"."+filename.substring(firstIndex+1);
                    }
                }
            }
        } catch(Exception e) { /* ignored */ }

        // Prüfen ob bereits Eintrag vorhanden ist.
        int id = -1;
        int tmpLength = 15;
        Cursor c;
        // An existing entry whose first 15 characters equal those of the new name is reactivated
        // instead of copying the file. A name of 15 characters or fewer always takes the copy
        // path.
        if(filename.length() > tmpLength) {
            String proj[] = new String[] { "_id", "filename"};
            String condition = "substr(filename,1,"+tmpLength+")=?";
            String sel[] = new String[]{filename.substring(0, tmpLength)};
            c = db.query(CartoContentProvider.GPX.CONTENT_URI, proj, condition, sel, null);
            if (c != null) {
                if (c.getCount() > 0 && c.moveToFirst()) {
                    id = c.getInt(0);
                    // From here on, filename is the stored entry's name, so setGPXActive updates
                    // that row.
                    filename = c.getString(1);
                }
                c.close();
            }
        }
        if(id >= 0) {
            // Gibt es bereits eine ähnliche Datei
            this.setGPXActive(filename, true);
        } else {
            // Neue Datei anlegen
            filemanager.copy(new File(path), new File(filemanager.GPX_DIR, filename));
            // Registers and loads the copied file. It can throw the import-limit exception after
            // the copy has already happened.
            this.updateGPX();
        }
    }

    /**
     * Removes a gpx import from the app completely.
     * @param filename
     */
    public void deleteGPX(String filename) {
        this.db.delete(CartoContentProvider.GPX.CONTENT_URI, "filename=?", new String[]{filename});
        this.filemanager.deleteGPXFile(filename);
        // Marks the file dirty so the next updateGPX() drops its cached data.
        if (!dirtyGPX.contains(filename))
            this.dirtyGPX.add(filename);
    }
    /**
     * Returns the gpx meta data (e.g. name and description) of a given gpx import
     * @param filename
     */
    public GPXMetadata getGPXMetadata(String filename) {
        GPXMetadata m = null;
        // The cached metadata comes first. If it is missing, the name and description stored at
        // registration are used. The result is never null, though its fields may be.
        if(gpx.containsKey(filename))
            m = gpx.get(filename).getMetadata();
        if(m==null) {
            m = new GPXMetadata();
            String proj[] = new String[]{"name", "description"};
            String condition = "filename=?";
            String sel[] = new String[]{filename};
            Cursor c = this.db.query(CartoContentProvider.GPX.CONTENT_URI, proj, condition, sel, null);
            if (c!=null) {
                if (c.getCount()>0 && c.moveToFirst()) {
                    m.setName(c.getString(0));
                    m.setDescription(c.getString(1));
                }
                c.close();
            }
        }
        return m;
    }

    /**
     * Returns the next free waypoint number, one above the highest id stored inside the database.
     */
    public int getNextFreeWaypointNumber() {
        int id = 0;
        Cursor c = this.db.query(CartoContentProvider.Markers.CONTENT_URI, new String[]{"MAX(_id) as maxid"}, null, null, null);
        if (c!=null) {
            if (c.moveToFirst())
                id = c.getInt(0);
            c.close();
        }
        return id + 1;
    }

    /**
     * Returns list of all locally stored waypoint ids (set by the user)
     * @return List of all locally stored waypoint ids (set by the user)
     */
    public Iterable<String> getAvailableLocalWaypointIds() {
        return new Iterable<String>() {
            public Iterator<String> iterator() {
                return new LocalWaypointIterator();
            }
        };
    }

    /**
     * Returns list of all active waypoints
     * @return List of all active waypoints
     */
    public Iterable<String> getActiveWaypointIds() {
        return new Iterable<String>() {
            public Iterator<String> iterator() {
                return new ActiveWaypointIterator();
            }
        };
    }

    /**
     * Returns list of all active local waypoint ids
     * @return List of all active local waypoint ids
     */
    public Iterable<String> getActiveLocalWaypointIds() {
        return new Iterable<String>() {
            public Iterator<String> iterator() {
                return new ActiveWaypointIterator(ActiveWaypointIterator.LOCAL_ONLY);
            }
        };
    }

    /**
     * Returns list of all active gpx waypoint ids
     * @return List of all active gpx waypoint ids
     */
    public Iterable<String> getActiveGPXWaypointIds() {
        return new Iterable<String>() {
            public Iterator<String> iterator() {
                return new ActiveWaypointIterator(ActiveWaypointIterator.GPX_ONLY);
            }
        };
    }


    /**
     * Returns list of all gpx waypoints, specified by filename
     * @param filename
     * @return List of all gpx waypoints, specified by filename
     */
    public Iterable<WayPoint> getWaypointsForFile(String filename) {
        // Returns null, not an empty list, for files that are not loaded, i.e. inactive or unknown
        // ones.
        if (gpx.containsKey(filename))
            return gpx.get(filename).getWaypoints();
        else
            return null;
    }

    /**
     * Stores the given waypoint as a new active local waypoint inside the database.
     * @param wp waypoint to store
     */
    public void addLocalWaypoint(WayPoint wp) {
        ContentValues v = new ContentValues();
        v.put("name", wp.getName());
        v.put("note", wp.getDescription());
        v.put("latE6", wp.getLatE6());
        v.put("lonE6", wp.getLonE6());
        v.put("altitude", wp.getElevation());
        v.put("active", 1);
        v.put("time", wp.getTime());
        if (wp.getImage() != null)
            v.put("image", wp.getImage());
        v.put("kml", wp.getKML());
        v.put("kmz", "");     //TODO KMZ File
        this.db.insert(CartoContentProvider.Markers.CONTENT_URI, v);

        // Get last_insert_rowid() for feature marker.
        int id=0;
        // last_insert_rowid() reads the row id of the most recent insert on the database
        // connection that serves this query. If the query yields nothing, id stays 0 and 0 is
        // added.
        Cursor c = this.db.query(CartoContentProvider.Markers.CONTENT_URI, new String[]{"last_insert_rowid()"}, null, null, null);
        if (c!=null) {
            if (c.moveToFirst())
                id = c.getInt(0);
            c.close();
        }
        this.localWaypoints.add(id);

        return;
    }

    /**
     * Allows to toggle the state of a local waypoint between active and inactive.
     * @param uid
     * @param active
     */
    public void setLocalWaypointActive(String uid, boolean active) {
        // uid must be LOCAL_PREFIX followed by a decimal id, e.g. "L12" gives 12. Otherwise
        // parseInt throws NumberFormatException.
        int id = Integer.parseInt(uid.substring(LOCAL_PREFIX.length()));
        ContentValues v = new ContentValues();
        // The flag is stored as a Boolean here, while the other writes in this class store 1 or 0.
        v.put("active", active);
        Uri request = Uri.parse(CartoContentProvider.Markers.CONTENT_URI + "/" + id);
        this.db.update(request, v, null, null);     //Where Filter = null, Where args = null
        if (!dirtyLocalWaypoints.contains(id))
            this.dirtyLocalWaypoints.add(id);
    }

    /**
     * Removes a local waypoint (set by the user) from the app
     * @param uid
     */
    public void deleteLocalWaypoint(String uid) {
        int id = Integer.parseInt(uid.substring(LOCAL_PREFIX.length()));
        this.deleteLocalWaypoint(id);

    }
    private void deleteLocalWaypoint(int id) {
        Uri request = Uri.parse(CartoContentProvider.Markers.CONTENT_URI + "/" + id);

        // delete resources
        Cursor c = this.db.query(request, null, null, null, null);
        if (c!=null) {
            if (c.moveToFirst()) {
                String imgPath = c.getString(c.getColumnIndex("image"));
                if (imgPath!=null)
                    filemanager.deleteImage(imgPath);
                String kmlPath = c.getString(c.getColumnIndex("kml"));
                if (kmlPath!=null)
                    filemanager.deleteKMLFile(kmlPath);
                String kmzPath = c.getString(c.getColumnIndex("kmz"));
                if (kmzPath!=null)
                    filemanager.deleteKMLFile(kmzPath);
            }
            c.close();
        }

        // delete feature marker
        this.db.delete(request, null, null);
        if (!dirtyLocalWaypoints.contains(id))
            dirtyLocalWaypoints.add(id);
    }


    // #########################################################
    // Methods for handling all kind of waypoints in one call
    // #########################################################
    /**
     * Get a WayPoints object, this may either be a local or Gpx point.
     * This method is used for loading a certain waypoint given a string identifier.
     * @param uid
     * @return WayPoints object, this may either be a local or Gpx point, or null for a Gpx point
     *         whose file is not loaded or an id with neither prefix.
     */
    public WayPoint getWayPoint(String uid) {
        WayPoint wp = null;
        Matcher matcher;
        if (uid.startsWith(GPX_PREFIX)) {
            matcher = gpxPattern.matcher(uid.substring(GPX_PREFIX.length()));
            if (matcher.find()) {
                String filename = matcher.group(1);
                int index = Integer.parseInt(matcher.group(2));
                GPXData data = gpx.get(filename);
                if (data!=null) {
                    wp = data.getWaypoint(index);
                    wp.setLocal(false);
                }
            }
        } else if(uid.startsWith(LOCAL_PREFIX)){
            int id = Integer.parseInt(uid.substring(LOCAL_PREFIX.length()));
            wp = new WayPoint();
            wp.setLocal(true);
            Cursor c = this.db.query(Uri.withAppendedPath(CartoContentProvider.Markers.CONTENT_URI, "/"+id), null, null, null, null);
            if (c!=null) {
                if (c.getCount() > 0 && c.moveToFirst()) {
                    wp.setName(c.getString(c.getColumnIndex("name")));
                    wp.setDescription(c.getString(c.getColumnIndex("note")));
                    wp.setTime(c.getLong(c.getColumnIndex("time")));
                    wp.setActive(0!=c.getInt(c.getColumnIndex("active")));
                    int lat = c.getInt(c.getColumnIndex("latE6"));
                    int lon = c.getInt(c.getColumnIndex("lonE6"));
                    wp.setLocationE6(lat, lon);
                    try {
                        // A failure reading the altitude is ignored, and the elevation stays
                        // unset.
                        double elevation = c.getDouble(c.getColumnIndex("altitude"));
                        wp.setElevation(elevation);
                    } catch (Exception e) {/*ignore these errors; elevation unset*/}
                    String imagePath = c.getString(c.getColumnIndex("image"));
                    // An empty image path means no image. A null path is passed on to setImage as
                    // is.
                    if (!"".equals(imagePath))
                        wp.setImage(imagePath);
                    wp.setKML(c.getString(c.getColumnIndex("kml")));
                }
                c.close();
            }
        }
        if (wp != null)
            wp.setId(uid);
        return wp;
    }
    /**
     * Returns true if the given uId points to a local Waypoint (false means it points to a Gpx point).
     * @param uid
     * @return T/F
     */
    public boolean isWaypointLocal(String uid) {
        // Any uid not starting with LOCAL_PREFIX counts as a GPX point.
        return uid.startsWith(LOCAL_PREFIX);
    }
    // ########## HELPER METHODS ###############################
    private String makeLocalWaypointId(int localID) {
        String uid = LOCAL_PREFIX + localID;
        return uid;
    }
    private String makeGPXWaypointId(String filename, int index) {
        // GPX waypoint ids are "G" + filename + index, e.g. "Gtour.gpx3". getWayPoint strips the
        // prefix and splits the rest with gpxPattern, so the filename must end in such an
        // extension for the id to resolve.
        String uid = GPX_PREFIX + filename + index;
        return uid;
    }



    // #########################################################
    // Methods for handling tracks
    // #########################################################
    /**
     * Returns list of all active track ids
     * @return List of all active track ids
     */

    public Iterable<String> getActiveTrackIds() {
        return new Iterable<String>() {
            public Iterator<String> iterator() {
                return new ActiveTrackIterator();
            }
        };
    }

    /**
     * Returns list of all tracks, specified by filename
     * @param filename
     * @return List of all tracks, specified by filename
     */
    public Iterable<Track> getTracksForFile(String filename) {
        if (gpx.containsKey(filename))
            return gpx.get(filename).getTracks();
        else
            return null;
    }

    public Track getTrack(String uid) {
        Track tr = null;
        Matcher matcher = gpxPattern.matcher(uid);
        if (matcher.find()) {
            String filename = matcher.group(1);
            int index = Integer.parseInt(matcher.group(2));
            GPXData data = gpx.get(filename);
            if (data!=null) {
                tr = data.getTrack(index);
            }
        }
        return tr;
    }


    /*
     * Returns list of all active route ids
     * @return List of all active route ids
     */

    public Iterable<String> getActiveRouteIds() {
        return new Iterable<String>() {
            public Iterator<String> iterator() {
                return new ActiveRouteIterator();
            }
        };
    }

    /**
     * Returns list of all routes, specified by filename
     * @param filename
     * @return List of all routes, specified by filename
     */
    public Iterable<Route> getRoutesForFile(String filename) {
        if (gpx.containsKey(filename))
            return gpx.get(filename).getRoutes();
        else
            return null;
    }

    public Route getRoute(String uid) {
        Route rt = null;
        Matcher matcher = gpxPattern.matcher(uid);
        if (matcher.find()) {
            String filename = matcher.group(1);
            int index = Integer.parseInt(matcher.group(2));
            GPXData data = gpx.get(filename);
            if (data!=null) {
                rt = data.getRoute(index);
            }
        }
        return rt;
    }



    // #########################################################
    // Iterators
    // #########################################################
    /**
     * Iterates over the filenames of all gpx files stored in the database.
     */
    private class AvailableGPXFilesIterator implements Iterator<String>
    {
        Cursor c = db.query(CartoContentProvider.GPX.CONTENT_URI, new String[]{"filename"}, null, null, null);
        boolean hasNext = c!=null && c.moveToFirst();
        String last;

        @Override
        public boolean hasNext() {
            // This is a look-ahead: it returns the flag computed by the previous call, then
            // recomputes it. When the cursor sits on the last row, that row is stored in last and
            // the cursor is closed. For rows A and B the calls run: hasNext true, next A, hasNext
            // true (A stays cached), next B from last, hasNext false. next must therefore always
            // follow a hasNext call.
            boolean ret = hasNext;
            if (c!=null) {
                hasNext = !c.isLast();
                if (!hasNext) {
                    this.last = c.getString(0);
                    c.close();
                    c=null;
                }
            }
            return ret;
        }

        @Override
        public String next() {
            String filename;
            if (hasNext) {
                filename = c.getString(0);
                c.moveToNext();
            } else {
                filename = this.last;
            }
            return filename;
        }

        @Override
        public void remove() {}

        @Override
        protected void finalize() {
            if (c!=null)
                c.close();
        }

    }

    private class LocalWaypointIterator implements Iterator<String>
    {
        Cursor c = db.query(CartoContentProvider.Markers.CONTENT_URI, new String[]{"_id"}, null, null, null);
        boolean hasNext = c!=null && c.moveToFirst();
        int lastId;

        @Override
        public boolean hasNext() {
            // Same look-ahead scheme as AvailableGPXFilesIterator. The last id is kept in lastId
            // once the cursor is closed here.
            boolean ret = hasNext;
            if (c!=null) {
                hasNext = !c.isLast();
                if (!hasNext) {
                    this.lastId = c.getInt(0);
                    c.close();
                    c=null;
                }
            }
            return ret;
        }

        @Override
        public String next() {
            int id;
            if (hasNext) {
                id = c.getInt(0);
                c.moveToNext();
            } else {
                id = this.lastId;
            }
            return makeLocalWaypointId(id);
        }

        @Override
        public void remove() {}

        @Override
        protected void finalize() {
            if (c!=null)
                c.close();
        }

    }

    private class ActiveWaypointIterator implements Iterator<String>
    {
        public static final int LOCAL_ONLY = 0;
        public static final int GPX_ONLY = 1;
        public static final int ALL = 2;
        final int nLocalPoints;
        final int nGPXPoints;
        final int size;
        int count;
        int gpxCount;
        String filename;
        Iterator<Integer> wpIterator;
        Iterator<String> gpxIterator;

        public ActiveWaypointIterator() {
            this(ALL);
        }
        /**
         * The sizes are fixed here from the current cache and localWaypoints. Local ids are
         * returned first, then GPX waypoint ids file by file in key-set order.
         */
        public ActiveWaypointIterator(int method) {
            int gpxWaypoints = 0;
            for (String filename : gpx.keySet()) {
                gpxWaypoints += gpx.get(filename).getWaypointCount();
            }
            switch(method) {
                case LOCAL_ONLY:
                    nLocalPoints = localWaypoints.size();
                    nGPXPoints = 0;
                    wpIterator = localWaypoints.iterator();
                    break;
                case GPX_ONLY:
                    nGPXPoints = gpxWaypoints;
                    nLocalPoints = 0;
                    gpxIterator = gpx.keySet().iterator();
                    break;
                case ALL:
                default:
                    nLocalPoints = localWaypoints.size();
                    nGPXPoints = gpxWaypoints;
                    wpIterator = localWaypoints.iterator();
                    gpxIterator = gpx.keySet().iterator();
                    break;
            }
            count = 0;
            gpxCount = 0;
            filename = null;

            this.size = nLocalPoints + nGPXPoints;
        }

        @Override
        public boolean hasNext() {
            return count < size;
        }

        @Override
        public String next() {
            String uid;
            if (count < nLocalPoints) {
                uid = makeLocalWaypointId(wpIterator.next());
            } else  {
                if (this.filename==null)
                    this.filename = gpxIterator.next();
                // Skips files whose waypoints are used up or that have none. size guarantees a
                // further file exists while count < size.
                while(this.gpxCount >= gpx.get(this.filename).getWaypointCount()) {
                    this.filename = gpxIterator.next();
                    gpxCount = 0;
                }
                uid = makeGPXWaypointId(filename, gpxCount);
                this.gpxCount++;
            }
            this.count++;
            return uid;
        }

        @Override
        public void remove() {}

    }

    private class ActiveTrackIterator implements Iterator<String>
    {
        final int size;
        int count;
        int gpxCount;
        String filename;
        Iterator<String> gpxFiles;

        public ActiveTrackIterator() {
            int gpxTracks = 0;
            for (String filename : gpx.keySet()) {
                gpxTracks += gpx.get(filename).getTrackCount();
            }
            size = gpxTracks;
            this.count = 0;
            this.gpxCount = 0;
            this.filename = null;
            this.gpxFiles = gpx.keySet().iterator();
        }
        @Override
        public boolean hasNext() {
            return count < size;
        }

        @Override
        public String next() {
            String uid;
            if (this.filename==null)
                this.filename = this.gpxFiles.next();
            // Skips files with no tracks or with all tracks already returned.
            while(this.gpxCount >= gpx.get(this.filename).getTrackCount()) {
                this.filename = this.gpxFiles.next();
                this.gpxCount= 0;
            }
            // Track ids carry no prefix, just filename + index (e.g. "tour.gpx0"). getTrack
            // matches gpxPattern on the whole uid for this reason.
            uid = this.filename+this.gpxCount;
            this.gpxCount++;
            this.count++;
            return uid;
        }
        @Override
        public void remove() {}
    }

    private class ActiveRouteIterator implements Iterator<String>
    {
        final int size;
        int count;
        int gpxCount;
        String filename;
        Iterator<String> gpxFiles;

        public ActiveRouteIterator() {
            int gpxRoutes = 0;
            for (String filename : gpx.keySet()) {
                gpxRoutes += gpx.get(filename).getRouteCount();
            }
            size = gpxRoutes;
            this.count = 0;
            this.gpxCount = 0;
            this.filename = null;
            this.gpxFiles = gpx.keySet().iterator();
        }
        @Override
        public boolean hasNext() {
            return count < size;
        }

        @Override
        public String next() {
            String uid;
            if (this.filename==null)
                this.filename = this.gpxFiles.next();
            // Skips files with no routes or with all routes already returned.
            while(this.gpxCount >= gpx.get(this.filename).getRouteCount()) {
                this.filename = this.gpxFiles.next();
                this.gpxCount= 0;
            }
            // Route ids carry no prefix, just filename + index. getRoute matches gpxPattern on the
            // whole uid.
            uid = this.filename+this.gpxCount;
            this.gpxCount++;
            this.count++;
            return uid;
        }
        @Override
        public void remove() {}
    }

    /**
     * Get only instance, according to singleton pattern.
     * @return only instance
     */
    public static GeoDataManager getInstance(Context c) {
        // The Context passed on first use is the one kept. Later calls ignore their argument.
        if (GeoDataManager.instance==null)
            GeoDataManager.instance = new GeoDataManager(c);
        return GeoDataManager.instance;
    }

    /**
     * True only for strings parseInt accepts, i.e. an optional sign and decimal digits within int
     * range.
     */
    public boolean isInteger(String input){
        try {
            Integer.parseInt(input);
        } catch(NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
