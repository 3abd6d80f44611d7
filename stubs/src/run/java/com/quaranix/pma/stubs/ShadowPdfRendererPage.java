// Stand-in for the platform PDF renderer's page under Robolectric (see ShadowPdfRenderer): the
// page size comes from the file, rendering leaves the page blank.
package com.quaranix.pma.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

	private int index;
	private int width;
	private int height;

	@Implementation
	protected void __constructor__(PdfRenderer renderer, int index) {
		ShadowPdfRenderer shadowRenderer = Shadow.extract(renderer);
		int[] size = shadowRenderer.pageSize(index);
		this.index = index;
		this.width = size[0];
		this.height = size[1];
	}

	@Implementation
	protected int getIndex() {
		return index;
	}

	@Implementation
	protected int getWidth() {
		return width;
	}

	@Implementation
	protected int getHeight() {
		return height;
	}

	/** Fills the destination clip (the whole bitmap when null) with white. */
	@Implementation
	protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
		Rect area = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
		int[] white = new int[area.width() * area.height()];
		Arrays.fill(white, Color.WHITE);
		destination.setPixels(white, 0, area.width(), area.left, area.top, area.width(), area.height());
	}

	@Implementation
	protected void close() {
		if (index < 0)
			throw new IllegalStateException("Page already closed");
		index = -1;
	}
}
