package com.quaranix.pma.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.quaranix.pma.R;
import com.quaranix.pma.utils.PDFViewer;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the FAQ PDF from faq_url into external storage, then displays it. If the download
 * fails, a retry toast appears instead.
 */
public class FAQActivity extends Activity {

	private PDFViewer mPdfViewer;

	private String appName;

	private static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog;

	private DownloadFileAsync mDownloadFileAsync;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		WebtrendsConfigurator.ConfigureDC(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide title bar

		// Hide top system information bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_faq);

		appName = getString(R.string.app_name);
		mPdfViewer = new PDFViewer(this, R.id.pdf_content);

		mDownloadFileAsync = new DownloadFileAsync();
		mDownloadFileAsync
				.execute(getString(R.string.faq_url));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // Used for downloading the FAQ PDF.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getResources().getString(
					R.string.progress_message_loading));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;

		}

	}

	@Override
	protected void onDestroy() {
		// A download still running is cancelled, so its result never reaches the viewer below.
		mDownloadFileAsync.cancel(true);
		mPdfViewer.clearMemory();
		mPdfViewer = null;
		super.onDestroy();

	}

	public void closeActivity(View v) {
		finish();
	}

	/**
	 * Returns "Success" or "Error"; onPostExecute shows the file only after a successful download.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		File direct;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... param) {

			String Message = "Error";
			try {
				// The target folder is only joined into a path here, not created. If it is
				// missing, the FileOutputStream throws and the result is "Error".
				direct = new File(Environment.getExternalStorageDirectory()
						+ "/" + appName + "/"
						+ getResources().getString(R.string.tag_folder_faq));

				URL Url = new URL(param[0]);

				String filename = getResources().getString(
						R.string.tag_file_faq_pdf);

				String path = direct.getPath() + "/" + filename;

				URLConnection connection = Url.openConnection();
				connection.connect();

				int lenghtOfFile = connection.getContentLength();
				Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

				try (InputStream input = new BufferedInputStream(Url.openStream());
						OutputStream output = new FileOutputStream(path)) {

					byte data[] = new byte[1024];

					long total = 0;

					int count;

					while ((count = input.read(data)) != -1) {
						total += count;
						// Percentage uses long arithmetic to avoid overflow. For example, 512 of
						// 2048 bytes gives "25". It is known only when the server sends the length.
						if (lenghtOfFile > 0) {
							publishProgress("" + (int) ((total * 100) / lenghtOfFile));
						}
						output.write(data, 0, count);
					}

					// flushing output
					output.flush();
				}
				return "Success";

			} catch (Exception e) {
				Log.e("Download Error", "" + e);
			}

			return Message;

		}

		// Shows the download percentage in the progress dialog
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String result) {

			File pdfFile = new File(direct.getPath()
					+ "/"
					+ getResources().getString(R.string.tag_file_faq_pdf));

			// A file left from an earlier download is not shown when this download failed.
			if (result.equals("Success") && pdfFile.exists()) {
				mPdfViewer.showPDF(direct.getPath() + "/" + getResources()
						.getString(R.string.tag_file_faq_pdf));
			} else {
				Toast.makeText(
						FAQActivity.this,
						getResources().getString(
								R.string.toast_please_try_again_later),
						Toast.LENGTH_LONG).show();
			}
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

	}

}
