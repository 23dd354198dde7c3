/*
 * Draws a map scale bar that spans one physical inch of screen and is labelled with the ground
 * distance that inch covers. draw() re-records the cached Picture only when the zoom level or the
 * whole-degree latitude of the screen centre changes, then blits it at an offset from the
 * projection's screen rect. createScaleBarPicture measures metres per inch by projecting points
 * one inch apart around the screen centre, and scaleBarLengthText turns that distance into a
 * metric, imperial or nautical label. Unit setters reset lastZoomLevel so the next draw
 * re-records.
 */
package at.fennerel.osmdroid;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.constants.GeoConstants;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class ScaleBarOverlayManuel extends Overlay implements GeoConstants {


	/**
	 * The offsets shift the bar from the top-left of the projection's screen rect, and lineWidth
	 * is the bar thickness in pixels.
	 */
	float xOffset = 10,yOffset = 10, lineWidth = 10;
	final int textSize = 14, textStrokeWidth = 2;
	int minZoom = 0;
	/**
	 * The unit setters keep imperial and nautical from both being true. latitudeBar draws the
	 * horizontal bar and longitudeBar the vertical one.
	 */
	boolean imperial = false, nautical = false, latitudeBar = true, longitudeBar = false;
	protected final Picture scaleBarPicture = new Picture();
	private final ResourceProxy resourceProxy;
	private final Activity activity;
	/**
	 * -1 never equals a real zoom level, so the first draw always records the picture.
	 */
	private int lastZoomLevel = -1;
	/**
	 * Holds the latitude in microdegrees (E6), not degrees.
	 */
	private float lastLatitude = 0;
	private final Rect mBounds = new Rect();
	private Paint barPaint,barPaintB, strokePaint, textPaint, textStroke;
	/**
	 * Pixels per inch, which is also the bar length in pixels.
	 */
	public float xdpi,ydpi;
	public int screenWidth, screenHeight;
	private MapView.Projection projection;
	
	public ScaleBarOverlayManuel(final Activity aContext) {
		this(aContext, new DefaultResourceProxyImpl(aContext));
	}

	public ScaleBarOverlayManuel(final Activity activity, ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		this.resourceProxy = pResourceProxy;
		this.activity = activity;

		barPaint = new Paint();
		barPaint.setColor(Color.WHITE);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Style.FILL);
		barPaint.setAlpha(255);
		
		barPaintB = new Paint();
		barPaintB.setColor(Color.BLACK);
		barPaintB.setAntiAlias(true);
		barPaintB.setStyle(Style.FILL);
		barPaintB.setAlpha(255);

		strokePaint = new Paint();
		strokePaint.setColor(Color.BLACK);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setAlpha(255);

		textStroke = new Paint();
		textStroke.setColor(Color.WHITE);
		textStroke.setAntiAlias(true);
		textStroke.setStyle(Style.STROKE);
		textStroke.setStrokeWidth(textStrokeWidth);
		textStroke.setAlpha(255);
		textStroke.setTextSize(textSize);
		textStroke.setTypeface(Typeface.DEFAULT_BOLD);

		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.FILL);
		textPaint.setAlpha(255);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		// Display metrics are read once here and are not refreshed anywhere below.
		xdpi = this.activity.getResources().getDisplayMetrics().xdpi;
		ydpi = this.activity.getResources().getDisplayMetrics().ydpi;
		screenWidth = this.activity.getResources().getDisplayMetrics().widthPixels;
		screenHeight = this.activity.getResources().getDisplayMetrics().heightPixels;
		String manufacturer = null;
		try {
				// Build.MANUFACTURER is read by reflection. Any exception leaves it null, in which
				// case neither device branch below matches.
				manufacturer = (String) Build.class.getField("MANUFACTURER").get(null);
		} catch (Exception ignored) {
		}
		// For these two models the reported densities are replaced. On the first model each pixel
		// dimension is divided by fixed factors that swap with orientation.
		if("motorola".equals(manufacturer) && "DROIDX".equals(Build.MODEL)) {
			if(activity.getWindowManager().getDefaultDisplay().getOrientation()>0){
				xdpi =(float) (screenWidth/3.75);
				ydpi =(float) (screenHeight/2.1);
			}else{
				xdpi =(float) (screenWidth/2.1);
				ydpi =(float) (screenHeight/3.75);
			}
		} else if ("motorola".equals(manufacturer) && "Droid".equals(Build.MODEL)) {
			xdpi = 264;
			ydpi = 264;
		}
		
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void setMinZoom(int aZoom) {
		this.minZoom = aZoom;
	}

	public void setScaleBarOffset(float xOffset, float yOffset) {
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}
	
	public void setLineWidth(float aWidth) {
		this.lineWidth = aWidth;
	}
	
	/**
	 * Only the fill paint is resized; the outline paint textStroke keeps its size of 14.
	 */
	public void setTextSize(float aSize) {
		this.textPaint.setTextSize(aSize);
	}

	public void setImperial() {
		this.imperial = true;
		this.nautical = false;
		// Without this reset the cached picture in the old unit would be drawn until the zoom
		// level changed.
		this.lastZoomLevel = -1; //enforce recreation of scale bar
	}

	public void setNautical() {
		this.nautical = true;
		this.imperial = false;
		this.lastZoomLevel = -1; //enforce recreation of scale bar
	}

	public void setMetric() {
		this.nautical = false;
		this.imperial = false;
		this.lastZoomLevel = -1; //enforce recreation of scale bar
	}

	public void drawLatitudeScale(boolean doDraw) {
		this.latitudeBar = doDraw;
	}

	public void drawLongitudeScale(boolean doDraw) {
		this.longitudeBar = doDraw;
	}

	public Paint getBarPaint() {
		return barPaint;
	}

	public void setBarPaint(Paint pBarPaint) {
		if (pBarPaint == null) {
			throw new IllegalArgumentException("pBarPaint argument cannot be null");
		}
		this.barPaint = pBarPaint;
	}

	public Paint getTextPaint() {
		return textPaint;
	}

	public void setTextPaint(Paint pTextPaint) {
		if (pTextPaint == null) {
			throw new IllegalArgumentException("pTextPaint argument cannot be null");
		}
		this.textPaint = pTextPaint;
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void draw(Canvas c, MapView mapView, boolean shadow) {
		// Nothing is drawn on the shadow pass or while the map animates.
		if (shadow || mapView.isAnimating()) {
			return;
		}
		final int zoomLevel = mapView.getZoomLevel();
		if (zoomLevel < minZoom){
			return;
		}
		
		final MapView.Projection pj = mapView.getProjection();
		if(pj != null) {
			final IGeoPoint center = pj.fromPixels(screenWidth/2, screenHeight/2);
			// Compares whole degrees by truncation: moving from 47.9° to 47.2° keeps the picture,
			// while moving to 48.1° re-records it.
			if(zoomLevel != lastZoomLevel || (int)(center.getLatitudeE6()/1E6) != (int)(lastLatitude/1E6)) {
				lastZoomLevel = zoomLevel;
				lastLatitude = center.getLatitudeE6();
				createScaleBarPicture(mapView);
			}

			// Takes the top-left of the visible screen rect, shifts it by the offsets and sizes
			// the rectangle to the recorded picture.
			mBounds.set(pj.getScreenRect());
			mBounds.offset((int)xOffset, (int)yOffset);
			mBounds.set(mBounds.left, mBounds.top, mBounds.left + scaleBarPicture.getWidth(), mBounds.top + scaleBarPicture.getHeight());

			c.drawPicture(scaleBarPicture, mBounds);
		}

	}

	public void disableScaleBar() {
		this.setEnabled(false);
	}

	public void enableScaleBar() {
		this.setEnabled(true);
	}

	// ===========================================================
	// Private methods
	// ===========================================================
	
	private void createScaleBarPicture(MapView mapView) {
		projection = mapView.getProjection();
		if(projection != null) {
			// Two points half an inch left and right of the screen centre. Their distance in
			// metres is the ground length of one inch at this latitude.
			final IGeoPoint p1 = projection.fromPixels(screenWidth/2-xdpi/2.0f,screenHeight/2 );
			final IGeoPoint p2 = projection.fromPixels(screenWidth/2+xdpi/2.0f,screenHeight/2 );

			int xMetersPerInch =  ((GeoPoint) p1).distanceTo(p2);
			
			final IGeoPoint p11 = projection.fromPixels(screenWidth/2	,screenHeight/2-ydpi/2.0f );
			final IGeoPoint p22 = projection.fromPixels(screenWidth/2	,screenHeight/2+ydpi/2.0f );

			int yMetersPerInch =  ((GeoPoint) p11).distanceTo(p22);
			
			

			// The recording area is one inch square, xdpi by ydpi pixels.
			final Canvas canvas = scaleBarPicture.beginRecording((int) xdpi, (int) ydpi);
			if (latitudeBar) {
				final String xMsg = scaleBarLengthText(xMetersPerInch, imperial, nautical);
				
				final String xMsg2;
				if (xMetersPerInch >= 5000) {
					xMsg2 = new Integer((int) ((xMetersPerInch/2) / 1000)).toString();
				}else if (xMetersPerInch >= 200) {
					xMsg2 = new Float(new Integer((int) (xMetersPerInch/2/100)).floatValue() / 10.0).toString();
				} else {
					xMsg2 = new Float(xMetersPerInch).toString();
				}
				
				final Rect xTextRect = new Rect();
				final Rect xTextRect2 = new Rect();
				textPaint.getTextBounds(xMsg, 0, xMsg.length(), xTextRect);
				textPaint.getTextBounds(xMsg2, 0, xMsg2.length(), xTextRect2);
				// The gap between bar and text is a fifth of the label height.
				final int textSpacing = (int) (xTextRect.height() / 5.0); 
				// Four alternating white and black quarter-inch segments, then a black outline
				// over the whole bar.
				canvas.drawRect(0, 0, xdpi/4,lineWidth, barPaint );
				canvas.drawRect(xdpi/4,0, xdpi/4*2,lineWidth, barPaintB );
				canvas.drawRect(xdpi/4*2,0, xdpi/4*3,lineWidth, barPaint );
				canvas.drawRect(xdpi/4*3,0, xdpi,lineWidth, barPaintB );
				canvas.drawRect(0, 0, xdpi, lineWidth, strokePaint);
				
				// Each label is drawn first with the white stroke paint and then filled in black,
				// giving a halo. The distance label is centred on the bar's right end at xdpi
				// minus half its width.
				canvas.drawText("0",0, xTextRect.height() + lineWidth + textSpacing, textStroke);
				canvas.drawText(xMsg,xdpi-xTextRect.width()/2, xTextRect.height() + lineWidth + textSpacing, textStroke);
				
				canvas.drawText("0",0, xTextRect.height() + lineWidth + textSpacing, textPaint);
				canvas.drawText(xMsg,xdpi-xTextRect.width()/2, xTextRect.height() + lineWidth + textSpacing, textPaint);

			}

			if (longitudeBar) {
				final String yMsg = scaleBarLengthText(yMetersPerInch, imperial, nautical);
				final Rect yTextRect = new Rect();
				textPaint.getTextBounds(yMsg, 0, yMsg.length(), yTextRect);
				final int textSpacing = (int) (yTextRect.height() / 5.0); 
				// A one-inch bar runs down the left edge with a tick at its foot. When there is no
				// horizontal bar, a top tick is also drawn.
				canvas.drawRect(0,0,lineWidth, ydpi, barPaint );
				canvas.drawRect(0,ydpi,yTextRect.height() + lineWidth + textSpacing, ydpi+lineWidth, barPaint );
				if (!latitudeBar) { 
					canvas.drawRect(0,0,yTextRect.height() + lineWidth + textSpacing, lineWidth, barPaint );
				}
				float x =yTextRect.height() + lineWidth + textSpacing; 
				float y =ydpi/2 + yTextRect.width()/2 ;
				// Rotating -90° about (x, y) makes the text read bottom to top, centred on the
				// half-inch mark.
				canvas.rotate(-90, x,y);
				canvas.drawText(yMsg,x,y + textSpacing, textPaint);

			}
			
			scaleBarPicture.endRecording();
		}
	}

	/**
	 * The unit is chosen from the fields this.imperial and this.nautical.
	 */
	private String scaleBarLengthText(int meters, boolean imperial, boolean nautical) {
		if (this.imperial) {
			// Whole miles from 5 miles up, tenths from a fifth of a mile up, feet below that. For
			// example, 2000 m / 160.9344 = 12.4, truncated to 12, gives 1.2 miles.
			if (meters >= 1609.344 * 5) {
				return this.resourceProxy.getString(ResourceProxy.string.format_distance_miles, (int) (meters / 1609.344));
			}
			if (meters >= 1609.344 / 5) {
				return this.resourceProxy.getString(ResourceProxy.string.format_distance_miles, new Double(((int) (meters / 160.9344) / 10.0)));
			}
			return this.resourceProxy.getString(ResourceProxy.string.format_distance_feet, (int) (meters * 3.2808399));
		}
		// Nautical miles use the same 5 and 1/5 thresholds and fall back to feet.
		if (this.nautical) {
			if (meters >= 1852.0 * 5) {
				return this.resourceProxy.getString(ResourceProxy.string.format_distance_nautical_miles, (int) (meters / 1852.0));
			}
			if (meters >= 1852.0 / 5) {
				return this.resourceProxy.getString(ResourceProxy.string.format_distance_nautical_miles, new Double(((int) (meters / 185.2) / 10.0)));
			}
			return this.resourceProxy.getString(ResourceProxy.string.format_distance_feet, (int) (meters * 3.2808399));
		}
		// Metric uses integer division: 7300 m gives 7 km, 1234 m gives 12 / 10 = 1.2 km, and
		// anything below 200 m is shown in metres.
		if (meters >= 5000) {
			return this
					.resourceProxy.getString(ResourceProxy.string.format_distance_kilometers, (meters / 1000));
		}
		if (meters >= 200) {
			return this.resourceProxy.getString(ResourceProxy.string.format_distance_kilometers, new Double((int) (meters / 100.0) / 10.0));
		} else {
			return this.resourceProxy.getString(ResourceProxy.string.format_distance_meters, meters);
		}
	}
}
