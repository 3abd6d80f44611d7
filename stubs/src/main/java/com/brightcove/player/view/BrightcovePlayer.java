// Stand-in for the Brightcove player SDK, which no registry here serves.
package com.brightcove.player.view;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Activity base class holding the video view; switches between full and normal screen.
 */
public class BrightcovePlayer extends Activity {

	protected BrightcoveVideoView brightcoveVideoView;

	public void fullScreen() {
		getActionBar().hide();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void normalScreen() {
		getActionBar().show();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
