/*
 * Maps a navigation position to a new fragment through one shared FragmentFactory, and remembers
 * the last position asked for, which getFragmentPosition returns.
 */
package com.quaranix.pma.fragments;

import android.app.Fragment;
import android.os.Bundle;

public class FragmentFactory {
	private static FragmentFactory instance = null;

	private int fragmentPosition;

	/**
	 * The instance is created on the first call.
	 */
	public static FragmentFactory getInstance() {
		if (instance == null) {
			instance = new FragmentFactory();
		}

		return instance;
	}

	/**
	 * Positions 0 to 3 give Home, Settings, Folder and SavedDeleteMedia fragments. Any other id
	 * returns null but is still stored as the position.
	 */
	public Fragment getFragment(final int id, final Bundle bundle) {
		Fragment fragment = null;

		fragmentPosition = id;
		switch (id) {
		case 0:
			fragment = HomeFragment.newInstance(bundle);
			break;

		case 1:
			fragment = SettingsFragment.newInstance(bundle);
			break;

		case 2:
			fragment = FolderFragment.newInstance(bundle);
			break;

		case 3:
			fragment = SavedDeleteMediaFragment.newInstance(bundle);
			break;
		}

		return fragment;
	}

	public int getFragmentPosition() {
		return fragmentPosition;
	}
}
