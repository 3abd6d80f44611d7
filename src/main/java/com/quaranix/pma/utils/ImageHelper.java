package com.quaranix.pma.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageHelper {

	/**
	 * Returns a new bitmap of the same size with its corners rounded by cornerDips and a border
	 * borderDips wide in color; the source bitmap is left as it is.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int color, int cornerDips, int borderDips,
			Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		float cornerPx = cornerDips * density;
		float borderPx = borderDips * density;

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// The rounded shape first, then the image drawn only where the shape is.
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(rectF, cornerPx, cornerPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		// The border, inset by half its width so that all of it lies inside the bitmap.
		paint.setXfermode(null);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderPx);
		rectF.inset(borderPx / 2, borderPx / 2);
		canvas.drawRoundRect(rectF, cornerPx, cornerPx, paint);

		return output;
	}
}
