/*
 * Builds a settings screen that shows the app version and the stored BCData version, lists the
 * top-level video groups from t_BCData with an on/off switch for each, and shows a scrolling
 * notification text. onCreateView picks "es" or "en" from the device locale, then init binds the
 * views and calls setSettingsInfo and fillList. fillList binds the ListBind adapter and starts
 * UpdateNotoficationsTask, which loads notifications in the background and then calls
 * fillNotification to read t_Notification into the text view. languageCode is used by both
 * queries, so it must be set before init runs.
 */
package com.quaranix.pma.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.quaranix.pma.ApplicationContextProvider;
import com.quaranix.pma.DataBaseManager;
import com.quaranix.pma.R;
import com.quaranix.pma.parser.NotificationParser;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends Fragment {

	private ListView lvvideogroup;
	private TextView tvappversion;
	private TextView tvbcdataversion;
	private TextView tvnotifications;
	/**
	 * Reused by fillList and fillNotification, and each closes it after reading; the second query
	 * runs only from onPostExecute, after fillList has finished.
	 */
	private Cursor cursor;
	private DataBaseManager dataBase;
	private SharedPreferences sharedpreference;
	private ProgressDialog progress;
	private String appName;
	/**
	 * onCreateView overwrites this default before any query runs.
	 */
	private String languageCode = "en" ;
	private Context context;

	/**
	 * The bundle is not read; each call returns a new fragment with no arguments.
	 */
	public static SettingsFragment newInstance(Bundle b) {
        SettingsFragment f = new SettingsFragment();
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		Locale current = getResources().getConfiguration().locale;
		
		// Any language other than Spanish, for example "fr", maps to "en", so rows are only ever
		// queried in these two languages.
		if (current.getLanguage().equalsIgnoreCase("es"))
		{
			languageCode = "es";
		}
		else
		{
			languageCode = "en";
		}
		
		init(rootView);
		
		// Without this call onCreateOptionsMenu is never called, and the search item would stay
		// visible.
		setHasOptionsMenu(true);
		// The activity must have an action bar with a custom view that contains actionbar_image,
		// or this line throws.
		getActivity().getActionBar().getCustomView().findViewById(R.id.actionbar_image).setVisibility(View.INVISIBLE);
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu must already contain action_search, or findItem returns null and the next line
		// throws.
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		searchMenuItem.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	private void init(View rootView) {
		WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
		try {
			// Records this screen with the analytics collector; a rejected parameter only prints a
			// stack trace and setup continues.
			wtEvent.onActivityStart(getResources().getString(R.string.tag_fragment_settings), null);
		} catch (IllegalWebtrendsParameterValueException e) {
			e.printStackTrace();
		}
		
		
		appName = getString(R.string.app_name);
		// The application context is later used by the adapter and by the background task.
		context = ApplicationContextProvider.getContext();
		dataBase = DataBaseManager.instance();
		
		lvvideogroup = (ListView)rootView.findViewById(R.id.lvvideogroup);
		tvappversion = (TextView)rootView.findViewById(R.id.tvappversion);
		tvbcdataversion = (TextView)rootView.findViewById(R.id.tvbcdataversion);
		tvnotifications = (TextView)rootView.findViewById(R.id.tvnotifications);
		tvnotifications.setMovementMethod(new ScrollingMovementMethod());
		// Built on the activity because a dialog needs a window; UpdateNotoficationsTask shows it
		// and dismisses it.
		progress = new ProgressDialog(getActivity());
		
		setSettingsInfo();
		fillList();
	}

	public void setSettingsInfo() {
		
		
		try {
			PackageInfo pInfo =context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			tvappversion.setText(" "+pInfo.versionName);
			// The preferences file is named after app_name, and the task reads NotificationVersion
			// from the same file.
			sharedpreference = context.getSharedPreferences(appName, Context.MODE_PRIVATE);
			// When no data version has been stored yet, the label shows "0".
			String BCDataVersion = sharedpreference.getString("BCDataVersion", "0");
			tvbcdataversion.setText(" "+BCDataVersion);
		} catch (Exception e) {
			// Any failure is only logged, leaving the version labels as laid out.
			Log.d("Settings", "" + e);
						
		}
	}
	
	
	/**
	 * Rounds to two decimals by scaling by 100 and rounding to a long, so 3.14159 becomes 314.159,
	 * then 314, then 3.14.
	 */
	public static double rounddouble(double value) {
		 long factor = (long) Math.pow(10, 2);
		 value = value * factor;
		 long tmp = Math.round(value);
		 return (double) tmp / factor;
		}
	  
	
	private void fillList() {
		
		List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
		// Only Level=1 groups are listed, ordered by Division.
		cursor=dataBase.select("SELECT _id,Name,IsEnable FROM t_BCData WHERE Level=1 and Language = '"+languageCode+"' ORDER BY Division");
		while(cursor.moveToNext()){
			HashMap<String,String> map = new HashMap<String,String>();
			// Values are kept as strings, so getView compares IsEnable with "1" rather than with a
			// number.
			map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
			map.put("Name", cursor.getString(cursor.getColumnIndex("Name"))); 
			map.put("IsEnable",cursor.getString(cursor.getColumnIndex("IsEnable")));
			fillMaps.add(map);
		 }
		cursor.close();
		ListBind adapter = new ListBind(context, R.layout.settings_list_item, fillMaps);
		lvvideogroup.setAdapter(adapter);
		// Runs once for each fillList call, after the list is bound.
		UpdateNotoficationsTask mUpdateNotoficationsTask = new UpdateNotoficationsTask();
		mUpdateNotoficationsTask.execute();
	}

	/**
	 * Keeps the same list that it passes to super, so a toggle changes the map that the adapter
	 * shows.
	 */
	class ListBind extends ArrayAdapter<HashMap<String, String>>{
		List<HashMap<String, String>> fillMaps;
		
		public ListBind(Context context, int resource,
		        List<HashMap<String, String>> objects) {
		        super(context, resource, objects);
		        fillMaps = objects;
		    }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // convertView is not reused, so each call inflates a new row and attaches a new
	        // listener.
	        View rowView = inflater.inflate(R.layout.settings_list_item, null, true);
	        final HashMap<String,String> hashmap=fillMaps.get(position);
	        
	        TextView tvvideogroup = (TextView) rowView.findViewById(R.id.tvvideogroup);
	        Switch switchvideogroup = (Switch) rowView.findViewById(R.id.switchvideogroup);
	        
	        tvvideogroup.setText(hashmap.get("Name"));
	        
	        // Any value other than "1" shows the switch as off.
	        if (hashmap.get("IsEnable").equals("1")){
	        	switchvideogroup.setChecked(true);
	        } else {
	        	switchvideogroup.setChecked(false);
	        }
	        
	        
	        	
	        	// The listener is attached after setChecked, so setting the initial state does not
	        	// write to the database.
	        	switchvideogroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				    @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				    	
						   String _id =hashmap.get("_id");
						   String IsEnable = hashmap.get("IsEnable");
						   
						   // Flips the value stored in the map instead of reading isChecked, so a
						   // row stored as "1" becomes "0", and the UPDATE sets IsEnable='0' for
						   // that _id.
						   if (IsEnable.equals("1")) {
							IsEnable = "0";
							hashmap.put("IsEnable", "0");
						   } else {
							IsEnable = "1";
							hashmap.put("IsEnable", "1");
						   }
						   
						   dataBase.sqlCommand("UPDATE t_BCData SET IsEnable='"+IsEnable+"' where _id='"+_id+"'");
					
				    }
				});
	       
	      
	        return rowView;
	    }
	}
	
	private void fillNotification() {
			// Selects every row for the current language, in the order the table returns them.
			cursor=dataBase.select("SELECT * FROM t_Notification WHERE Language = '"+languageCode+"'");
			if (cursor.getCount() > 0)
			{
				String notification = "";
				cursor.moveToFirst();
				// Each row becomes its Title, a blank line, its Description, a blank line and a
				// dashed separator, so two rows give two such blocks.
				for(int i=0;i<cursor.getCount();i++){
					notification+=cursor.getString(cursor.getColumnIndex("Title"))+"\n\n";
					notification+=cursor.getString(cursor.getColumnIndex("Description"))+"\n\n";
					notification+="----------------------------------------"+"\n\n";	
					cursor.moveToNext();
				}
				tvnotifications.setText(notification);
			}
			else
				tvnotifications.setText("");
			cursor.close();
	}

	class UpdateNotoficationsTask extends AsyncTask<Object, String, String>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before the background work starts; touching outside the
			// dialog does not dismiss it.
			progress.setMessage(getResources().getString(R.string.progress_message_downloading_notification_data));
			progress.show();
			progress.setCanceledOnTouchOutside(false);
			
		}
		@Override
		protected String doInBackground(Object... params) {
			// Stays empty; onPostExecute does not use the result.
			String status = "";
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// A network that is still connecting also counts as available.
			boolean isNetworkAvailable = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			NotificationParser objNotificationParser = new NotificationParser(context);
			if(isNetworkAvailable){
				try{
				// The notification address comes from a string resource, and the parser reads the
				// response stream.
				URL url = new URL(context.getString(R.string.NotificationURL));
				URLConnection connection =  url.openConnection();
				connection.connect();
				InputStream is = new BufferedInputStream(connection.getInputStream());
				objNotificationParser.parseNotification(is);
				} catch (IOException e) {
					Log.e("Settings", "" + e);
					// A network error falls back to the bundled file, and so does any other error.
					updateDatabaseFromOfflineNotificationFile(objNotificationParser);
				} catch (Exception e) {
					Log.e("Settings", "" + e);
					updateDatabaseFromOfflineNotificationFile(objNotificationParser);
				}
			} else {
				updateDatabaseFromOfflineNotificationFile(objNotificationParser);
			}
			return status;
		}
		// Loads the bundled notification file only if no notification version has been stored yet
		private void updateDatabaseFromOfflineNotificationFile(NotificationParser objNotificationParser) {
			// Runs on the background thread, so it takes the application context, not getActivity().
			SharedPreferences sharedPreference = context.getSharedPreferences(appName, Context.MODE_PRIVATE);
			String savedNotificationVersion = sharedPreference.getString("NotificationVersion", "0");
			if (savedNotificationVersion.equals("0")) {
				try {
					// Reads the bundled asset; an IOException is only printed, and the table is
					// left as it was.
					objNotificationParser.parseNotification(context.getAssets().open("Notification.plist"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so fillNotification can set tvnotifications; the dialog is
			// dismissed after the text is set.
			fillNotification ();
			progress.dismiss();
		}
	}
}
