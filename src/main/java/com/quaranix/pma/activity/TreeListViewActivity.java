/*
 * Shows one category's subtree as an expandable list backed by the t_BCData_Tree table. That table
 * holds the flattened rows currently visible: onCreate seeds it with the direct children of the
 * passed _id, node clicks insert child rows or recursively delete them, and fillTreeList rereads
 * the table into a fresh TreeListAdapter. Opening a node with no child categories runs
 * DownloadVideoDetails, which fetches video metadata, caches it in videoDetailHashmap and appends
 * video, PDF and weblink rows. Rows can be added to t_Folder, which is counted in the
 * FolderItemCount preference shown on the mail menu item, or downloaded through DownloadFileAsync,
 * which tracks progress in the IsSaved column (0 not saved, 2 in progress, 1 saved). Media rows
 * open MediaViewActivity with request code 103, and a search submit or a folder result ends this
 * screen and returns a result to its caller.
 */
package com.quaranix.pma.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.brightcove.player.media.Catalog;
import com.brightcove.player.media.DeliveryType;
import com.brightcove.player.media.VideoListener;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.quaranix.pma.ApplicationContextProvider;
import com.quaranix.pma.DataBaseManager;
import com.quaranix.pma.R;
import com.quaranix.pma.constants.Constants;
import com.quaranix.pma.parser.JSONParser;
import com.quaranix.pma.utils.DirectoryUtils;
import com.quaranix.pma.utils.DownloadManager;
import com.quaranix.pma.utils.ImageTransform;
import com.quaranix.pma.utils.LanguageUtils;
import com.squareup.picasso.Picasso;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Registers itself as the SearchView's query listener in onCreateOptionsMenu, so submitting a
 * search ends this screen instead of filtering the list.
 */
public class TreeListViewActivity extends Activity implements SearchView.OnQueryTextListener {
	private DataBaseManager dataBase;
	/**
	 * Shared by onCreate and the row click handlers on the main thread, and reassigned by each
	 * query. A value read from it holds only until the next select anywhere in the activity.
	 */
	private Cursor cursor;
	private ListView treeListView;
	/**
	 * _id is the t_BCData row whose children form the first level. navigation is the screen title,
	 * passed on as the Navigation, From and category values. fromName labels the back title.
	 */
	private String _id, appName, navigation, fromName, languageCode;
	private Context context;
	private SearchView searchView;
	/**
	 * One dialog field reused by every long operation. Each operation replaces it, and the
	 * completion callbacks dismiss whichever dialog was created last.
	 */
	private ProgressDialog progress;
	private static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	/**
	 * Keyed by video id and filled only by DownloadVideoDetails with the parsed detail list, where
	 * index 1 is the description and index 5 the publication date. It lives only in memory, so it
	 * holds only videos loaded by this instance.
	 */
	private HashMap<String, List<String>> videoDetailHashmap;
	private SharedPreferences sharedpreferences;
	/**
	 * fillTreeList scrolls back to this row. It is set to the clicked row on expand or collapse,
	 * and to the first visible row when a download is clicked.
	 */
	private int listPosition;
	private DisplayMetrics metrics;
	/**
	 * Read from resources in onCreate. It gates opening weblinks, adding them to the folder and
	 * inserting weblink rows when online.
	 */
	private boolean isWeblinkFunctionalityEnabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Configures the analytics collector before the activity start event below is sent.
		WebtrendsConfigurator.ConfigureDC(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tree_list_view);

		languageCode = "en";

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
		try {
			wtEvent.onActivityStart(getResources().getString(R.string.tag_activity_tree_list_view), null);
		} catch (IllegalWebtrendsParameterValueException e) {
			e.printStackTrace();
		}

		// Replaces the default set above. The value is stored with every t_Folder and t_Video row
		// this screen inserts.
		languageCode = LanguageUtils.getCurrentLanguageCode(TreeListViewActivity.this);

		appName = getString(R.string.app_name);

		// The application context, not the activity, is used for inflation, toasts, Picasso and
		// connectivity lookups.
		context = ApplicationContextProvider.getContext();

		treeListView = (ListView) findViewById(R.id.lvtree);

		progress = new ProgressDialog(this);

		// The preferences file is named after the app. Its FolderItemCount value is shared between
		// onPrepareOptionsMenu and insertIntoFolder.
		sharedpreferences = getSharedPreferences(appName, Context.MODE_PRIVATE);

		String Name = "";

		videoDetailHashmap = new HashMap<String, List<String>>();
		// The extras carry the parent id, the title and the previous screen's name. Without
		// extras, these fields stay null.
		Bundle Extras = this.getIntent().getExtras();
		if (Extras != null) {
			_id = Extras.getString("_id");
			Name = Extras.getString("Name");
			fromName = Extras.getString("From");
			getActionBar().setTitle(Name);
			navigation = Name;
		}

		isWeblinkFunctionalityEnabled = getResources().getBoolean(R.bool.EnableWebLinkFunctionality);

		dataBase = DataBaseManager.instance();

		// Rebuilds the tree table from scratch on every creation: it is cleared, then loaded with
		// the direct children of _id as closed nodes (IsOpen '0', Type 'node'). Each child's
		// t_BCData _id becomes its tree id.
		dataBase.sqlCommand("DELETE FROM t_BCData_Tree");
		dataBase.sqlCommand("INSERT INTO t_BCData_Tree (id,ParentId,Level,HasChild,Name,Token,Tag,IsOpen,Type) SELECT _id,ParentId,Level,HasChild,Name,Token,Tag,'0','node' FROM t_BCData WHERE ParentId='"
				+ sqlEscape(_id) + "'");

		listPosition = 0;

		// First fill. onResume runs after onCreate and fills the list again.
		fillTreeList();


		getActionBar().setDisplayHomeAsUpEnabled(true);

		// setDisplayOptions replaces all flags. Only the custom view and the up arrow are shown,
		// and the default title is hidden in favour of the custom title views below.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);

		// custom actionbar
		View customActionBarView = getLayoutInflater().inflate(R.layout.custom_actionbar_other, null);

		final TextView actionBarTitleTextView = (TextView) customActionBarView.findViewById(R.id.actionbar_title);
		final TextView actionBarTitleBackTextView = (TextView) customActionBarView.findViewById(R.id.actionbar_backtitle);

		getActionBar().setCustomView(customActionBarView);

		actionBarTitleTextView.setText(navigation);

		actionBarTitleBackTextView.setText(fromName);

		// Close this screen when the back title is tapped
		actionBarTitleBackTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the screen without setting a result, like the up arrow.
				finish();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog mProgressDialog;
		// Only DIALOG_DOWNLOAD_PROGRESS builds a dialog: a horizontal bar that cannot be
		// cancelled. It is shown here before being returned.
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Downloading file..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.base_activity, menu);

		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.action_search);

		// The menu item's action view must be a SearchView for this cast to hold.
		searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(this);

		searchView.setBackgroundResource(R.drawable.custom_search_bg);
		searchView.setQueryHint(Html.fromHtml("<font color = #bdbdbd>"
				+ getResources().getString(R.string.search_query_hint) + "</font>"));

		searchView.setIconifiedByDefault(false);

		searchView.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.search_view_width));

		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// The platform's search plate id is looked up by name at run time, because it isn't in the
		// public R class. Its background can then be replaced to match the view.
		int searchPlateId = getResources().getIdentifier("android:id/search_plate", null, null);

		View searchPlate = searchView.findViewById(searchPlateId);

		searchPlate.setBackgroundResource(R.drawable.custom_search_bg);

		// Assumes current activity is the searchable activity
		if (null != searchManager) {
			// Attaches the searchable configuration only when the search service is available.
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		}
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// The up arrow finishes the screen, and the FAQ item opens FAQActivity. Other items fall
		// through to the default handling.
		if (item.getItemId() == android.R.id.home) {
			result = true;
			this.finish();
		} else if (item.getItemId() == R.id.action_faq) {
			result = true;
			Intent i = new Intent(this, FAQActivity.class);
			startActivity(i);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/* Get the action view used in the mail menu item */
		View count = menu.findItem(R.id.action_mail).getActionView();

		/* Get the TextView of the action view */
		TextView notifCount = (TextView) count
				.findViewById(R.id.tvfolderitemcount);

		// The badge shows FolderItemCount. insertIntoFolder increments it and invalidates the
		// menu, which makes this method run again.
		int folderItemCount = sharedpreferences.getInt("FolderItemCount", 0);

		/* Set the text of the TextView */
		notifCount.setText(String.valueOf(folderItemCount));

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default behaviour.
		return false;
	}


	@Override
	public boolean onQueryTextSubmit(String query) {
		// The query is not run here. It returns to the caller as SearchText with Folder "false",
		// and the screen closes.
		searchView.clearFocus();
		// return the search text to the calling activity
		Intent resultIntent = new Intent();
		resultIntent.putExtra("SearchText", query);
		resultIntent.putExtra("Folder", "false");
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
		return false;
	}

	@Override
	protected void onResume() {
		// Refreshes the folder badge and rereads the tree so the rows reflect table changes made
		// while the screen was paused.
		invalidateOptionsMenu();
		fillTreeList();
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 103 is handled, which every media screen uses. A "Folder" extra of "true"
		// passes a folder result back through this screen as well.
		switch (requestCode) {
		case Constants.REQ_CODE_TREELIST: {
			if (resultCode == Activity.RESULT_OK) {
				// moveToFolder ignores its view argument, so a bare View is enough here.
				if (data.getStringExtra("Folder").equals("true")) {
					moveToFolder(new View(context));
				}
			}
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Turns every t_BCData_Tree row into a map of column strings and installs a new adapter, which
	 * is also the item click listener. PDF, video and weblink rows are stored with their parent's
	 * id, so ordering by id places them beside that parent.
	 */
	private void fillTreeList() {
		List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
		cursor = dataBase.select("SELECT * FROM t_BCData_Tree ORDER BY id");
		cursor.moveToFirst();
		// Steps by the row count and stops moving at the last row. An empty table gives zero
		// iterations and an empty list.
		for (int i = 0; i < cursor.getCount(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
			map.put("id", cursor.getString(cursor.getColumnIndex("id")));
			map.put("ParentId", cursor.getString(cursor.getColumnIndex("ParentId")));
			map.put("Level", cursor.getString(cursor.getColumnIndex("Level")));
			map.put("HasChild", cursor.getString(cursor.getColumnIndex("HasChild")));
			map.put("Name", cursor.getString(cursor.getColumnIndex("Name")));
			map.put("Token", cursor.getString(cursor.getColumnIndex("Token")));
			map.put("Tag", cursor.getString(cursor.getColumnIndex("Tag")));
			map.put("IsOpen", cursor.getString(cursor.getColumnIndex("IsOpen")));
			map.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
			map.put("ItemId", cursor.getString(cursor.getColumnIndex("ItemId")));
			map.put("IsSaved", cursor.getString(cursor.getColumnIndex("IsSaved")));
			map.put("Thumbnail", cursor.getString(cursor.getColumnIndex("Thumbnail")));
			map.put("LargeImage", cursor.getString(cursor.getColumnIndex("LargeImage")));

			fillMaps.add(map);
			if (!cursor.isLast()) {
				cursor.moveToNext();
			}
		}
		cursor.close();
		TreeListAdapter mTreeList = new TreeListAdapter(this, R.layout.tree_list_item, fillMaps);
		treeListView.setAdapter(mTreeList);
		treeListView.setOnItemClickListener(mTreeList);
		// Restores the scroll position saved by the last click.
		treeListView.setSelection(listPosition);
	}

	/**
	 * Deletes every row in the given cursor, whose rows share one ParentId, together with their
	 * descendants. A row's children are the tree rows whose ParentId equals that row's id.
	 */
	private void deleteFromTree(Cursor cr) {
		cr.moveToFirst();
		for (int i = 0; i < cr.getCount(); i++) {
			Cursor crChild = dataBase.select("SELECT _id,id,Type FROM t_BCData_Tree WHERE ParentId="
					+ cr.getString(cr.getColumnIndex("id")));
			if (crChild.getCount() > 0) {
				// Leaf rows carry id equal to their ParentId. For a leaf under node 7, the child
				// query returns the rows with ParentId 7 again, so recursion is limited to 'node'
				// rows to avoid revisiting the same set.
				if (cr.getString(cr.getColumnIndex("Type")).equals("node")) {
					deleteFromTree(crChild);
				}
				dataBase.sqlCommand("DELETE FROM t_BCData_Tree WHERE _id="
						+ cr.getString(cr.getColumnIndex("_id")));
			} else {
				dataBase.sqlCommand("DELETE FROM t_BCData_Tree WHERE _id="
						+ cr.getString(cr.getColumnIndex("_id")));
			}
			crChild.close();
			if (!cr.isLast())
				cr.moveToNext();
		}
	}

	/**
	 * Backs the list with the same maps fillTreeList built, and handles row clicks as well as the
	 * per-row email and download icons.
	 */
	private class TreeListAdapter extends ArrayAdapter<HashMap<String, String>> implements AdapterView.OnItemClickListener {

		List<HashMap<String, String>> fillMaps;

		public TreeListAdapter(Context context, int resource, List<HashMap<String, String>> objects) {
			super(context, resource, objects);
			this.fillMaps = objects;
		}

		@Override
		public View getView(final int position, final View view, final ViewGroup parent) {
			
			final ListView parentListView = ((ListView) parent);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new row view is inflated on every call. The recycled view argument is never
			// reused, so row state comes only from the map.
			View rowView = inflater.inflate(R.layout.tree_list_item, null, true);

			final HashMap<String, String> hashmap = fillMaps.get(position);
			TextView tvnode = (TextView) rowView.findViewById(R.id.tvnode);
			ImageView ivnode = (ImageView) rowView.findViewById(R.id.ivnode);
			final ImageView ivdownload = (ImageView) rowView.findViewById(R.id.ivdownload);
			ImageView ivemail = (ImageView) rowView.findViewById(R.id.ivemail);
			final TextView tvpercentage = (TextView) rowView.findViewById(R.id.tvpercentage);
			FrameLayout fldownload = (FrameLayout) rowView.findViewById(R.id.fldownload);

			tvnode.setText(hashmap.get("Name"));

			// Rows deeper than level 2 shift their icon right by 30dp per extra level. For
			// example, level 4 at 320 dpi gives (4-2) × 60 = 120 px. Media icons are 60×60dp and
			// node icons 30×40dp, while levels up to 2 keep the layout's size.
			int level = Integer.parseInt(hashmap.get("Level"));

			if (level > 2) {
				int levelValue = (level - 2) * getDPI(30, metrics);

				RelativeLayout.LayoutParams params;
				if (hashmap.get("Type").equals("pdf") || hashmap.get("Type").equals("video") || hashmap.get("Type").equalsIgnoreCase("weblinks")) {
					params = new RelativeLayout.LayoutParams(getDPI(60, metrics), getDPI(60, metrics));
				} else {
					params = new RelativeLayout.LayoutParams(getDPI(30, metrics), getDPI(40, metrics));
				}

				params.setMargins(levelValue, 0, 0, 0);

				ivnode.setLayoutParams(params);
			}

			// Closed nodes and all media rows have IsOpen "0", because media rows are always
			// inserted that way. Only open nodes take the else branch, which attaches no icon
			// handlers.
			if (hashmap.get("IsOpen").equals("0")) {

				if (hashmap.get("Type").equals("node")) {
					ivnode.setImageResource(R.drawable.tree_close);
					ivnode.setTag(R.drawable.tree_close);
				} else if (hashmap.get("Type").equals("pdf")) {
					// With a thumbnail URL, Picasso loads it resized square to
					// home_grid_image_height, center-cropped and passed through ImageTransform,
					// with the PDF icon as placeholder and error image. Video rows use the same
					// chain with the final flag set to true.
					if ((hashmap.get("Thumbnail") != null) && !hashmap.get("Thumbnail").equalsIgnoreCase("")) {
						Picasso.with(context).load(hashmap.get("Thumbnail")).placeholder(R.drawable.pdf_icon)
								.error(R.drawable.pdf_icon)
								.resize((int) getResources().getDimension(R.dimen.home_grid_image_height),
										(int) getResources().getDimension(R.dimen.home_grid_image_height))
								.centerCrop()
								.transform(new ImageTransform(Color.GRAY, 5, 1, context, false)).into(ivnode);
					} else {
						ivnode.setImageResource(R.drawable.pdf_icon);
						ivnode.setTag(R.drawable.pdf_icon);
					}
					fldownload.setVisibility(View.VISIBLE);
					ivemail.setVisibility(View.VISIBLE);
					// PDF rows show only the saved state. Unlike videos, they have no half-filled
					// state for IsSaved "2".
					if (hashmap.get("IsSaved").equals("1")) {
						ivdownload.setImageResource(R.drawable.loading_8);
						tvpercentage.setText("100%");
					}
				} else if (hashmap.get("Type").equals("video")) {
					if ((hashmap.get("Thumbnail") != null) && !hashmap.get("Thumbnail").equalsIgnoreCase("")) {
						Picasso.with(context).load(hashmap.get("Thumbnail")).placeholder(R.drawable.play_video)
								.error(R.drawable.play_video)
								.resize((int) getResources().getDimension(R.dimen.home_grid_image_height),
										(int) getResources().getDimension(R.dimen.home_grid_image_height))
								.centerCrop()
								.transform(new ImageTransform(Color.GRAY, 5, 1, context, true)).into(ivnode);
					} else {
						ivnode.setImageResource(R.drawable.play_video);
					}
					fldownload.setVisibility(View.VISIBLE);
					ivdownload.setImageResource(R.drawable.download50x50);
					ivemail.setVisibility(View.VISIBLE);
					// "2" is written by DownloadFileAsync when a download starts, so a refill
					// mid-download shows the half-filled icon at 50%.
					if (hashmap.get("IsSaved").equals("1")) {
						ivdownload.setImageResource(R.drawable.loading_8);
						tvpercentage.setText("100%");
					} else if (hashmap.get("IsSaved").equals("2")) {
						ivdownload.setImageResource(R.drawable.loading_5);
						tvpercentage.setText("50%");
					}
				} else if (hashmap.get("Type").equalsIgnoreCase("weblinks")) {
					ivnode.setImageResource(R.drawable.weblink_icon);
					// Weblinks can be added to the folder but offer no download control.
					fldownload.setVisibility(View.INVISIBLE);
					ivemail.setVisibility(View.VISIBLE);
				}

				// Also attached to node rows, whose email icon visibility is left as the layout
				// sets it.
				ivemail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final String itemid = hashmap.get("ItemId");
						final String type = hashmap.get("Type");
						final String token = hashmap.get("Token");
						final String thumbnail = hashmap.get("Thumbnail");

						// An item already in t_Folder with the same ItemId and Type is not added
						// twice; a toast is shown instead.
						cursor = dataBase.select("SELECT * FROM t_Folder WHERE ItemId='" + sqlEscape(itemid)
								+ "' AND Type='" + sqlEscape(type) + "'");
						if (cursor.getCount() > 0) {
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.toast_this_media_item_has_been_already_added_to_cart),
									Toast.LENGTH_SHORT).show();
						} else if (type.equals("video")) {
							insertVideoToFolder(hashmap, itemid, token, thumbnail);
						} else if (type.equals("pdf")) {
							final String name = hashmap.get("Name");
							final String image = hashmap.get("Image");
							// The PDF's URL comes from t_PDF by ItemId, and nothing is added when
							// no row matches. The folder row is inserted at once, without waiting
							// for the thumbnail download started just above.
							cursor = dataBase.select("SELECT Url FROM t_PDF WHERE _id='" + sqlEscape(itemid) + "'");
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								final String url = cursor.getString(cursor.getColumnIndex("Url"));

								// The thumbnail is saved as the name's hashCode plus "_P.jpg", the
								// same naming savePDFThumbanailPermanent uses.
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... params) {
										DownloadManager.getInstance(TreeListViewActivity.this).downloadImageFile(
												thumbnail, name.hashCode() + "_P.jpg");
										return null;
									}

								}.execute();

								insertIntoFolder(itemid, name, image, type, url, thumbnail);
							}
						} else if (type.equalsIgnoreCase("weblinks") && isWeblinkFunctionalityEnabled) {
							final String name = hashmap.get("Name");
							final String image = hashmap.get("Image");
							cursor = dataBase.select("SELECT Url FROM t_WebLink WHERE _id='" + sqlEscape(itemid) + "'");
							if ((cursor != null) && (cursor.getCount() > 0)) {
								cursor.moveToFirst();
								final String url = cursor.getString(cursor.getColumnIndex("Url"));

								new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... params) {
										DownloadManager.getInstance(TreeListViewActivity.this).downloadImageFile(
												thumbnail, name.hashCode() + "_P.jpg");
										return null;
									}

								}.execute();

								insertIntoFolder(itemid, name, image, type, url, thumbnail);
							}
						}
					}

					// Adds a video to the folder in two asynchronous parts. A background task
					// downloads the thumbnail and then moves it into the folder directory, in that
					// order on one thread. The t_Folder row is written later from the Catalog
					// callback, with Image pointing at the moved file.
					private void insertVideoToFolder(final HashMap<String, String> hashmap, final String itemid,
													 final String token, final String thumbnail) {
						final String videoid = hashmap.get("ItemId");
						final String name = hashmap.get("Name");
						final String image = itemid + "_T.jpg";

						final File fromdir = new File(Environment.getExternalStorageDirectory() + "/"
								+ appName + "/" + getResources().getString(R.string.tag_folder_temp));
						final File todir = new File(Environment.getExternalStorageDirectory() + "/"
								+ appName + "/" + getResources().getString(R.string.tag_folder_folder));

						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								DownloadManager.getInstance(TreeListViewActivity.this).downloadImageFile(thumbnail,
										itemid + "_T.jpg");
								DirectoryUtils.moveFile(fromdir.getPath(), image, todir.getPath());
								return null;
							}
						}.execute();

						final String imagepath = todir.getPath() + "/" + image;

						// findVideoByID answers through the listener. The loop checks before each
						// insert, so only the first MP4 source reached is stored. With three
						// renditions, the first inserts and the other two find a count of 1.
						final List<Video> videoList = new ArrayList<Video>();
						Catalog ct = new Catalog(token);
						ct.findVideoByID(itemid, new VideoListener() {
							@Override
							public void onVideo(Video video) {
								videoList.add(video);
								Map<DeliveryType, SourceCollection> sourcesCollections = video.getSourceCollections();
								SourceCollection collection = sourcesCollections.get(DeliveryType.MP4);

								Set<Source> sources = collection.getSources();

								for (Source source : sources) {

									Map<String, Object> sourcemap = source.getProperties();

									cursor = dataBase.select("SELECT * FROM t_Folder WHERE ItemId='"
											+ sqlEscape(videoid) + "' AND Type='video'");
									if (cursor.getCount() == 0) {

										insertIntoFolder(videoid, name, imagepath, "video", (String) sourcemap.get("url"),
												thumbnail);
									}

								}
							}

							// On lookup failure, nothing is added and no message is shown.
							@Override
							public void onError(String error) {
							}
						});
					}

					// Writes the folder row with the current navigation title and languageCode. It
					// then bumps FolderItemCount by read, increment and commit, and invalidates
					// the menu so onPrepareOptionsMenu redraws the badge.
					private void insertIntoFolder(String itemid, String name, String image, String type, String url,
												  String thumbnail) {
						ContentValues values = new ContentValues();
						values.put("ItemId", itemid);
						values.put("Name", name);
						values.put("Image", image);
						values.put("Type", type);
						values.put("Url", url);
						values.put("Navigation", navigation);
						values.put("Language", languageCode);

						dataBase.insert("t_Folder", values);

						int folderItemCount = sharedpreferences.getInt("FolderItemCount", 0);
						folderItemCount++;
						SharedPreferences.Editor editor = sharedpreferences.edit();
						editor.putInt("FolderItemCount", folderItemCount);
						editor.commit();

						invalidateOptionsMenu();
					}
				});

				ivdownload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						final String type = hashmap.get("Type");
						final String itemid = hashmap.get("ItemId");
						final String name = hashmap.get("Name");
						final String token = hashmap.get("Token");
						final String tag = hashmap.get("Tag");
						final String parentid = hashmap.get("ParentId");
						final String thumbnail = hashmap.get("Thumbnail");
						final String largeImage = hashmap.get("LargeImage");

						// A PDF downloads only while its t_PDF row has IsSaved=0. Otherwise the
						// click does nothing.
						if (type.equals("pdf")) {
							cursor = dataBase.select("SELECT Url FROM t_PDF WHERE _id='"
									+ sqlEscape(itemid) + "' AND IsSaved=0 ");

							if (cursor.getCount() > 0) {
								progress = new ProgressDialog(TreeListViewActivity.this);
								String message = getResources().getString(R.string.progress_message_saving_media_files_Please_wait);
								progress.setMessage(message);
								progress.show();
								progress.setCancelable(false);
								progress.setCanceledOnTouchOutside(false);
								cursor.moveToFirst();
								final String url = cursor.getString(cursor.getColumnIndex("Url"));
								DownloadFileAsync mDownloadFileAsync = new DownloadFileAsync();
								// The argument order must match the indices read in
								// DownloadFileAsync.doInBackground, from 0 for url to 10 for
								// largeImage. The dialog shown above is dismissed in its
								// onPostExecute.
								mDownloadFileAsync.execute(url, type, itemid, name, token, tag, parentid, ivdownload,
										tvpercentage, thumbnail, largeImage);
							}
						} else if (type.equals("video")) {
							// A video already in t_Video is not downloaded again, and no dialog is
							// shown.
							cursor = dataBase.select("SELECT * FROM t_Video WHERE VideoId='"
									+ sqlEscape(itemid) + "'");
							if (cursor.getCount() > 0) {
								return;
							} else {
								progress = new ProgressDialog(TreeListViewActivity.this);
								String message = getResources().getString(R.string.progress_message_saving_media_files_Please_wait);
								progress.setMessage(message);
								progress.show();
								progress.setCancelable(false);
								progress.setCanceledOnTouchOutside(false);

								final List<Video> videoList = new ArrayList<Video>();
								Catalog ct = new Catalog(token);
								ct.findVideoByID(itemid, new VideoListener() {
									@Override
									public void onVideo(Video video) {
										// MP4 sources are keyed by their size property, parsed
										// from a String. Sources of equal size overwrite each
										// other, keeping the last one iterated.
										HashMap<Double, String> videoSizeUrl = new HashMap<Double, String>();
										videoList.add(video);

										String url = "";

										Map<DeliveryType, SourceCollection> sourcesCollections = video
												.getSourceCollections();
										SourceCollection collection = sourcesCollections.get(DeliveryType.MP4);

										// A video with no MP4 collection has no sources to choose from.
										Set<Source> sources = collection == null ? new HashSet<Source>() : collection.getSources();

										for (Source source : sources) {

											Map<String, Object> sourcemap = source.getProperties();

											videoSizeUrl.put(Double.valueOf((String) sourcemap.get("size")),
													(String) sourcemap.get("url"));
										}

										// The TreeMap orders sizes ascending. With sizes 1.2e6,
										// 3.5e6 and 8e6, the loop takes 1.2e6, then 3.5e6 at count
										// 1, and stops. With no sources, url stays empty, the URL
										// constructor in DownloadFileAsync throws, and the
										// download ends as "Error".
										Map<Double, String> map = new TreeMap<Double, String>(videoSizeUrl);

										Set<Map.Entry<Double, String>> set = map.entrySet();
										Iterator<Map.Entry<Double, String>> iterator = set.iterator();

										int count = 0;

										// take the second smallest rendition, or the only one if there is just one
										while (iterator.hasNext()) {
											Map.Entry<Double, String> me = iterator.next();
											url = me.getValue();
											if (count == 1) {
												break;
											}
											count++;
										}

										DownloadFileAsync mDownloadFileAsync = new DownloadFileAsync();
										mDownloadFileAsync.execute(url, type, itemid, name, token, tag, parentid,
												ivdownload, tvpercentage, thumbnail, largeImage);
									}

									// A failed lookup only dismisses the dialog.
									@Override
									public void onError(String error) {
										progress.dismiss();
									}
								});
							}
						}
						// Saved on the UI thread when the click is handled, so the refill after
						// the download finishes keeps the scroll position.
						listPosition = parentListView.getFirstVisiblePosition();
					}
				});

			} else {

				// Open nodes show the open icon and get no icon handlers.
				ivnode.setImageResource(R.drawable.tree_open);
				ivnode.setTag(R.drawable.tree_open);
			}

			return rowView;
		}

		/**
		 * PDF, video and weblink rows open MediaViewActivity. Any other type is treated as a node
		 * and toggles between open and closed.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final HashMap<String, String> hashmap = fillMaps.get(position);
			String t_BCData_Tree_id = hashmap.get("id");
			String t_BCData_Tree__id = hashmap.get("_id");
			final String parentId = hashmap.get("ParentId");
			String Name = hashmap.get("Name");
			String ItemId = hashmap.get("ItemId");
			String Token = hashmap.get("Token");
			String Tag = hashmap.get("Tag");
			String IsSaved = hashmap.get("IsSaved");
			int Level = Integer.parseInt(hashmap.get("Level"));
			String thumbnail = hashmap.get("Thumbnail");
			String largeImage = hashmap.get("LargeImage");

			if (hashmap.get("Type").equals("pdf")) {
				openPDF(t_BCData_Tree_id, Name, ItemId, Token, IsSaved, parentId, thumbnail);

			} else if (hashmap.get("Type").equals("video")) {

				openVideo(t_BCData_Tree_id, Name, ItemId, Token, Tag, IsSaved, parentId, thumbnail, largeImage);

			} else if (hashmap.get("Type").equalsIgnoreCase("weblinks")
                    && isWeblinkFunctionalityEnabled) {

                // A weblink opens only with an active or connecting network. Otherwise a toast is
                // shown.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                boolean isConnected = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();

                if (isConnected) {

                    openWebLink(t_BCData_Tree_id, Name, ItemId, Token, IsSaved, parentId, thumbnail);

                } else {

                    Toast.makeText(context, getResources().getString(R.string.toast_you_are_not_connected_to_Wi_fi),
                            Toast.LENGTH_LONG).show();
                }

            } else {
				// Expanding a node inserts its t_BCData children as closed nodes and marks it open
				// in the tree table.
				if (hashmap.get("IsOpen").equals("0")) {

					dataBase.sqlCommand("INSERT INTO t_BCData_Tree (id,ParentId,Level,HasChild,Name,Token,Tag,IsOpen,Type) SELECT _id,ParentId,Level,HasChild,Name,Token,Tag,'0','node' FROM t_BCData WHERE ParentId='"
							+ t_BCData_Tree_id + "'");

					dataBase.sqlCommand("UPDATE t_BCData_Tree SET IsOpen=1 WHERE _id='" + t_BCData_Tree__id + "'");

					// A HasChild of "0" means the node has no child categories, so its videos,
					// PDFs and weblinks are loaded by DownloadVideoDetails.
					if (hashmap.get("HasChild").equals("0")) {

						DownloadVideoDetails mDownloadVideoDetails = new DownloadVideoDetails();

						try {

							// Parameters are read by index: the URL, the tree id, Level (autoboxed
							// and cast back to Integer), Token and Tag. Only Tag is URL-encoded.
							// The sixth argument is not read.
							mDownloadVideoDetails.execute(
									"http://api.brightcove.com/services/library?command=find_videos_by_tags&output=json&and_tags="
											+ URLEncoder.encode(Tag, "utf-8") + "&token=" + Token,
									t_BCData_Tree_id, Level, Token, Tag, t_BCData_Tree_id);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				} else {

					// Collapsing removes all descendant rows through deleteFromTree, then marks
					// the node closed.
					Cursor cr = dataBase.select("SELECT _id,id,Type FROM t_BCData_Tree WHERE ParentId="
							+ t_BCData_Tree_id);

					deleteFromTree(cr);
					cr.close();

					dataBase.sqlCommand("UPDATE t_BCData_Tree SET IsOpen=0 WHERE _id='" + t_BCData_Tree__id + "'");

				}
				// Refills at once. For a node loading media, DownloadVideoDetails refills again
				// when its rows are in.
				listPosition = position;
				fillTreeList();
			}
		}

		/**
		 * PDF rows store the t_PDF Url in both Token and Tag when inserted, so the Url and Token
		 * extras both carry the PDF's address.
		 */
		private void openPDF(String t_BCData_Tree_id, String name, String itemid, String token, String isSaved,
							 String parentid, String thumbnail) {
			Intent i = new Intent(TreeListViewActivity.this, MediaViewActivity.class);
			i.putExtra("Type", "pdf");
			i.putExtra("Name", name);
			i.putExtra("ItemId", itemid);
			i.putExtra("Url", token);
			i.putExtra("IsSaved", isSaved);
			i.putExtra("Token", token);
			i.putExtra("ParentId", parentid);
			i.putExtra("From", navigation);
			i.putExtra("category", navigation);
			i.putExtra("Thumbnail", thumbnail);

			moveToMediaActivity(i, Constants.REQ_CODE_TREELIST);
		}

		private void openWebLink(String t_BCData_Tree_id, String name, String itemid, String token, String isSaved,
								 String parentid, String thumbnail) {

			Intent i = new Intent(TreeListViewActivity.this, MediaViewActivity.class);

			i.putExtra("Type", "weblinks");
			i.putExtra("Name", name);
			i.putExtra("ItemId", itemid);
			i.putExtra("Url", token);
			i.putExtra("IsSaved", isSaved);
			i.putExtra("Token", token);
			i.putExtra("ParentId", parentid);
			i.putExtra("From", navigation);
			i.putExtra("category", navigation);
			i.putExtra("Thumbnail", thumbnail);

			moveToMediaActivity(i, Constants.REQ_CODE_TREELIST);
		}

		private void openVideo(final String t_BCData_Tree_id, final String name, final String itemid,
							   final String token, final String tag, final String isSaved, final String parentid, final String thumbnail,
							   final String largeImage) {

			// Shows a modal dialog while the video's large image downloads to the item id plus
			// "_L.jpg", then opens MediaViewActivity on the UI thread.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progress = new ProgressDialog(TreeListViewActivity.this);
					progress.setTitle(getResources().getString(R.string.progress_message_loading));
					progress.setMessage(getResources().getString(R.string.progress_message_please_wait_while_loading));
					progress.show();
					progress.setCancelable(false);
					progress.setCanceledOnTouchOutside(false);
				}

				@Override
				protected Void doInBackground(Void... params) {
					DownloadManager.getInstance(TreeListViewActivity.this).downloadImageFile(largeImage, itemid + "_L.jpg");
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					progress.dismiss();

					Intent i = new Intent(TreeListViewActivity.this, MediaViewActivity.class);
					// Description and publication date come from the cached list at indices 1 and
					// 5, filled when DownloadVideoDetails loaded this video.
					List<String> videoDetailsList = videoDetailHashmap.get(itemid);

					String description = "";
					String pubdate = "";

					i.putExtra("Type", "video");
					i.putExtra("Name", name);
					i.putExtra("ItemId", itemid);
					i.putExtra("Url", "");
					i.putExtra("IsSaved", isSaved);
					i.putExtra("Token", token);
					i.putExtra("Tag", tag);
					i.putExtra("ParentId", parentid);
					i.putExtra("From", navigation);
					i.putExtra("category", navigation);
					i.putExtra("Thumbnail", thumbnail);
					if (videoDetailsList.size() > 0) {
						description = videoDetailsList.get(1);
						pubdate = videoDetailsList.get(5);
					}
					i.putExtra("Description", description);
					i.putExtra("PubDate", pubdate);

					moveToMediaActivity(i, Constants.REQ_CODE_TREELIST);
				}
			}.execute();
		}

	}

	/**
	 * Maps the percent string to nine frames in steps of about 12.5. For example, 40 fails <13,
	 * ≤25 and ≤38, then matches ≤50 and shows loading_3. Values above 100 match no branch.
	 */
	private void showCircularDownloadProgress(ImageView ivdownload, TextView tvpercentage, String[] progress) {
		tvpercentage.setVisibility(View.VISIBLE);
		tvpercentage.setText(progress[0] + "%");
		if (Integer.parseInt(progress[0]) < 13) {
			ivdownload.setImageResource(R.drawable.loading_0);
		} else if (Integer.parseInt(progress[0]) <= 25) {
			ivdownload.setImageResource(R.drawable.loading_1);
		} else if (Integer.parseInt(progress[0]) <= 38) {
			ivdownload.setImageResource(R.drawable.loading_2);
		} else if (Integer.parseInt(progress[0]) <= 50) {
			ivdownload.setImageResource(R.drawable.loading_3);
		} else if (Integer.parseInt(progress[0]) <= 63) {
			ivdownload.setImageResource(R.drawable.loading_4);
		} else if (Integer.parseInt(progress[0]) <= 75) {
			ivdownload.setImageResource(R.drawable.loading_5);
		} else if (Integer.parseInt(progress[0]) <= 88) {
			ivdownload.setImageResource(R.drawable.loading_6);
		} else if (Integer.parseInt(progress[0]) <= 99) {
			ivdownload.setImageResource(R.drawable.loading_7);
		} else if (Integer.parseInt(progress[0]) == 100) {
			ivdownload.setImageResource(R.drawable.loading_8);
		}
	}

	/**
	 * Converts dp to pixels with integer math against the 160 dpi baseline. For example, 30dp at
	 * 480 dpi gives 480 × 30 / 160 = 90 px.
	 */
	private static int getDPI(int size, DisplayMetrics metrics) {
		return metrics.densityDpi * size / DisplayMetrics.DENSITY_DEFAULT;
	}

	// Escapes single quotes for use inside an SQL string literal
	private static String sqlEscape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs one PDF or video download. Its fields are set from the eleven positional arguments in
	 * doInBackground and read later on the UI thread in onProgressUpdate and onPostExecute. It
	 * returns "Success" or "Error".
	 */
	class DownloadFileAsync extends AsyncTask<Object, String, String> {
		ImageView ivdownload;
		TextView tvpercentage;
		String url, type, itemId, name, token, parentId, pdfFileName;
		String tag, thumbnail, largeImage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			String Message = "Error";
			try {
				// PDFs are written to the temp folder and moved to the pdf folder in
				// onPostExecute. Videos are written straight into the videos folder.
				File direct = new File(Environment.getExternalStorageDirectory() + "/"
						+ appName + "/" + getResources().getString(R.string.tag_folder_temp));

				String path = "";

				url = (String) params[0];
				type = (String) params[1];
				itemId = (String) params[2];
				name = (String) params[3];
				token = (String) params[4];
				tag = (String) params[5];
				parentId = (String) params[6];
				ivdownload = (ImageView) params[7];
				tvpercentage = (TextView) params[8];
				thumbnail = (String) params[9];
				largeImage = (String) params[10];

				URL Url = new URL(url);
				// Every tree row with this item id is marked as in progress before any bytes
				// arrive, so a refill shows the half-filled icon.
				dataBase.sqlCommand("UPDATE t_BCData_Tree SET IsSaved=2 WHERE ItemId='" + sqlEscape(itemId) + "'");

				if (type.equals("pdf")) {
					// The random UUID prefix gives each download its own file name, such as
					// "<uuid>_123.pdf". Repeated downloads therefore never overwrite each other.
					String filename = UUID.randomUUID().toString() + "_" + itemId + ".pdf";
					path = direct.getPath() + "/" + filename;

					pdfFileName = filename;
				} else if (type.equals("video")) {
					String filename = UUID.randomUUID().toString() + "_" + itemId + ".mp4";
					File videosFolder = new File(Environment.getExternalStorageDirectory() + "/"
							+ appName + "/" + getResources().getString(R.string.tag_folder_videos));

					path = videosFolder.getPath() + "/" + filename;
				}

				// This connection is used only to read Content-Length, which is -1 when unknown.
				// The bytes are read through a second stream opened below.
				URLConnection connection = Url.openConnection();
				connection.connect();

				// this will be useful so that you can show a typical 0-100%
				// progress bar
				int lenghtOfFile = connection.getContentLength();
				Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

				// download the file; the streams are closed on leaving this block, also when a
				// read or write fails
				try (InputStream input = new BufferedInputStream(Url.openStream());
						OutputStream output = new FileOutputStream(path)) {

					byte data[] = new byte[1024];

					long total = 0;
					int count;

					while ((count = input.read(data)) != -1) {
						total += count;

						// progress is only known when the server reports the length
						if (lenghtOfFile > 0) {
							// The product is computed as a long before dividing, so large files
							// don't overflow. For example, 512 KB of 2048 KB gives 25.
							// publishProgress delivers the value to onProgressUpdate on the UI
							// thread.
							publishProgress("" + (int) ((total * 100) / lenghtOfFile));
						}

						// writing data to file
						output.write(data, 0, count);

					}
					output.flush();
				}

				// Video metadata and images are saved on this background thread before the tree
				// rows are marked saved.
				if (type.equals("video")) {
					saveVideo(path, itemId, name, token, tag, parentId, Url.toString(), thumbnail, largeImage);
				}

				Message = "Success";

				if (Message.equals("Success")) {
					dataBase.sqlCommand("UPDATE t_BCData_Tree SET IsSaved=1 WHERE ItemId='"
							+ sqlEscape(itemId)
							+ "'");
				}

				// When several t_PDF rows share this URL, the tree rows of all of them are marked
				// saved, since they share the downloaded file.
				if (type.equals("pdf")) {
					Cursor sharedPdfs = dataBase.select("SELECT _id FROM t_PDF WHERE Url='"
							+ sqlEscape(url) + "'");
					if (sharedPdfs.getCount() > 1) {
						while (sharedPdfs.moveToNext()) {
							dataBase.sqlCommand("UPDATE t_BCData_Tree SET IsSaved=1 WHERE Type='pdf' AND ItemId='"
											+ sqlEscape(sharedPdfs.getString(sharedPdfs.getColumnIndex("_id"))) + "'");
						}
					}
				}

			} catch (Exception e) {
				// Any failure, including a missing path for other types, leaves Message as
				// "Error". onPostExecute then resets IsSaved.
				Log.e("Download Error", "" + e);
			}
			return Message;
		}

		/**
		 * Downloads the thumbnail and large image into the temp folder and moves both into the
		 * videos folder. It then inserts the t_Video row with local paths, the remote URL and the
		 * cached description and date. That row later makes download clicks a no-op and marks the
		 * video saved on reload.
		 */
		private void saveVideo(final String path, final String itemid, String name, String token, String tag,
							   String parentid, final String url, final String thumbnail, final String largeImage) {

			DownloadManager.getInstance(TreeListViewActivity.this).downloadImageFile(thumbnail, itemid + "_T.jpg");

			DownloadManager.getInstance(TreeListViewActivity.this).downloadImageFile(largeImage, itemid + "_L.jpg");

			final File fromdir = new File(Environment.getExternalStorageDirectory() + "/"
					+ appName + "/" + getResources().getString(R.string.tag_folder_temp));

			final File todir = new File(Environment.getExternalStorageDirectory() + "/"
					+ appName + "/" + getResources().getString(R.string.tag_folder_videos));

			String ThumbnailImage = itemid + "_T.jpg";
			String LargeImage = itemid + "_L.jpg";

			DirectoryUtils.moveFile(fromdir.getPath(), ThumbnailImage, todir.getPath());

			DirectoryUtils.moveFile(fromdir.getPath(), LargeImage, todir.getPath());

			// Reads indices 1 and 5 of the list DownloadVideoDetails cached for this id.
			List<String> videoDetailsList = videoDetailHashmap.get(itemid);

			String description = "";
			String pubdate = "";
			if (videoDetailsList.size() > 0) {
				description = videoDetailsList.get(1);
				pubdate = videoDetailsList.get(5);
			}

			ContentValues values = new ContentValues();
			values.put("VideoId", itemid);
			values.put("Name", name);
			values.put("Token", token);
			values.put("Tag", tag);
			values.put("ParentId", parentid);
			values.put("ThumbnailImage", todir.getPath() + "/" + ThumbnailImage);
			values.put("LargeImage", todir.getPath() + "/" + LargeImage);
			values.put("Path", path);
			values.put("Url", url);
			values.put("Description", description);
			values.put("PubDate", pubdate);
			values.put("Language", languageCode);

			dataBase.insert("t_Video", values);
		}

		/**
		 * Downloads the PDF thumbnail into the temp folder as the name's hashCode plus "_P.jpg",
		 * then moves it into the pdf folder on the UI thread. Because hashCode can be negative,
		 * the file name may start with "-".
		 */
		private void savePDFThumbanailPermanent(final String Name, final String thumbnail) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					DownloadManager.getInstance(TreeListViewActivity.this).downloadImageFile(thumbnail,
							Name.hashCode() + "_P.jpg");
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);

					final File fromdir = new File(Environment.getExternalStorageDirectory() + "/"
							+ appName + "/" + getResources().getString(R.string.tag_folder_temp));

					final File todir = new File(Environment.getExternalStorageDirectory() + "/"
							+ appName + "/" + getResources().getString(R.string.tag_folder_pdf));

					String ThumbnailImage = Name.hashCode() + "_P.jpg";

					DirectoryUtils.moveFile(fromdir.getPath(), ThumbnailImage, todir.getPath());
				}
			}.execute();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Updates the icon and percentage of the row views passed in when the download
			// started.
			showCircularDownloadProgress(ivdownload, tvpercentage, progress);
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismisses the shared dialog shown by the download click.
			progress.dismiss();
			if (result.equals("Success") && type.equals("video")) {
				ivdownload.setTag("true");
				tvpercentage.setText("100%");
			} else if (result.equals("Success") && type.equals("pdf")) {
				File direct = new File(Environment.getExternalStorageDirectory() + "/"
						+ appName + "/" + getResources().getString(R.string.tag_folder_temp));

				ivdownload.setTag("true");

				final File fromdir = new File(Environment.getExternalStorageDirectory() + "/"
						+ appName + "/" + getResources().getString(R.string.tag_folder_temp));

				final File todir = new File(Environment.getExternalStorageDirectory() + "/"
						+ appName + "/" + getResources().getString(R.string.tag_folder_pdf));

				// Moves the finished PDF from temp into the pdf folder. Every t_PDF row with this
				// URL then gets the final path and IsSaved=1.
				DirectoryUtils.moveFile(fromdir.getPath(), pdfFileName, todir.getPath());

				dataBase.sqlCommand("UPDATE t_PDF SET Path='"
						+ sqlEscape(todir.getPath() + "/" + pdfFileName) + "',IsSaved=1 WHERE Url='" + sqlEscape(url) + "'");

				savePDFThumbanailPermanent(name, thumbnail);
			} else if (result.equals("Error") && type.equals("pdf")) {

				// A failure resets the rows to not saved so they show the plain download icon. The
				// toast reports no connection whatever the cause.
				dataBase.sqlCommand("UPDATE t_BCData_Tree SET IsSaved=0 WHERE ItemId='" + sqlEscape(itemId) + "'");
				Toast.makeText(context, getResources().getString(R.string.toast_you_are_not_connected_to_Wi_fi),
						Toast.LENGTH_LONG).show();
			} else if (result.equals("Error") && type.equals("video")) {
				dataBase.sqlCommand("UPDATE t_BCData_Tree SET IsSaved=0 WHERE ItemId='"
						+ sqlEscape(itemId) + "'");
				Toast.makeText(context, getResources().getString(R.string.toast_you_are_not_connected_to_Wi_fi),
						Toast.LENGTH_LONG).show();
			}

			// Refilled in every case so the icons match the updated IsSaved values.
			fillTreeList();

		}
	}

	/**
	 * Returns Folder "true" with empty search text, for the caller to act on. The view argument
	 * isn't read.
	 */
	public void moveToFolder(View view) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("SearchText", "");
		resultIntent.putExtra("Folder", "true");
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	public void moveToFAQ(View v) {
		Intent i = new Intent(this, FAQActivity.class);
		startActivity(i);
	}

	/**
	 * Loads a node's media rows: video metadata from the network plus PDF and weblink rows from
	 * local tables. All of them are inserted into the tree at one level below the node.
	 */
	class DownloadVideoDetails extends AsyncTask<Object, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(TreeListViewActivity.this);
			progress.setTitle(getResources().getString(R.string.progress_message_loading));
			progress.setMessage(getResources().getString(R.string.progress_message_loading_media_items));
			progress.show();
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(Object... params) {
			String Message = "";

			String url = (String) params[0];
			String t_BCData_Tree_id = (String) params[1];
			// Arrives as the Integer autoboxed by the caller.
			int Level = (Integer) params[2];
			String Token = (String) params[3];
			String Tag = (String) params[4];

			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			boolean isConnected = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();

			// Offline, only local PDF and weblink rows are added, and weblinks are added
			// regardless of the enable flag. Message "Error" makes onPostExecute show the
			// connection toast.
			if (!isConnected) {
				Message = "Error";

				// Each leaf row takes the node's id as its id, Level+1, the Url in both Token and
				// Tag, and the t_PDF _id as ItemId. Opening node 42 at level 3 inserts its PDFs
				// with id 42 and level 4.
				dataBase.sqlCommand("INSERT INTO t_BCData_Tree (id,ParentId,Level,HasChild,Name,Token,Tag,IsOpen,Type,ItemId,IsSaved,Thumbnail,LargeImage) SELECT "
						+ t_BCData_Tree_id
						+ ",ParentId,"
						+ String.valueOf(Level + 1)
						+ ",'0',Name,Url,Url,'0','pdf',_id,IsSaved,Thumbnail,'' FROM t_PDF WHERE ParentId='"
						+ t_BCData_Tree_id + "'");

				dataBase.sqlCommand("INSERT INTO t_BCData_Tree (id,ParentId,Level,HasChild,Name,Token,Tag,IsOpen,Type,ItemId,IsSaved,Thumbnail,LargeImage) SELECT "
						+ t_BCData_Tree_id
						+ ",ParentId,"
						+ String.valueOf(Level + 1)
						+ ",'0',Name,Url,Url,'0','weblinks',_id,IsSaved,Thumbnail,'' FROM t_WebLink WHERE ParentId='"
						+ t_BCData_Tree_id + "'");

			} else {

				try {
					URL videosUrl = new URL(url);

					HttpURLConnection urlConnection = (HttpURLConnection) videosUrl.openConnection();

					urlConnection.connect();

					InputStream is = urlConnection.getInputStream();

					String data = null;

					String result = "";

					// The whole response body is read into one string before JSON parsing. The
					// reader, and with it the stream and connection, is closed afterwards, also
					// when the read fails.
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
						while ((data = reader.readLine()) != null) {
							result += data + "\n";
						}
					}

					JSONObject resultJSON = new JSONObject(result);
					JSONParser jsonParser = new JSONParser();

					// By the indices read below, each inner list holds name, description, video
					// id, thumbnail URL, large image URL and publication date.
					List<List<String>> videoDetails = jsonParser.getVideoDetails(resultJSON);

					// The staging table is cleared so that only this node's videos are copied into
					// the tree.
					dataBase.sqlCommand("DELETE FROM t_Video_Temp");

					for (int i = 0; i < videoDetails.size(); i++) {
						List<String> videoDetailsList = videoDetails.get(i);

						String Name = videoDetailsList.get(0);
						String Description = videoDetailsList.get(1);
						String VideoId = videoDetailsList.get(2);
						String ThumbnailImage = videoDetailsList.get(3);
						String LargeImage = videoDetailsList.get(4);
						String PubDate = videoDetailsList.get(5);
						String IsSaved = "0";

						// A video already stored in t_Video starts as saved.
						Cursor savedVideo = dataBase.select("SELECT * FROM t_Video WHERE VideoId='" + sqlEscape(VideoId) + "'");
						if (savedVideo.getCount() > 0) {
							IsSaved = "1";
						}
						savedVideo.close();

						// Quotes are stripped from Name rather than doubled, while the other text
						// values pass through sqlEscape.
						dataBase.sqlCommand("INSERT INTO t_Video_Temp (id,ParentId,Level,HasChild,Name,Token,Tag,IsOpen,Type,ItemId,IsSaved,Thumbnail,LargeImage) VALUES ( "
								+ t_BCData_Tree_id
								+ ","
								+ t_BCData_Tree_id
								+ ","
								+ String.valueOf(Level + 1)
								+ ","
								+ "0"
								+ ","
								+ "'"
								+ Name.replace("'", "")
								+ "'"
								+ ","
								+ "'"
								+ sqlEscape(Token)
								+ "'"
								+ ","
								+ "'"
								+ sqlEscape(Tag)
								+ "'"
								+ ","
								+ "0"
								+ ","
								+ "'video'"
								+ ","
								+ "'"
								+ sqlEscape(VideoId)
								+ "',"
								+ "'"
								+ IsSaved
								+ "',"
								+ "'"
								+ sqlEscape(ThumbnailImage) + "'," + "'" + sqlEscape(LargeImage) + "')");
						// Cached for openVideo and saveVideo, which read the description and date
						// from it.
						videoDetailHashmap.put(VideoId, videoDetailsList);
					}

					// Copies the staged videos in Name order, before the PDF and weblink rows
					// below.
					dataBase.sqlCommand("INSERT INTO t_BCData_Tree (id,ParentId,Level,HasChild,Name,Token,Tag,IsOpen,Type,ItemId,IsSaved,Thumbnail,LargeImage) SELECT id,ParentId,Level,HasChild,Name,Token,Tag,IsOpen,Type,ItemId,IsSaved,Thumbnail,LargeImage FROM t_Video_Temp ORDER BY Name");

					dataBase.sqlCommand("INSERT INTO t_BCData_Tree (id,ParentId,Level,HasChild,Name,Token,Tag,IsOpen,Type,ItemId,IsSaved,Thumbnail,LargeImage) SELECT "
							+ t_BCData_Tree_id
							+ ",ParentId,"
							+ String.valueOf(Level + 1)
							+ ",'0',Name,Url,Url,'0','pdf',_id,IsSaved,Thumbnail,'' FROM t_PDF WHERE ParentId='"
							+ t_BCData_Tree_id + "'");

					if (isWeblinkFunctionalityEnabled) {
						dataBase.sqlCommand("INSERT INTO t_BCData_Tree (id,ParentId,Level,HasChild,Name,Token,Tag,IsOpen,Type,ItemId,IsSaved,Thumbnail,LargeImage) SELECT "
								+ t_BCData_Tree_id
								+ ",ParentId,"
								+ String.valueOf(Level + 1)
								+ ",'0',Name,Url,Url,'0','weblinks',_id,IsSaved,Thumbnail,'' FROM t_WebLink WHERE ParentId='"
								+ t_BCData_Tree_id + "'");
					}

				} catch (Exception e) {
					// A network or parse failure gives "Error", so onPostExecute shows the
					// connection toast. Rows inserted before the failure remain.
					Message = "Error";
					Log.e("TreeListView", "" + e);
				}

			}

			return Message;
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			// Refills either way. The connection toast appears offline and when the load failed.
			if (result.equals("Error")) {
				fillTreeList();
				Toast.makeText(context, getResources().getString(R.string.toast_you_are_not_connected_to_Wi_fi),
						Toast.LENGTH_LONG).show();
			} else {
				fillTreeList();

			}
		}
	}

	/**
	 * Every media screen is started for a result, so onActivityResult can pass a folder result
	 * back through this screen.
	 */
	public void moveToMediaActivity(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}
}
