package at.fennerel.osmdroid;

import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Extended version of MapTileProviderArray which collects transparent tiles of all providers and stacks them into one layered drawable
 */
public class MapTileProviderArrayExtended extends MapTileProviderArray {
	
	/**
	 * Transparent tiles collected per map tile, in the order the providers delivered them, until
	 * they are stacked or discarded.
	 */
	protected ConcurrentHashMap<MapTile, List<Drawable>> mCandidatesList = new ConcurrentHashMap<MapTile, List<Drawable>>();
	
	public MapTileProviderArrayExtended(ITileSource pTileSource,
			IRegisterReceiver pRegisterReceiver) {
		this(pTileSource, pRegisterReceiver, new MapTileModuleProviderBase[0]);
	}
	
	/**
	 * Creates a new MapTileProviderArray. Other MapTileProviders can be added via the
	 * ctor.
	 * 
	 * @param pTileSource The source of the tiles this MapTileProviderArray (and the providers it contains) will produce
	 * @param aRegisterReceiver A receiver to setup the providers, passed into the ctor for the providers to use
	 * @param pTileProviderArray The providers in this array will have setTileSource() called on them as a convenience
	 */
	public MapTileProviderArrayExtended(ITileSource pTileSource,
			IRegisterReceiver aRegisterReceiver,
			MapTileModuleProviderBase[] pTileProviderArray) {
		super(pTileSource, aRegisterReceiver, pTileProviderArray);
	}


	@Override
	public void mapTileRequestCompleted(final MapTileRequestState aState,
			final Drawable aDrawable) {
		// A transparent or translucent result (e.g. a bitmap with alpha) cannot finish the request
		// alone. It is kept, and the next provider is asked for more layers.
		if (aDrawable.getOpacity() != PixelFormat.OPAQUE) {
			//transparent parts -> add to candidate list
			mapTileRequestCandidate(aState, aDrawable);
		} else {
			// An opaque tile wins outright: transparent layers gathered earlier for this tile are
			// dropped and the opaque one is delivered alone.
			synchronized (mCandidatesList) {
				//not transparent, remove from candidate list for this maptile
				if(mCandidatesList.containsKey(aState.getMapTile())){
					mCandidatesList.remove(aState.getMapTile());
				}
			}
			super.mapTileRequestCompleted(aState, aDrawable);
		}
	}
	
	@Override
	public void mapTileRequestCandidate(final MapTileRequestState pState, final Drawable pDrawable) {

		//put the transparent drawable into the candidate list
		if (pDrawable != null) {
			// Every read and write of the candidate map for one tile happens under this lock so
			// concurrent provider callbacks do not lose entries.
			synchronized (mCandidatesList) {
				if(mCandidatesList.containsKey(pState.getMapTile())){
					mCandidatesList.get(pState.getMapTile()).add(pDrawable);
				}else{
					List<Drawable> aDrawableList = new ArrayList<Drawable>();
					aDrawableList.add(pDrawable);
					mCandidatesList.put(pState.getMapTile(), aDrawableList);
				}
			}
		}
		
		// A null drawable, passed on failure, adds nothing but still advances to the next provider
		// or finishes the stack.
		final MapTileModuleProviderBase nextProvider = findNextAppropriateProvider(pState);
		if (nextProvider != null) {
			nextProvider.loadMapTileAsync(pState);
		} else {
			//no more provider, stack all candidates together
			final LayerDrawable aLayerDrawable;
			synchronized (mCandidatesList) {
				List<Drawable> candidates = mCandidatesList.get(pState.getMapTile());
				final Drawable[] aDrawableArray = new Drawable[candidates.size()];
				// The array is filled back to front, so the first provider's tile ends up last.
				// LayerDrawable draws it on top.
				int i = aDrawableArray.length - 1;
				for(Drawable c: candidates){
					aDrawableArray[i] = c;
					i--;
				}
				aLayerDrawable = new LayerDrawable(aDrawableArray);
				//and remove from candidate list
				mCandidatesList.remove(pState.getMapTile());
			}
			super.mapTileRequestCompleted(pState, aLayerDrawable);
		}
	}
	
	@Override
	public void mapTileRequestFailed(final MapTileRequestState aState) {
		// Java monitors are reentrant, so the nested lock inside mapTileRequestCandidate does not
		// deadlock.
		synchronized (mCandidatesList) {
			// If an earlier provider already gave a transparent layer, the failure only skips this
			// provider instead of failing the tile.
			if (mCandidatesList.containsKey(aState.getMapTile())) {
				// At least one successful result, treat it the same as if this were success
				mapTileRequestCandidate(aState, null);
			} else {
				// All requests must have failed
				super.mapTileRequestFailed(aState);
			}
		}
	}
	
	/**
	 * Find the next provider which exists in the array and does not need a data connection while none may be used
	 * @param aState The StateObject corresponding to the current MapTile and the data we already tried.
	 * @return The initialized next provider in the collection or null if none can be found
	 */
	private MapTileModuleProviderBase findNextAppropriateProvider(
			final MapTileRequestState aState) {
		MapTileModuleProviderBase provider;
		do {
			// Each call advances the request state, so skipped providers are not tried again for
			// this tile.
			provider = aState.getNextProvider();
		} while (provider != null && (!getProviderExists(provider) || ((!useDataConnection() && provider.getUsesDataConnection()))));
		return provider;
	}
}
