package com.quaranix.pma.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows every page of a PDF file as an image, one below the other, in a LinearLayout.
 */
public class PDFViewer {

	private static final String TAG = "PDFViewer";

	private Activity activity;
	private LinearLayout container;
	private PdfRenderer renderer;
	private List<Bitmap> pages = new ArrayList<Bitmap>();

	public PDFViewer(Activity activity, int containerId) {
		this.activity = activity;
		container = (LinearLayout) activity.findViewById(containerId);
	}

	/**
	 * Replaces what is shown with the pages of the file at path, each scaled to the container's
	 * width (the display width before the first layout). A file that cannot be opened as a PDF
	 * is logged and nothing is shown.
	 */
	public void showPDF(String path) {
		clearMemory();
		int width = container.getWidth();
		if (width == 0) {
			width = activity.getResources().getDisplayMetrics().widthPixels;
		}
		ParcelFileDescriptor descriptor = null;
		try {
			descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(descriptor);
		} catch (IOException e) {
			Log.e(TAG, "cannot open " + path + ": " + e);
			// The renderer owns the descriptor only once it has opened the document.
			if (descriptor != null) {
				try {
					descriptor.close();
				} catch (IOException ignored) {
				}
			}
			return;
		}
		for (int i = 0; i < renderer.getPageCount(); i++) {
			PdfRenderer.Page page = renderer.openPage(i);
			Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(),
					Bitmap.Config.ARGB_8888);
			// Pages are rendered onto white; PDF pages without a background are transparent.
			bitmap.eraseColor(Color.WHITE);
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			page.close();
			pages.add(bitmap);

			ImageView imageView = new ImageView(activity);
			imageView.setAdjustViewBounds(true);
			imageView.setImageBitmap(bitmap);
			container.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Removes the page views, recycles their bitmaps and closes the renderer.
	 */
	public void clearMemory() {
		container.removeAllViews();
		for (Bitmap bitmap : pages) {
			bitmap.recycle();
		}
		pages.clear();
		if (renderer != null) {
			renderer.close();
			renderer = null;
		}
	}
}
