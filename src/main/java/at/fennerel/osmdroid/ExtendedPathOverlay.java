/*
 * A PathOverlay whose line width is set at construction: each constructor reaches the superclass
 * constructor and then sets the stroke width on the inherited mPaint.
 */
package at.fennerel.osmdroid;

import android.content.Context;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Extended version of PathOverlay which receives stroke width as constructor
 * argument.
 * 
 */
public class ExtendedPathOverlay extends PathOverlay {
	public ExtendedPathOverlay(int color, float strokeWidth, Context ctx) {
		// Wraps the context in a default resource proxy and delegates to the constructor below.
		this(color, strokeWidth, new DefaultResourceProxyImpl(ctx));
	}

	public ExtendedPathOverlay(int color, float strokeWidth, ResourceProxy pResourceProxy) {
		super(color, pResourceProxy);
		mPaint.setStrokeWidth(strokeWidth);
	}
}
