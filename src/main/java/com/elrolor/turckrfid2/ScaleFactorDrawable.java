/*
 * Wraps another drawable and reports its intrinsic width and height multiplied by a scale factor.
 * Bounds, alpha, colour filter and drawing are forwarded unchanged, so the content fills whatever
 * bounds the layout assigns from that scaled size. A null inner drawable draws nothing and reports
 * size 0 and unknown opacity.
 */
package com.elrolor.turckrfid2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class ScaleFactorDrawable extends Drawable {
	private final Drawable drawable;
	private final double scaleFactor;
	
	public ScaleFactorDrawable(Drawable drawable, double scaleFactor) {
		this.drawable = drawable;
		this.scaleFactor = scaleFactor;
	}

	@Override public void setBounds(int left, int top, int right, int bottom) {
		// Calling super keeps this drawable's own bounds in step with the inner one.
		super.setBounds(left, top, right, bottom);
		if (drawable != null)
			drawable.setBounds(left, top, right, bottom);
	}
	
	@Override public void setAlpha(int alpha) {
        if (drawable != null) 
        		drawable.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter cf) {
        if (drawable != null)
        		drawable.setColorFilter(cf);
    }

    @Override public int getOpacity() {
        return drawable != null ? drawable.getOpacity() : PixelFormat.UNKNOWN;
    }

    @Override public void draw(@NonNull Canvas canvas) {
        if (drawable != null)
        		drawable.draw(canvas);
    }

    @Override public int getIntrinsicWidth() {
    		// The product is truncated: 33 px at factor 0.5 gives 16, and 40 px at 1.5 gives 60.
    		return drawable != null ? (int)(drawable.getIntrinsicWidth() * scaleFactor) : 0;
    }

    @Override public int getIntrinsicHeight() {
    		return drawable != null ? (int)(drawable.getIntrinsicHeight() * scaleFactor) : 0;
    }
}
