// Stand-in for the platform PDF renderer under Robolectric, whose native code cannot open a file
// there: page count and page sizes are read from the PDF file itself, pages render blank.
package com.quaranix.pma.stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

	private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern MEDIA_BOX = Pattern.compile(
			"/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");
	private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R");

	@RealObject
	private PdfRenderer realRenderer;

	private ParcelFileDescriptor input;
	/** Width and height in points of each page, in file order. */
	private final List<int[]> pageSizes = new ArrayList<int[]>();

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		if (input == null)
			throw new NullPointerException("File descriptor cannot be null!");
		this.input = input;
		try {
			readPages(new String(readAll(input), StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			// Like the platform, a document that fails to load closes its descriptor.
			close();
			throw e;
		}
	}

	private void readPages(String pdf) throws IOException {
		if (!pdf.startsWith("%PDF-"))
			throw new IOException("Unable to load the document!");
		Map<String, String> objects = new HashMap<String, String>();
		List<String> pages = new ArrayList<String>();
		Matcher object = OBJECT.matcher(pdf);
		while (object.find()) {
			objects.put(object.group(1), object.group(2));
			if (PAGE.matcher(object.group(2)).find())
				pages.add(object.group(2));
		}
		for (String page : pages)
			pageSizes.add(mediaBox(page, objects));
	}

	/** The page's own /MediaBox, else the nearest one up its /Parent chain, else US Letter. */
	private static int[] mediaBox(String dictionary, Map<String, String> objects) {
		for (int depth = 0; dictionary != null && depth < 32; depth++) {
			Matcher box = MEDIA_BOX.matcher(dictionary);
			if (box.find()) {
				double x0 = Double.parseDouble(box.group(1));
				double y0 = Double.parseDouble(box.group(2));
				double x1 = Double.parseDouble(box.group(3));
				double y1 = Double.parseDouble(box.group(4));
				return new int[] { (int) Math.round(Math.abs(x1 - x0)), (int) Math.round(Math.abs(y1 - y0)) };
			}
			Matcher parent = PARENT.matcher(dictionary);
			dictionary = parent.find() ? objects.get(parent.group(1)) : null;
		}
		return new int[] { 612, 792 };
	}

	/** Reads the whole file without moving the descriptor's position or closing it. */
	private static byte[] readAll(ParcelFileDescriptor input) throws IOException {
		FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
		ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
		while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) > 0) {
		}
		return buffer.array();
	}

	@Implementation
	protected int getPageCount() {
		throwIfClosed();
		return pageSizes.size();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		throwIfClosed();
		if (index < 0 || index >= pageSizes.size())
			throw new IllegalArgumentException("Invalid page index");
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() {
		throwIfClosed();
		try {
			input.close();
		} catch (IOException e) {
			// Closed quietly, as the platform does.
		}
		input = null;
	}

	int[] pageSize(int index) {
		return pageSizes.get(index);
	}

	private void throwIfClosed() {
		if (input == null)
			throw new IllegalStateException("Document already closed");
	}
}
