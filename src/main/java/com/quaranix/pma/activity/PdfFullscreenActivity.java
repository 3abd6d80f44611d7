/*
 * Shows a PDF full screen with no title bar. It takes the file path from the TAG_PATH intent extra
 * and hands it to PDFViewer, which draws into the pdf_content container.
 */
package com.quaranix.pma.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quaranix.pma.R;
import com.quaranix.pma.constants.Constants;
import com.quaranix.pma.utils.PDFViewer;

public class PdfFullscreenActivity extends Activity {

	private String pdfPath;
	private PDFViewer mPdfViewer;
	private String appName;
	private LinearLayout pdf_content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_faq);

		Bundle bundle = getIntent().getExtras();
		try {
			if (bundle != null) {
				pdfPath = bundle.getString(Constants.TAG_PATH);
			}
			appName = getString(R.string.app_name);
			pdf_content = (LinearLayout) findViewById(R.id.pdf_content);
			mPdfViewer = new PDFViewer(this, R.id.pdf_content);
			// With no extras or no path, the viewer is still created but nothing is shown.
			if (pdfPath != null) {
				mPdfViewer.showPDF(pdfPath);
			}

		} catch (Exception e) {
			// Any failure is logged with the path and a retry toast is shown, while the activity
			// stays open.
			Log.e("PdfFullscreenActivity", "cannot show " + pdfPath + ": " + e);
			Toast.makeText(this, getString(R.string.toast_please_try_again_later), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Has the public void(View) signature that a layout onClick attribute needs, and only finishes
	 * the activity.
	 */
	public void closeActivity(final View v) {
		finish();
	}
}
