/*
 * Hands an email draft to the device's mail apps in two ways: sendContactUsMail encodes everything
 * into a mailto URI sent with ACTION_SENDTO, while sendFolderMail passes subject, body and
 * addresses as extras on ACTION_SEND. Both convert the HTML body with Html.fromHtml first and show
 * a toast when no app handles the intent.
 */
package com.quaranix.pma.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import com.quaranix.pma.R;

public class EmailUtils {

	public void sendContactUsMail(String messageSubject, String messageBody,
			String toAddress, String ccAddress, String bccAddress,
			Activity activity) {

		// Subject and body are always added, even when empty, so the URI takes the form
		// mailto:to?subject=...&body=... with optional cc and bcc after it.
		StringBuffer buffer = new StringBuffer();
		buffer.append("mailto:");
		// An empty string leaves that address out; a null address throws here.
		if (!toAddress.equals("")) {
			buffer.append(Uri.encode(toAddress, "@,:"));
		}
		buffer.append("?subject=");
		buffer.append(Uri.encode(messageSubject, "@,:"));
		buffer.append("&body=");
		// Each value is percent-encoded, so an &, ? or # stays in its field; '@', ',' and ':' are
		// left as they are, which mailto allows.
		buffer.append(Uri.encode(Html.fromHtml(messageBody).toString(), "@,:"));
		if (!ccAddress.equals("")) {
			buffer.append("&cc=" + Uri.encode(ccAddress, "@,:"));
		}
		if (!bccAddress.equals("")) {
			buffer.append("&bcc=" + Uri.encode(bccAddress, "@,:"));
		}

		// Encode each ' ' in the mailto URI as %20

		String uriString = buffer.toString().replace(" ", "%20");

		try {
			activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri
					.parse(uriString)));

		} catch (ActivityNotFoundException ex) {

			Toast.makeText(
					activity,
					activity.getResources().getString(
							R.string.toast_no_email_client),
					Toast.LENGTH_SHORT).show();

		}

	}

	public void sendFolderMail(String messageSubject, String messageBody,
			String toAddress, String ccAddress, String bccAddress,
			Activity activity) {

		final Intent emailIntent = new Intent(
				Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				messageSubject);
		
		// Puts the Spanned result of Html.fromHtml as the text extra rather than a plain String.
		emailIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(messageBody));
		
		if (!toAddress.equals("")) {
			// Each address goes as a one-element array, since these extras take an array of
			// addresses.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { toAddress });
		}
		if (!ccAddress.equals("")) {
			emailIntent.putExtra(Intent.EXTRA_CC, new String[] { ccAddress });
		}
		if (!bccAddress.equals("")) {
			emailIntent.putExtra(Intent.EXTRA_BCC, new String[] { bccAddress });
		}

		try {
			activity.startActivity(emailIntent);

		} catch (ActivityNotFoundException ex) {

			Toast.makeText(
					activity,
					activity.getResources().getString(
							R.string.toast_no_email_client),
					Toast.LENGTH_SHORT).show();


		}

	}

}
