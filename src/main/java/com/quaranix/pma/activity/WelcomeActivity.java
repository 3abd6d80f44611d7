package com.quaranix.pma.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.quaranix.pma.R;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

/**
 * Splash screen that opens BaseActivity after SPLASH_DISPLAY_LENGTH milliseconds.
 */
public class WelcomeActivity extends Activity {
	/**
	 * Delay in milliseconds, so 1000 keeps the splash visible for one second.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Webtrends is configured before super.onCreate so the collector is ready when
		// onActivityStart is called below.
		WebtrendsConfigurator.ConfigureDC(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		final WebtrendsDataCollector wtEvent = WebtrendsDataCollector
				.getInstance();
		try {
			wtEvent.onActivityStart(getResources().getString(
					R.string.welcome_activity_name), null);
		} catch (IllegalWebtrendsParameterValueException e1) {
			e1.printStackTrace();
		}
		/* New Handler to start the BaseActivity after the splash delay. */

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				/* Create an Intent that will start the BaseActivity-Activity. */
				Intent mainIntent = new Intent(WelcomeActivity.this,
						BaseActivity.class);
				// The splash finishes, so back from BaseActivity leaves the app instead of
				// returning to it.
				WelcomeActivity.this.startActivity(mainIntent);
				WelcomeActivity.this.finish();
			}
		}, SPLASH_DISPLAY_LENGTH);
	}
}
