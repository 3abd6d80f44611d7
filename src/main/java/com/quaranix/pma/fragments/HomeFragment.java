/*
 * Shows the app's home screen as a scrolling grid of four tiles per row, either of enabled
 * top-level categories from the local database or of search results. On first load an AsyncTask
 * refreshes local data from two remote plist feeds, or from bundled assets when offline or when a
 * download fails, and then draws the category grid. A search collects matching categories, PDFs
 * and web links into mediaItems. A second task then queries the video search service for each
 * stored token, appends the name-sorted video hits and draws the result grid. Tapping a category
 * opens the tree list screen; tapping a PDF, video or enabled web link first fetches a large image
 * when one is known and then opens the media viewer. The tasks share the progress and cursor
 * fields and the fragment's root view, so drawing happens only after onCreateView has returned a
 * view.
 */
package com.quaranix.pma.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaranix.pma.ApplicationContextProvider;
import com.quaranix.pma.DataBaseManager;
import com.quaranix.pma.R;
import com.quaranix.pma.activity.BaseActivity;
import com.quaranix.pma.activity.MediaViewActivity;
import com.quaranix.pma.activity.TreeListViewActivity;
import com.quaranix.pma.constants.Constants;
import com.quaranix.pma.parser.BCDataParser;
import com.quaranix.pma.parser.ContactUsParser;
import com.quaranix.pma.parser.JSONParser;
import com.quaranix.pma.utils.DataManager;
import com.quaranix.pma.utils.ImageTransform;
import com.quaranix.pma.utils.LanguageUtils;
import com.quaranix.pma.utils.NetworkUtils;
import com.squareup.picasso.Picasso;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class HomeFragment extends Fragment{

	/**
	 * Language used by every local query. It is set from LanguageUtils in onCreateView and
	 * switched between "es" and "en" by onConfigurationChanged, so the default "en" only holds
	 * until onCreateView runs.
	 */
	private String languageCode = "en";
	/**
	 * Read from the "SearchText" argument: an empty string selects the category grid and anything
	 * else a search. search() lowercases it in place.
	 */
	private String searchText;
	private DataBaseManager dataBase;
	private Context context, homeContext;
	/**
	 * One cursor field serves every query in this class, including the per-video lookups on
	 * DownloadVideoDetails' background thread. Each user closes it before the next query replaces
	 * it.
	 */
	private Cursor cursor;
	/**
	 * Each task's onPreExecute puts a fresh dialog here and that task's onPostExecute dismisses
	 * it, so the dismiss acts on whichever dialog was created last.
	 */
	private ProgressDialog progress;
	private String appName;
	/**
	 * From the "IsFirstLoading" argument; when true, the data refresh runs before anything is
	 * drawn.
	 */
	private boolean isFirstLoading;
	/**
	 * Search results in display order: categories, then PDFs, then web links, then the videos
	 * DownloadVideoDetails appends. Each entry is a string map, and its Type (category, pdf,
	 * weblinks or video) decides how the tile is drawn and what a tap does.
	 */
	private List<HashMap<String, String>> mediaItems;
	/**
	 * Read from a boolean resource in init(). When false, web link tiles are drawn without an
	 * image and taps on them do nothing.
	 */
	private boolean isWeblinkFunctionalityEnabled=false;

	/**
	 * The bundle must carry "SearchText" and "IsFirstLoading", which init() reads.
	 */
	public static HomeFragment newInstance(Bundle bundle) {
		HomeFragment f = new HomeFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home,
				container, false);
		
		// Taken before init() so the language is known before onViewCreated runs any query.
		languageCode = LanguageUtils.getCurrentLanguageCode(getActivity());
		init();
		// Depends on the activity having set a custom action bar view that contains
		// actionbar_image.
		getActivity().getActionBar().getCustomView().findViewById(R.id.actionbar_image).setVisibility(View.VISIBLE);
		return rootView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the language code changes here. The grid already on screen is not rebuilt, so the
		// new code takes effect with the next query.
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.locale.getLanguage().equalsIgnoreCase("es")) {
			   languageCode = "es";
		} else {
			languageCode = "en";
		}
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Runs after onCreateView, so init() has already read the arguments and getView() is
		// non-null for the layout methods. On first load the grid is drawn from the update task's
		// onPostExecute rather than here.
		if (isFirstLoading) {
			UpdateDatabaseTask mUpdateBCDataTask = new UpdateDatabaseTask();
			mUpdateBCDataTask.execute("");
		} else {
			// searchText must be non-null here or equals throws; an empty string shows all
			// categories.
			if (searchText.equals("")) {
				fillGrid();
			} else {
				search();
			}
		}

	}
	
	/**
	 * Reads resources and arguments into fields. Every later method relies on context, dataBase,
	 * progress, searchText and isFirstLoading being set here first.
	 */
	private void init() {
		String title = getActivity().getResources().getString(R.string.page1);
		
		isWeblinkFunctionalityEnabled=getActivity().getResources().getBoolean(R.bool.EnableWebLinkFunctionality);
		
		// Reports the home page title to Webtrends as an activity start. A rejected parameter is
		// only printed and does not stop setup.
		WebtrendsDataCollector instance = WebtrendsDataCollector.getInstance();
		try {
			instance.onActivityStart(title, null);
		} catch (IllegalWebtrendsParameterValueException e) {
			e.printStackTrace();
		}

		// homeContext keeps the activity for intents that FetchLargeImage builds later. context is
		// the application context, used for inflation, connectivity checks and Picasso.
		homeContext = getActivity();
		getActivity().setTitle(title);

		appName = getString(R.string.app_name);
		context = ApplicationContextProvider.getContext();
		progress = new ProgressDialog(getActivity());
		dataBase = DataBaseManager.instance();
		searchText = getArguments().getString("SearchText");
		isFirstLoading = getArguments().getBoolean("IsFirstLoading");
	}
	
	private void fillGrid(){
		// Level 1 rows are the top-level categories, and ORDER BY Division fixes the tile order.
		cursor = dataBase.select("SELECT _id,Name,CoverImage FROM t_BCData WHERE Level=1 and IsEnable=1 and Language = '" + languageCode + "' ORDER BY Division");
		horizontalScrollGalleryLayout(cursor);
		// Closed only after the layout has read every row.
		if(cursor!=null) cursor.close();
	}
	
	private void horizontalScrollGalleryLayout(Cursor cursor){
		// ScrollView <-> LinearLayout(vertical) <-> LinearLayout(horizontal) rows of up to four grid items
		final String title = getActivity().getResources().getString(R.string.action_bar_default_title); 
		getActivity().setTitle(title);
		ScrollView sv = new ScrollView(context);
		
		LinearLayout llh = new LinearLayout(context);
		llh.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutParamsTV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Each pass of this loop starts one row. The inner loop moves the cursor itself, so this
		// moveToNext steps to the first item of the next row.
		while (cursor.moveToNext())
		{
			LinearLayout llv = new LinearLayout(context); 
			llv.setOrientation(LinearLayout.HORIZONTAL);			
			
			// Fills up to four tiles from consecutive rows. After tiles 0 to 2 the cursor advances
			// inside the loop; after tile 3 it does not, leaving that step to the outer
			// moveToNext. With 6 rows, rows 0 to 3 form the first line, rows 4 and 5 the second,
			// and the second line ends early because row 5 is the last.
			for (int i = 0; i < 4; i++) {
				//inflating the grid item layout
				LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				View griditem = inflater.inflate(R.layout.home_grid_item, null, true);
			
				final TextView tvvideogroupname = (TextView) griditem.findViewById(R.id.tvvideogroupname);
				final ImageView ivvideogroupimage = (ImageView) griditem.findViewById(R.id.ivvideogroupimage);
			
				tvvideogroupname.setText(cursor.getString(cursor.getColumnIndex("Name")));
			
				// Turns the CoverImage file name into a drawable name. For example, "Power &
				// Light.PNG" becomes "power & light.png", then "power & light", then "power and
				// light", then "powerandlight"; any "3m" would also become "m".
				String imageName = cursor.getString(cursor.getColumnIndex("CoverImage")).toLowerCase().replace(".png", "").replace("&", "and").replace(" ", "").replace("3m", "m");
				
				//here we make use of Drawable id, no use of file path or cached memory
				int ImageId = getActivity().getResources().getIdentifier(imageName,"drawable", context.getPackageName());
				// getIdentifier returns 0 when no drawable has that name.
				ivvideogroupimage.setImageResource(ImageId);
				// Copied into final locals so each tile's listener keeps its own row values after
				// the cursor moves on and is closed.
				final String id = cursor.getString(cursor.getColumnIndex("_id"));
				final String Name = cursor.getString(cursor.getColumnIndex("Name"));
				ivvideogroupimage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent i = new Intent(context, TreeListViewActivity.class);
						i.putExtra("_id", id);
						i.putExtra("Name", Name);
						i.putExtra("From", title);
						((BaseActivity)getActivity()).moveToTreeListActivity(i, Constants.REQ_CODE_HOME);
					}
				});
				
				llv.addView(griditem,layoutParamsTV);
				
				// Setting i to 5 ends the for loop after this tile, and the outer while then finds
				// no further row.
				if (cursor.isLast()) { i = 5;
				} else {
					if (i != 3) { cursor.moveToNext(); }
				}
			}
			
			llh.addView(llv,layoutParamsTV);
		}
		
		sv.addView(llh, layoutParamsLL);
		
		// Old tiles are removed before the new scroll view is added, so a redraw replaces the grid
		// instead of stacking a second one.
		LinearLayout llgridcontainer = (LinearLayout) getView().findViewById(R.id.llgridcontainer);
		llgridcontainer.removeAllViews();
		llgridcontainer.addView(sv);
	}

	/**
	 * Builds mediaItems from local categories, PDFs and web links, then queries the video service
	 * once for each distinct Token. The search grid is drawn after that video task completes, or at
	 * once when there is no Token.
	 */
	private void search() {
		
		// The field itself is lowercased, so the video URLs built below also use the lowercase
		// text.
		searchText = searchText.toLowerCase();
		// quotes doubled so the search text stays a string literal in the queries
		String sqlSearchText = searchText.replace("'", "''");
		mediaItems = new ArrayList<HashMap<String, String>>();
		// Matches names that start with, end with or contain the text. SQLite's LIKE ignores ASCII
		// letter case by default.
		cursor = dataBase.select("SELECT _id,Name,CoverImage FROM t_BCData WHERE Level=1 and IsEnable=1 and Language = '" + languageCode + "' and (Name LIKE '" + sqlSearchText + "%' OR Name LIKE '%" + sqlSearchText + "' OR Name LIKE '%" + sqlSearchText + "%')");
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
			map.put("Name", cursor.getString(cursor.getColumnIndex("Name")));
			map.put("Image", cursor.getString(cursor.getColumnIndex("CoverImage")));
			// Unused keys are filled with empty strings so the entries share one key set. Category
			// entries have no Thumbnail or LargeImage key.
			map.put("Type", "category");
			map.put("ItemId", "");
			map.put("Url", "");
			map.put("IsSaved", "");
			map.put("Token", "");
			map.put("Tag", "");
			map.put("ParentId", "");
			map.put("Path", "");
			map.put("Description", "");
			map.put("PubDate", "");

			mediaItems.add(map);
		}
		cursor.close();
		
		// PDF items...
		cursor = dataBase.select("SELECT * FROM t_PDF WHERE  Language = '" + languageCode + "' and (Name LIKE '" + sqlSearchText + "%' OR "
				+ "Name LIKE '%" + sqlSearchText + "' OR Name LIKE '%" + sqlSearchText + "%') GROUP BY Name");
		
	   // GROUP BY Name above keeps one row per name. Image stays empty because the tile draws from
	   // the Thumbnail URL instead, and ItemId repeats _id.
	   if(cursor.getCount()>0){
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
				map.put("Name", cursor.getString(cursor.getColumnIndex("Name")));
				map.put("Image", "");
				map.put("Type", "pdf");
				map.put("ItemId", cursor.getString(cursor.getColumnIndex("_id")));
				map.put("Url", cursor.getString(cursor.getColumnIndex("Url")));
				map.put("IsSaved", cursor.getString(cursor.getColumnIndex("IsSaved")));
				map.put("Token", "");
				map.put("Tag", "");
				map.put("ParentId", cursor.getString(cursor.getColumnIndex("ParentId")));
				map.put("Path", cursor.getString(cursor.getColumnIndex("Path")));
				map.put("Description", "");
				map.put("PubDate", "");
				map.put("Thumbnail", cursor.getString(cursor.getColumnIndex("Thumbnail")));
				
				mediaItems.add(map);
			}
		}
		cursor.close();
	   
	   // WebLink items...
		cursor = dataBase.select("SELECT * FROM t_WebLink WHERE  Language = '" + languageCode + "' and (Name LIKE '" + sqlSearchText + "%' OR "
				+ "Name LIKE '%" + sqlSearchText + "' OR Name LIKE '%" + sqlSearchText + "%') GROUP BY Name");
		
	    // Web links take the same shape as PDFs and differ only in Type. Whether they show an
	    // image or react to taps is decided later by isWeblinkFunctionalityEnabled.
	    if(cursor != null && cursor.getCount()>0){
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
				map.put("Name", cursor.getString(cursor.getColumnIndex("Name")));
				map.put("Image", "");
				map.put("Type", "weblinks");
				map.put("ItemId", cursor.getString(cursor.getColumnIndex("_id")));
				map.put("Url", cursor.getString(cursor.getColumnIndex("Url")));
				map.put("IsSaved", cursor.getString(cursor.getColumnIndex("IsSaved")));
				map.put("Token", "");
				map.put("Tag", "");
				map.put("ParentId", cursor.getString(cursor.getColumnIndex("ParentId")));
				map.put("Path", cursor.getString(cursor.getColumnIndex("Path")));
				map.put("Description", "");
				map.put("PubDate", "");
				map.put("Thumbnail", cursor.getString(cursor.getColumnIndex("Thumbnail")));
				mediaItems.add(map);
			}
		}
		cursor.close();
		
		// Each distinct non-empty Token gives one search URL, and the two lists stay
		// index-aligned. Video results are added only when at least one token exists; without
		// one the search grid is drawn at once.
		cursor = dataBase.select("SELECT DISTINCT Token FROM t_BCData WHERE Token<>''");
		if(cursor.getCount()>0){
			List<String> Url = new ArrayList<String>();
			List<String> Token = new ArrayList<String>();
			cursor.moveToFirst();
			int i=0;
			do {
				Token.add(cursor.getString(cursor.getColumnIndex("Token")));
				try {
					// One search_videos request per token, asking for JSON output with an item
					// count. The search text is URL-encoded as UTF-8 after "search_text:".
					Url.add(getResources().getString(R.string.BrightcoveSearchURL)+"?command=search_videos&get_item_count=true&output=json&token=" + cursor.getString(cursor.getColumnIndex("Token")) + "&any=search_text:" + URLEncoder.encode(searchText, "utf-8"));
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				i=i+1;
			} while (cursor.moveToNext());
			cursor.close();
			// The grid is not drawn here; DownloadVideoDetails draws it in onPostExecute once
			// every token has been queried.
			DownloadVideoDetails mDownloadVideoDetails = new DownloadVideoDetails();
			mDownloadVideoDetails.execute(Url, Token);
		} else {
			cursor.close();
			fillGridSearch();
		}
	}

	/**
	 * Refreshes local category and contact data, then draws the category grid. The dialog cannot
	 * be cancelled, so the user waits for the whole refresh.
	 */
	class UpdateDatabaseTask extends AsyncTask<Object, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progress = new ProgressDialog(getActivity());
			progress.setMessage(getActivity().getResources().getString(R.string.progress_message_updating_data));
			progress.show();
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(Object... params) {
			
			boolean isConnected;
			// Connectivity is checked once, up front. A connection that drops later shows up as an
			// IOException below.
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
				isConnected = true;
			} else {
				isConnected = false;
			}

			String status = "";
			
			BCDataParser mBcDataParser = new BCDataParser(context);
			ContactUsParser mContactUsParser = new ContactUsParser(context);
			
			if(isConnected){
				try
				{
					// The two feeds are fetched one after the other. An IOException at either
					// point sends control to the offline fallback, even if the first feed was
					// already parsed.
					URL url = new URL(getString(R.string.BCDataURL));
					URLConnection connection = url.openConnection();
					connection.connect();
					
					InputStream is = new BufferedInputStream(url.openStream());
					
					mBcDataParser.parseBCData(is);
					
					URL contactUsUrl = new URL(getString(R.string.ContactUsURL));
					URLConnection contactUsConnection = contactUsUrl.openConnection();
					contactUsConnection.connect();
					
					InputStream contactUsStream = new BufferedInputStream(contactUsUrl.openStream());
					
					mContactUsParser.parseContactUs(contactUsStream);
					
				} catch (IOException e) {
					Log.e("Home", "" + e);
					updateDatabaseFromOfflineFiles(mBcDataParser, mContactUsParser);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
			else{
				updateDatabaseFromOfflineFiles(mBcDataParser, mContactUsParser);
			}

			// Always empty; onPostExecute ignores it.
			return status;
		}

		/**
		 * Falls back to the plist assets bundled with the app. Each asset is parsed only when its
		 * stored version is absent or "0", so data kept from an earlier refresh stays in place.
		 * This runs on the background thread and reads the activity, so the fragment must still be
		 * attached.
		 */
		private void updateDatabaseFromOfflineFiles(BCDataParser mBcDataParser,
				ContactUsParser mContactUsParser) {
			SharedPreferences sharedpreference = getActivity().getSharedPreferences(appName, Context.MODE_PRIVATE);
			
			String BCDataVersion = sharedpreference.getString("BCDataVersion", "0");
			String contactUsVersion = sharedpreference.getString("ContactUsVersion", "0");
			
			if(BCDataVersion.equals("0"))
			{
				try {
					mBcDataParser.parseBCData(getActivity().getAssets().open("BCData.plist"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(contactUsVersion.equals("0")){
				try {
					mContactUsParser.parseContactUs(getActivity().getAssets().open("ContactsData.plist"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so fillGrid can add views; the grid is drawn before the
			// dialog closes.
			fillGrid();
			progress.dismiss();
		}
	}

	class FetchLargeImage extends AsyncTask<Void, Void, Void> {

		private HashMap<String, String> searchItems=new HashMap<String, String>();
		private String largeImage;
		
		public FetchLargeImage(HashMap<String, String> hashmapsearch) {
			searchItems=hashmapsearch;
			// Only video entries built by DownloadVideoDetails carry a LargeImage key. For PDFs
			// and web links this is null and no download happens.
			largeImage = searchItems.get("LargeImage");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progress = new ProgressDialog(getActivity());
			progress.setMessage(getActivity().getResources().getString(R.string.progress_message_loading_media_items));
			progress.show();
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Void doInBackground(Void... v) {
			if (largeImage != null) {
				// Saved as <_id>_L.jpg in the temp folder. onPostExecute opens the viewer whatever
				// message comes back.
				downloadImageFile(largeImage, searchItems.get("_id") + "_L.jpg");
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.dismiss();

			// Uses homeContext, the activity saved in init(), and passes the search title as From.
			Intent intent = new Intent(homeContext, MediaViewActivity.class);
			intent.putExtra("Type", searchItems.get("Type"));
			intent.putExtra("Path", searchItems.get("Path"));
			intent.putExtra("Url", searchItems.get("Url"));
			intent.putExtra("From", getActivity().getResources().getString(R.string.action_bar_search_title));
			intent.putExtra("Token", searchItems.get("Token"));
			intent.putExtra("ItemId", searchItems.get("ItemId"));
			intent.putExtra("Name", searchItems.get("Name"));
			intent.putExtra("IsSaved", searchItems.get("IsSaved"));
			intent.putExtra("Description", searchItems.get("Description"));
			intent.putExtra("PubDate", searchItems.get("PubDate"));
			((BaseActivity)getActivity()).moveToMediaViewActivity(intent, Constants.REQ_CODE_SEARCH);
		}
	}
	
	
	/**
	 * Downloads strurl into external storage under appName and the tag_folder_temp folder, reading
	 * the whole body into memory before writing the file. Returns an empty string, or the
	 * exception message when the request itself fails.
	 */
	private String downloadImageFile(String strurl, String filename) {	
		InputStream instream = null;
		
		String Message = "";
		HttpClient client = NetworkUtils.getHttpsClient(new DefaultHttpClient());
		HttpParams params = new BasicHttpParams();
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		
		HttpGet request = new HttpGet(strurl);
		request.setParams(params);

		// The folder must already exist, because FileOutputStream does not create parent
		// directories.
		File direct = new File(Environment.getExternalStorageDirectory() + "/" + appName + "/" + getActivity().getResources().getString(R.string.tag_folder_temp));
		
		String path = direct.getPath() + "/" + filename;
		try
		{
			HttpEntity entity = client.execute(request).getEntity();
			// A response without a body writes no file and still returns an empty message.
			if(entity != null)
			{
				instream = entity.getContent();
				try{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len;
					while ((len = instream.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					byte[] data = out.toByteArray();
					out.close();
	
					FileOutputStream fos = new FileOutputStream(path);
					fos.write(data);
					fos.close();
				}
				catch (IOException e)
				{
				    // Read and write failures are only logged, so the caller still gets an empty
				    // message.
				    Log.e("download error",e.toString());
				}
				
				instream.close();
			}
		}
		catch (Exception e)
		{
		    Log.e("download error",e.toString());
		    Message = e.getMessage();
		}
		
		return Message;
	}
	
	private void fillGridSearch(){
		horizontalScrollGalleryLayoutSearch();
	}
	
	/**
	 * Draws mediaItems as rows of four tiles. With an empty list the container gets an empty
	 * scroll view.
	 */
	private void horizontalScrollGalleryLayoutSearch(){
		getActivity().setTitle(getActivity().getResources().getString(R.string.action_bar_search_title));

		ScrollView sv = new ScrollView(context);
		
		LinearLayout llh = new LinearLayout(context);
		llh.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutParamsTV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// As in the category grid, j also advances inside a line: after tiles 0 to 2 it grows in
		// the inner loop, and after tile 3 this loop's own j++ moves on. With 5 items, items 0 to
		// 3 fill the first line and item 4 starts the second. Item 4 is last, so i becomes 5, and
		// the following j++ ends this loop.
		for (int j = 0; j < mediaItems.size(); j++) {
			LinearLayout llv = new LinearLayout(context); 
			llv.setOrientation(LinearLayout.HORIZONTAL);
			
			for (int i = 0; i < 4; i++) {				
				// Read again on each pass because j changes within the line.
				final HashMap<String, String> hashmapsearch = mediaItems.get(j);

				//inflating the grid item layout
				LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				View griditem = inflater.inflate(R.layout.home_grid_item, null, true);

				final TextView tvvideogroupname = (TextView) griditem.findViewById(R.id.tvvideogroupname);
				final ImageView ivvideogroupimage = (ImageView) griditem.findViewById(R.id.ivvideogroupimage);
				
				tvvideogroupname.setText(hashmapsearch.get("Name"));
				
				// Categories use bundled drawables whose names are derived the same way as in the
				// category grid.
				if ( hashmapsearch.get("Type").equals("category") )
				{
					String imageName = hashmapsearch.get("Image").toLowerCase().replace(".png", "").replace("&", "and").replace(" ", "").replace("3m", "m");
					
					//here we make use of Drawable id, no use of file path or cached memory
					int ImageId = getActivity().getResources().getIdentifier(imageName,"drawable", context.getPackageName());
					ivvideogroupimage.setImageResource(ImageId);					
				}
				else if ( hashmapsearch.get("Type").equals("pdf") )
				{
					// With a Thumbnail URL, Picasso loads it square at home_grid_image_height and
					// shows pdf_icon while loading and on error. Without one, pdf_icon sits on the
					// rounded background.
					if(hashmapsearch.get("Thumbnail")!= null && !hashmapsearch.get("Thumbnail").equalsIgnoreCase("")){
						Picasso.with(context)
						.load(hashmapsearch.get("Thumbnail"))
				         .placeholder(R.drawable.pdf_icon)
				         .error(R.drawable.pdf_icon)
				         .resize((int)getActivity().getResources().getDimension(R.dimen.home_grid_image_height), (int)getActivity().getResources().getDimension(R.dimen.home_grid_image_height))
				         .centerCrop()
							 .transform(new ImageTransform(Color.GRAY, 5, 1, context, false))
				         .into(ivvideogroupimage);
				}else{
					ivvideogroupimage.setBackgroundResource(R.drawable.rounded_corner_bg);
					ivvideogroupimage.setImageResource(R.drawable.pdf_icon);
					ivvideogroupimage.setTag(R.drawable.pdf_icon);
				}
					
					// PDF tiles are square; video tiles below are home_grid_image_width by
					// home_grid_image_height.
					ivvideogroupimage.setLayoutParams(new FrameLayout.LayoutParams((int)getActivity().getResources().getDimension(R.dimen.home_grid_image_height),(int)getActivity().getResources().getDimension(R.dimen.home_grid_image_height)));
				}
				else if ( hashmapsearch.get("Type").equals("video") )
				{
					// Same as the PDF branch, but play_video is the placeholder and the last
					// ImageTransform argument is true.
					if(hashmapsearch.get("Thumbnail") != null && !hashmapsearch.get("Thumbnail").equalsIgnoreCase("")){
					Picasso.with(context)
					.load(hashmapsearch.get("Thumbnail"))
							 .placeholder(R.drawable.play_video)
							 .error(R.drawable.play_video)
							 .resize((int)getActivity().getResources().getDimension(R.dimen.home_grid_image_height), (int)getActivity().getResources().getDimension(R.dimen.home_grid_image_height))
							 .centerCrop()
				     .transform(new ImageTransform(Color.GRAY, 5, 1, context, true ))
						 .into(ivvideogroupimage);
				}else{
					ivvideogroupimage.setBackgroundResource(R.drawable.rounded_corner_bg);
					ivvideogroupimage.setImageResource(R.drawable.play_video);
					ivvideogroupimage.setTag(R.drawable.play_video);
				}
					
					ivvideogroupimage.setLayoutParams(new FrameLayout.LayoutParams((int)getActivity().getResources().getDimension(R.dimen.home_grid_image_width),(int)getActivity().getResources().getDimension(R.dimen.home_grid_image_height)));
				}
				else if (hashmapsearch.get("Type").equalsIgnoreCase(
										"weblinks")
								&& isWeblinkFunctionalityEnabled) {
							// Web links show pdf_icon while a thumbnail loads or fails, and
							// weblink_icon when there is no thumbnail. When the feature is off,
							// none of these branches run and the tile keeps the layout's default
							// image.
							if (hashmapsearch.get("Thumbnail") != null
									&& !hashmapsearch.get("Thumbnail")
											.equalsIgnoreCase("")) {
								Picasso.with(context)
										.load(hashmapsearch.get("Thumbnail"))
										.placeholder(R.drawable.pdf_icon)
										.error(R.drawable.pdf_icon)
										.resize((int) getActivity()
												.getResources().getDimension(
														R.dimen.home_grid_image_height),
												(int) getActivity()
														.getResources()
														.getDimension(
																R.dimen.home_grid_image_height))
										.centerCrop()
										.transform(
												new ImageTransform(Color.GRAY,
														5, 1, context, false))
										.into(ivvideogroupimage);
							} else {
								ivvideogroupimage.setImageResource(R.drawable.weblink_icon);
								ivvideogroupimage.setTag(R.drawable.weblink_icon);
							}
							ivvideogroupimage
									.setLayoutParams(new FrameLayout.LayoutParams(
											(int) getActivity()
													.getResources()
													.getDimension(
															R.dimen.home_grid_image_height),
											(int) getActivity()
													.getResources()
													.getDimension(
															R.dimen.home_grid_image_height)));
						}
				
				// The listener captures this tile's map, so it still opens the right item after j
				// moves on.
				setSearchItemClickEvent(hashmapsearch,ivvideogroupimage);
				llv.addView(griditem,layoutParamsTV);

				// The last item ends the line early; the outer j++ then reaches size and stops.
				if (j+1 == mediaItems.size()) { i = 5;
				} else {
					if (i != 3) { j++; }
				}
			}
			
			llh.addView(llv, layoutParamsTV);
		}
		
		sv.addView(llh, layoutParamsLL);
		
		final View fragmentview = getView();
		LinearLayout llgridcontainer = (LinearLayout) fragmentview.findViewById(R.id.llgridcontainer);
		llgridcontainer.removeAllViews();
		llgridcontainer.addView(sv);
	}

	/**
	 * Category taps open TreeListViewActivity directly, with the search title as From. PDF, video
	 * and enabled web link taps start FetchLargeImage; disabled web links and any other Type do
	 * nothing.
	 */
	private void setSearchItemClickEvent(final HashMap<String, String> hashmapsearch,ImageView ivvideogroupimage){
		ivvideogroupimage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(hashmapsearch.get("Type").equals("category"))
				{
					String id = hashmapsearch.get("_id");
					String Name = hashmapsearch.get("Name");

					Intent i = new Intent(context, TreeListViewActivity.class);
					i.putExtra("_id", id);
					i.putExtra("Name", Name);
					i.putExtra("From", getActivity().getResources().getString(R.string.action_bar_search_title));
					((BaseActivity)getActivity()).moveToTreeListActivity(i, Constants.REQ_CODE_HOME);
				}
				else if(hashmapsearch.get("Type").equals("pdf") || hashmapsearch.get("Type").equals("video") || 
						(hashmapsearch.get("Type").equals("weblinks") && isWeblinkFunctionalityEnabled))
				{	
					new FetchLargeImage(hashmapsearch).execute();
					
				}
			}
		});
	}
	
	/**
	 * Takes the URL and token lists built by search() and queries each URL. It merges the videos,
	 * appends them to mediaItems and then draws the search grid.
	 */
	class DownloadVideoDetails extends AsyncTask<Object, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progress = new ProgressDialog(getActivity());
			progress.setMessage(getActivity().getResources().getString(R.string.progress_message_searching_media_data));
			progress.show();
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(Object... params) {
			List<HashMap<String, String>> searchfillMapsVideo = new ArrayList<HashMap<String, String>>();
			
			String Message = "";
			// Unchecked casts: params[0] must be the URL list and params[1] the token list, in
			// that order.
			List<String> url = (List<String>) params[0];
			List<String> Token = (List<String>) params[1];
			
			// Used in each video's Image path, which names a <VideoId>_T.jpg file in the temp
			// folder.
			File direct = new File(Environment.getExternalStorageDirectory() + "/" + appName + "/" + getActivity().getResources().getString(R.string.tag_folder_temp));
			
			DataManager mDataManager = new DataManager();
			
			// Each URL is handled on its own. A failure is logged and kept in Message, and the
			// loop moves on to the next token, so the results may hold videos from only some
			// tokens.
			for (int k = 0; k < url.size(); k++) {
				try {
					HttpURLConnection urlConnection = (HttpURLConnection) new URL(url.get(k))
							.openConnection();
					urlConnection.connect();
		
					InputStream is = urlConnection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					String data = null;
					String result = "";
					// Joins the response lines with newlines into one string, which is then parsed
					// as JSON.
					while ((data = reader.readLine()) != null) {
						result += data + "\n";
					}
					reader.close();
					final JSONObject resultJSON = new JSONObject(result);
					JSONParser jsonParser = new JSONParser();
					final List<List<String>> ll = new ArrayList<List<String>>();
		
					ll.addAll(jsonParser.getVideoDetails(resultJSON));
					for (int i = 0; i < ll.size(); i++) {
						List<String> iChild = ll.get(i);

						// Each video record from JSONParser is read by position: name,
						// description, id, thumbnail URL, large image URL, publish date.
						String Name = iChild.get(0);
						String Description = iChild.get(1);
						String VideoId = iChild.get(2);
						String ThumbnailImage = iChild.get(3);
						String LargeImage = iChild.get(4);
						String PubDate = iChild.get(5);
						
						String IsSaved = "0";
						// The video counts as saved when t_Video already holds a row with this
						// VideoId. Quotes are doubled so the id stays a string literal.
						cursor = dataBase.select("SELECT * FROM t_Video WHERE VideoId='" + String.valueOf(VideoId).replace("'", "''") + "'");
						if(cursor.getCount()>0) IsSaved = "1";
						cursor.close();
						
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("_id", VideoId);
						map.put("Name", Name);
						map.put("Image",  direct.getPath() + "/" + VideoId + "_T.jpg");
						map.put("Type", "video");
						map.put("ItemId", VideoId);
						map.put("Url", "");
						map.put("IsSaved", IsSaved);
						map.put("Token", Token.get(k));
						map.put("Tag", "");
						map.put("ParentId", "");
						map.put("Description",  Description);
						map.put("PubDate",  PubDate);
						map.put("Thumbnail",  ThumbnailImage);
						map.put("LargeImage",  LargeImage);
						
						// Videos are de-duplicated by Name across all tokens, and the first one
						// found keeps its place.
						if(!isVideoExist(searchfillMapsVideo, Name)){
							searchfillMapsVideo.add(map);
						}
					}
				} catch (Exception e) {
					Log.e("Home Fragment", "" + e);
					Message = e.getMessage();
				}
			}
						
			// Sort video results by Name before appending them to the search items
			List<HashMap<String,String>> consolidatedSortedList=mDataManager.sortObjectHashmap(searchfillMapsVideo, "Name");
			
			// Videos go after all local items, so local matches stay at the top of the grid.
			for(HashMap<String,String> searchItem:consolidatedSortedList){
				mediaItems.add(searchItem);	
			}
			
			// Holds the last error message, or empty; onPostExecute ignores it.
			return Message;
		}

		/**
		 * Scans every video gathered so far and returns true if any has exactly this Name.
		 */
		public boolean isVideoExist(List<HashMap<String, String>> searchfillMapsVideo, String name) {
			boolean isExist = false;
					
			for (HashMap<String, String> map : searchfillMapsVideo) {
				if (map.get("Name").equals(name)) {
					isExist = true;
				}
			}
			
			return isExist;
		}

		@Override
		protected void onPostExecute(String result) {
			// The grid is drawn even when every request failed; in that case only the local items
			// appear.
			fillGridSearch();
			progress.dismiss();
		}
	}
}
