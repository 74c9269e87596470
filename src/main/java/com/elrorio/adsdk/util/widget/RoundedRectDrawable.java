/*
 * Draws a filled rounded rectangle with a 2-pixel anti-aliased outline across its bounds. The
 * constructor fixes the fill color, stroke color and corner radius, and onBoundsChange copies the
 * bounds into the float rectangle that draw() uses for both passes, fill first and outline second.
 */
package com.elrorio.adsdk.util.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundedRectDrawable extends Drawable{
	
	private RectF rectf = new RectF();        // Rounded rectangle bounding box
	private final float radius;

	private final Paint paint = new Paint();
	private final Paint strokePaint;

	public RoundedRectDrawable(int stroke, int color, float rad) {
		// The white set here is replaced by the color argument below.
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setAntiAlias(true);
		paint.setColor(color);
		strokePaint.setColor(stroke);
		radius = rad;
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	
	/**
	 * Both this and setColorFilter do nothing, so callers cannot change alpha or apply filters.
	 */
	@Override
	public void setAlpha(int alpha) {
	}
	
	@Override
	public int getOpacity() {
		// Reported translucent because the rounded corners leave pixels unpainted.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		rectf = new RectF(bounds);
	}
	
	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(rectf, radius, radius, paint);
		canvas.drawRoundRect(rectf, radius, radius, strokePaint);
	}
}
