/*
 * Main screen that swaps fragments into content_frame from a navigation drawer, a search box and
 * the results of child activities. Drawer picks go through selectItem, which asks FragmentFactory
 * for the fragment at a position. Searches and home results build a HomeFragment directly with a
 * SearchText argument. The static isFirstLoading flag stays true only until the first fragment is
 * built and is passed to each fragment. fragmentPosition tracks the current page (0 home, 2
 * folder). On start the folder table and its saved item count are reset, and that count appears as
 * a badge on the mail menu item.
 */
package com.quaranix.pma.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.quaranix.pma.DataBaseManager;
import com.quaranix.pma.R;
import com.quaranix.pma.constants.Constants;
import com.quaranix.pma.fragments.FragmentFactory;
import com.quaranix.pma.fragments.HomeFragment;
import com.quaranix.pma.utils.DirectoryUtils;
import com.quaranix.pma.utils.EmailUtils;
import com.quaranix.pma.utils.LanguageUtils;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

public class BaseActivity extends Activity implements SearchView.OnQueryTextListener {

	private String languageCode = "en";

	private String[] pages;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mTitle;

	private TextView actionBarTitleTextView;

	private String searchText;

	private SearchView searchView;

	/* Used to check whether the request is from initial loading or not */
	public static boolean isFirstLoading;

	private DataBaseManager dataBase;
	private String appName;

	private SharedPreferences sharedpreferences;

	private FragmentManager fragmentManager;

	// Used to check whether current fragment is HomeFragment or not
	private int fragmentPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		WebtrendsConfigurator.ConfigureDC(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		// Get the current language
		languageCode = LanguageUtils.getCurrentLanguageCode(this);

		// Initialize menu option
		pages = getResources().getStringArray(R.array.pages);

		// Only the custom view is shown as the action bar's content, so the visible title lives in
		// actionBarTitleTextView and setTitle keeps it in step.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View customActioBarView = getLayoutInflater().inflate(
				R.layout.custom_actionbar, null);
		actionBarTitleTextView = (TextView) customActioBarView
				.findViewById(R.id.actionbar_title);
		getActionBar().setCustomView(customActioBarView);

		appName = getString(R.string.app_name);

		// Set before the first selectItem so that call skips the search field, which is assigned
		// only in onCreateOptionsMenu.
		isFirstLoading = true;

		dataBase = DataBaseManager.instance();

		// Private preferences file named after the app; it holds FolderItemCount and the Contact
		// Us values read by sendEmail.
		sharedpreferences = getSharedPreferences(appName, Context.MODE_PRIVATE);

		fragmentManager = getFragmentManager();

		mTitle = pages[0];
		actionBarTitleTextView.setText(mTitle);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.drawer_list_item, pages));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		ColorDrawable diverColorDrawable = new ColorDrawable(Color.parseColor("#CCCCCC"));

		mDrawerList.setDivider(diverColorDrawable);
		mDrawerList.setDividerHeight(1);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);

		initDrawerToggle();
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// The home page is picked only when there is no saved state, as on a fresh start or the
		// rebuild in onConfigurationChanged.
		if (savedInstanceState == null) {
			selectItem(0);
		}

		// Runs on every onCreate, including each rebuild through onCreate(null).
		initialize();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshing the menu makes onPrepareOptionsMenu reread FolderItemCount, so the badge
		// shows the current saved count.
		invalidateOptionsMenu();
		// Each case acts only on RESULT_OK and reads the Folder extra as the text true or false;
		// true opens the folder page at position 2.
		switch (requestCode) {
		case Constants.REQ_CODE_SEARCH:
			if (resultCode == Activity.RESULT_OK) {
				if (data.getStringExtra("Folder")
						.equals("true")) {
					selectItem(2);
					fragmentPosition = 2;
				}
			}
			break;
		case Constants.REQ_CODE_SAVED_AND_DELETE_MEDIA:
			if (resultCode == Activity.RESULT_OK) {
				if (data.getStringExtra("Folder")
						.equals("true")) {
					selectItem(2);
					fragmentPosition = 2;
				}
			}
			break;
		case Constants.REQ_CODE_HOME:
			if (resultCode == Activity.RESULT_OK) {
				String fromFolder = data.getStringExtra("Folder");
				if (fromFolder.equals("false")) {
					searchText = data.getStringExtra("SearchText");
					// The HomeFragment carrying the returned search text is placed after a 100 ms
					// delay on the main thread, not right away.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Fragment fragment = new HomeFragment();

							Bundle bundle = new Bundle();
							bundle.putBoolean(
									"IsFirstLoading",
									isFirstLoading);
							bundle.putString("SearchText",
									searchText);
							fragment.setArguments(bundle);

							isFirstLoading = false;
							fragmentManager
									.beginTransaction()
									.replace(R.id.content_frame, fragment)
									.commit();

							mDrawerList.setItemChecked(0, true);
							setTitle(pages[0]);
							mDrawerLayout.closeDrawer(mDrawerList);
						}
					}, 100);
				} else if (fromFolder.equals("true")) {
					selectItem(2);
					fragmentPosition = 2;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.base_activity, menu);
		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(this);
		searchView.setBackgroundResource(R.drawable.custom_search_bg);
		searchView.setQueryHint(Html.fromHtml("<font color = #bdbdbd>"
				+ getResources().getString(R.string.search_query_hint)
				+ "</font>"));
		searchView.setIconifiedByDefault(false);
		searchView.setMaxWidth(getResources().getDimensionPixelSize(
				R.dimen.search_view_width));
		searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
				| EditorInfo.IME_ACTION_SEARCH);
		// The search plate is found by the platform's own id name so its background can be
		// replaced as well.
		int searchPlateId = this.getResources().getIdentifier(
				"android:id/search_plate", null, null);
		View searchPlate = searchView.findViewById(searchPlateId);
		searchPlate.setBackgroundResource(R.drawable.custom_search_bg);

		if (null != searchManager) {
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_mail);
		View count = item.getActionView();
		TextView notifCount = (TextView) count
				.findViewById(R.id.tvfolderitemcount);
		// Defaults to 0 when the key has never been written; initialize writes 0 on every start.
		final int folderItemCount = sharedpreferences.getInt(
				"FolderItemCount", 0);

		notifCount.setText(String.valueOf(folderItemCount));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle consumes taps on the home icon to open or close the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/* The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	@Override
	public boolean onQueryTextChange(String SearchText) {
		// Reloads home only when the box is emptied while home is showing. For example, deleting
		// the last letter of a search on page 0 rebuilds HomeFragment with an empty SearchText,
		// while clearing it on page 2 does nothing. Returning false leaves the SearchView's
		// default handling in place.
		if (SearchText.equals("") && fragmentPosition == 0) {
			Fragment fragment = new HomeFragment();

			Bundle bundle = new Bundle();
			bundle.putBoolean("IsFirstLoading", isFirstLoading);
			bundle.putString("SearchText", SearchText);
			fragment.setArguments(bundle);

			fragmentManager.beginTransaction()
					.replace(R.id.content_frame, fragment).commit();

			mDrawerList.setItemChecked(0, true);
			setTitle(pages[0]);
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String SearchText) {
		// Any submitted search moves to home, whatever page was showing.
		fragmentPosition = 0;
		Fragment fragment = new HomeFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean("IsFirstLoading", isFirstLoading);
		bundle.putString("SearchText", SearchText);
		fragment.setArguments(bundle);

		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment).commit();

		searchView.clearFocus();
		mDrawerList.setItemChecked(0, true);
		setTitle(pages[0]);
		mDrawerLayout.closeDrawer(mDrawerList);

		return false;
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		// Both titles are set so the custom view, which is what the action bar shows, matches.
		getActionBar().setTitle(mTitle);
		actionBarTitleTextView.setText(mTitle);
	}

	@Override
	protected void onDestroy() {
		// Ending the whole process also drops static state such as isFirstLoading and the
		// DataBaseManager instance, so the next launch starts from scratch.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Pass any configuration change to the drawer toggle
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);

		// Change in configuration is due to language change or not
		if (!languageCode.equalsIgnoreCase(newConfig.locale.getLanguage())
				&& (newConfig.locale.getLanguage().equalsIgnoreCase("es") || newConfig.locale
						.getLanguage().equalsIgnoreCase("en"))) {

			// Refresh the screen
			// If current resource configuration differs from newConfig,
			// restart activity
			onCreate(null);
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred
		mDrawerToggle.syncState();
	}

	// Switch appropriate fragment
	private void selectItem(int position) {
		// On the first call there is no search view yet; afterwards its text is cleared through
		// the platform's search_src_text field.
		if (!isFirstLoading) {
			int search_text_id = searchView.getContext().getResources()
					.getIdentifier("android:id/search_src_text", null, null);
			((EditText) searchView.findViewById(search_text_id)).setText("");
		}

		Bundle bundle = new Bundle();
		bundle.putBoolean("IsFirstLoading", isFirstLoading);
		bundle.putString("SearchText", "");
		// The bundle keeps the old value, so only the first fragment ever receives true.
		isFirstLoading = false;

		// FragmentFactory returns null for entries without a fragment. For position 4 that opens
		// the Contact Us mail instead, leaving the drawer check and title unchanged, though
		// fragmentPosition is still set to 4.
		Fragment fragment = FragmentFactory.getInstance().getFragment(position,
				bundle);
		fragmentPosition = position;

		if (fragment != null) {
			fragmentManager.beginTransaction()
					.replace(R.id.content_frame, fragment).commit();

			mDrawerList.setItemChecked(position, true);
			setTitle(pages[position]);
		} else if (position == 4) {
			sendEmail();
		}

		// The drawer closes in every case, including the email entry.
		mDrawerLayout.closeDrawer(mDrawerList);

	}

	private void initialize() {

		/* Creating Root Folder while starting application */
		DirectoryUtils mDirectoryUtils = new DirectoryUtils();

		mDirectoryUtils.createDefaultDirectory(appName, this);

		/* Clearing Folder Table if available */
		dataBase.sqlCommand("DELETE FROM t_Folder");

		// Resets the badge count to match the emptied folder table.
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putInt("FolderItemCount", 0);
		editor.commit();

	}

	private void initDrawerToggle() {
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.navigation_drawer_icon, R.string.app_name,
				R.string.app_name) {

			/* Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				// Restores the page title once the drawer has closed and refreshes the menu.
				actionBarTitleTextView.setText(mTitle);
				invalidateOptionsMenu();
			}

			/* Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Passing 0 instead of the real offset keeps the toggle indicator still while the
				// drawer moves.
				super.onDrawerSlide(drawerView, 0f);
			}
		};

	}

	public void moveToFolder(View v) {
		selectItem(2);
		fragmentPosition = 2;
	}

	public void moveToFAQ(View v) {
		Intent i = new Intent(this, FAQActivity.class);
		this.startActivity(i);
	}

	public void moveToTreeListActivity(Intent i, int reqCode) {
		// The result comes back to onActivityResult under the given request code.
		startActivityForResult(i, reqCode);
	}

	public void moveToMediaViewActivity(Intent i, int reqCode) {
		startActivityForResult(i, reqCode);
	}

	private void sendEmail() {

		String messageSubject = sharedpreferences.getString(
				"ContactUsSubject_" + languageCode, "");
		String messageBody = sharedpreferences.getString(
				"ContactUsEmailBody_" + languageCode, "");
		String toAddress = sharedpreferences.getString(
				"ContactUsToAddress_" + languageCode, "");
		String ccAddress = sharedpreferences.getString(
				"ContactUsCcAddress_" + languageCode, "");
		String bccAddress = sharedpreferences.getString(
				"ContactUsBCcAddress_" + languageCode, "");

		EmailUtils mEmailUtils = new EmailUtils();

		mEmailUtils.sendContactUsMail(messageSubject, messageBody, toAddress,
				ccAddress, bccAddress, this);
	}

}
