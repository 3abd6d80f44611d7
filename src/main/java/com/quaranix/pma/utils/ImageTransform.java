package com.quaranix.pma.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation giving a tile the rounded, bordered look of ImageHelper; video tiles
 * also get a play mark in the middle.
 */
public class ImageTransform implements Transformation {

	private int color;
	private int cornerDips;
	private int borderDips;
	private Context context;
	private boolean isVideo;

	public ImageTransform(int color, int cornerDips, int borderDips, Context context, boolean isVideo) {
		this.color = color;
		this.cornerDips = cornerDips;
		this.borderDips = borderDips;
		this.context = context;
		this.isVideo = isVideo;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap result = ImageHelper.getRoundedCornerBitmap(source, color, cornerDips, borderDips, context);
		source.recycle();
		if (isVideo) {
			drawPlayMark(result);
		}
		return result;
	}

	@Override
	public String key() {
		return "rounded(" + color + "," + cornerDips + "," + borderDips + (isVideo ? ",play)" : ")");
	}

	/**
	 * A white triangle on a translucent dark circle, a fifth of the shorter side in radius.
	 */
	private static void drawPlayMark(Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);
		float cx = bitmap.getWidth() / 2f;
		float cy = bitmap.getHeight() / 2f;
		float r = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 5f;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(0x80000000);
		canvas.drawCircle(cx, cy, r, paint);

		Path triangle = new Path();
		triangle.moveTo(cx - r / 3, cy - r / 2);
		triangle.lineTo(cx + r / 2, cy);
		triangle.lineTo(cx - r / 3, cy + r / 2);
		triangle.close();
		paint.setColor(Color.WHITE);
		canvas.drawPath(triangle, paint);
	}
}
