/*
 * Lists the saved videos and PDFs for the current language in a grid, lets the user open one, and
 * in edit mode lets the user mark items and then delete them. fillGrid reads both tables into maps
 * that GridBind renders. The edit, done and cancel buttons switch the editMode flag and rebuild
 * the grid. getView reads that flag to decide whether a cell opens the media viewer or records a
 * deletion. Done removes files and updates database rows for each recorded item, then reloads the
 * grid from the database.
 */
package com.quaranix.pma.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaranix.pma.ApplicationContextProvider;
import com.quaranix.pma.DataBaseManager;
import com.quaranix.pma.R;
import com.quaranix.pma.activity.BaseActivity;
import com.quaranix.pma.activity.MediaViewActivity;
import com.quaranix.pma.constants.Constants;
import com.quaranix.pma.utils.ImageHelper;
import com.quaranix.pma.utils.LanguageUtils;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds one map per grid cell, keyed by the column names selected in fillGrid, so every consumer
 * reads the same keys.
 */
public class SavedDeleteMediaFragment extends Fragment {
	/**
	 * Shared by fillGrid, doneClick and the item click handler; each opens a query here and closes
	 * it before returning.
	 */
	private Cursor cursor;
	private DataBaseManager dataBase;
	/**
	 * mediaItems is the list loaded from the database, mediaItemsEditMode is the list the edit
	 * grid shows and shrinks, and deleteItems collects the items to remove when Done is pressed.
	 */
	private List<HashMap<String, String>> mediaItems, mediaItemsEditMode, deleteItems;
	private String languageCode = "en";
	/**
	 * Read by GridBind.getView for every cell, so it must be set before the adapter is rebuilt.
	 */
	private boolean editMode;
	private Context savedDeleteMediaContext;
	private GridView savedMediaGridView;
	private ImageButton buttonEdit, buttonDone, buttonCancel;
	private String appName;
	private Context context;
	private String title;
	/**
	 * Urls already added during the current addToGridItems pass, used to skip duplicate rows.
	 */
	private ArrayList<String> pdfList = new ArrayList<String>();
	
	public SavedDeleteMediaFragment(){
	}
	

	public static SavedDeleteMediaFragment newInstance(Bundle bundle) {
		SavedDeleteMediaFragment fragment = new SavedDeleteMediaFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_saved_delete_media, container, false);
	
		// The code is concatenated into both SELECT statements in fillGrid, so it must be set
		// before fillGrid runs.
		languageCode = LanguageUtils.getCurrentLanguageCode(getActivity());
		title = getResources().getString(R.string.page4);
       	WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
       	// Reports the screen start under the page title; an invalid parameter only prints a stack
       	// trace and the view is still built.
       	try {
			wtEvent.onActivityStart(title, null);
		} catch (IllegalWebtrendsParameterValueException e) {
			e.printStackTrace();
		}
		
		appName = getString(R.string.app_name);
	
		dataBase = DataBaseManager.instance();
		context = ApplicationContextProvider.getContext();
		savedDeleteMediaContext = getActivity();
		
		savedMediaGridView = (GridView) rootView.findViewById(R.id.gvsavedmedia);
		buttonEdit = (ImageButton)rootView.findViewById(R.id.btedit);
		buttonDone = (ImageButton)rootView.findViewById(R.id.btdone);
		buttonCancel = (ImageButton)rootView.findViewById(R.id.btcancel);

		// All three buttons share one listener that dispatches on the view id.
		buttonEdit.setOnClickListener(onClick);
		buttonDone.setOnClickListener(onClick);
		buttonCancel.setOnClickListener(onClick);
		
		buttonDone.setVisibility(View.GONE);
		buttonEdit.setVisibility(View.VISIBLE);
		
		editMode = false;
		
		// Runs after the database, grid and buttons are assigned, because fillGrid uses all of
		// them.
		fillGrid();
		
		//actionbar code starts...
		getActivity().setTitle(title);
        setHasOptionsMenu(true);
		// Expects the activity's action bar to have a custom view containing actionbar_image.
		getActivity().getActionBar().getCustomView().findViewById(R.id.actionbar_image).setVisibility(View.INVISIBLE);

		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        
		// Remove mail icon from the ActionBar
		MenuItem mailMenuItem = menu.findItem(R.id.action_mail);
		// Both items are hidden while this page is shown, so the page offers neither mail nor
		// search.
		mailMenuItem.setVisible(false);
		
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		searchMenuItem.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }
	
	
	/**
	 * Rebuilds mediaItems from the database and binds a new adapter, so any in-memory removals are
	 * replaced by the stored state.
	 */
	private void fillGrid(){
		mediaItems = new ArrayList<HashMap<String,String>>();
		
		// Each query aliases its columns to one shared set, and the PDF query fills the missing
		// ones with empty strings, so addToGridItems reads both cursors with the same keys. Videos
		// come first, then saved PDFs, each sorted by Name.
		cursor = dataBase.select("SELECT _id,Name,'video' AS Type,ThumbnailImage,LargeImage,Path,Url,Description,PubDate,ParentId " +
				"FROM t_Video WHERE Language = '"+languageCode+"' ORDER BY Name");
		addToGridItems();
		cursor = dataBase.select("SELECT _id,Name,'pdf' AS Type,Thumbnail AS ThumbnailImage,'' AS LargeImage,Path,Url,'' AS Description,'' AS PubDate,ParentId " +
				"FROM t_PDF WHERE IsSaved=1 AND Language = '"+languageCode+"' ORDER BY Name");
		addToGridItems();
		
		// With nothing to show, all three buttons are hidden so edit mode cannot be entered on an
		// empty grid.
		if(mediaItems.size() == 0){
			buttonEdit.setVisibility(View.GONE);
			buttonCancel.setVisibility(View.GONE);
			buttonDone.setVisibility(View.GONE);
		}
		else{
			buttonDone.setVisibility(View.GONE);
			buttonCancel.setImageResource(R.drawable.cancel_fade_120x120);
			buttonEdit.setVisibility(View.VISIBLE);
		}
		
		GridBind adapter = new GridBind(context, R.layout.saved_delete_media_grid_item, mediaItems);
		savedMediaGridView.setAdapter(adapter);
	}
	
	/**
	 * Drains the cursor in the cursor field into mediaItems and closes it, so each call consumes
	 * one query result.
	 */
	private void addToGridItems() {
		// Cleared on each call, so duplicates are removed only within one query. A video and a PDF
		// with the same Url are both kept.
		pdfList.clear();
		while (cursor.moveToNext()){
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
			map.put("Name", cursor.getString(cursor.getColumnIndex("Name")));
			map.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
			map.put("ThumbnailImage", cursor.getString(cursor.getColumnIndex("ThumbnailImage")));
			map.put("LargeImage", cursor.getString(cursor.getColumnIndex("LargeImage")));
			map.put("Path", cursor.getString(cursor.getColumnIndex("Path")));
			map.put("Url", cursor.getString(cursor.getColumnIndex("Url")));
			map.put("Description", cursor.getString(cursor.getColumnIndex("Description")));
			map.put("PubDate", cursor.getString(cursor.getColumnIndex("PubDate")));
			map.put("ParentId", cursor.getString(cursor.getColumnIndex("ParentId")));

			// The dedup key is the Url column. A second row with the same Url is dropped, and the
			// first one read wins.
			String name = cursor.getString(cursor.getColumnIndex("Url"));
			
			if (!isAlreadyAdded(name)){
				mediaItems.add(map);
				pdfList.add(name);
			}
		}
		cursor.close();
	}
	
	/**
	 * Linear scan over pdfList, so the cost grows with the number of rows already read in this
	 * pass.
	 */
	private boolean isAlreadyAdded(String pdfName) {
		boolean isAdded = false;

		for (String name : pdfList) {
			if (name.equals(pdfName)) {
				isAdded = true;
			}
		}

		return isAdded;
	}
	
	/**
	 * Binds the grid to mediaItemsEditMode without querying, so cells removed in edit mode stay
	 * hidden until the grid is reloaded.
	 */
	private void fillGridEditMode(){
	 
		GridBind adapter = new GridBind(context, R.layout.saved_delete_media_grid_item, mediaItemsEditMode);
		savedMediaGridView.setAdapter(adapter);
	}
	
	private OnClickListener onClick = new OnClickListener() 
    {
        public void onClick(View view)                                                                                                                             
        {
        	int id = view.getId();
        	if (id == R.id.btedit) {
        		editClick();
			}
        	else if (id == R.id.btdone) {
        		doneClick();
			}
        	else if (id == R.id.btcancel) {
        		cancelClick();
			}
        }
    };
    
    /**
     * Sets editMode before fillGrid, so the rebuilt cells get delete listeners. It also creates
     * the deleteItems list those listeners append to, and doneClick needs that list.
     */
    private void editClick(){
    	
    	editMode = true;
    	mediaItemsEditMode = mediaItems;
    	deleteItems = new ArrayList<HashMap<String,String>> ();
    	
    	fillGrid();	
    	buttonDone.setVisibility(View.VISIBLE);
    	buttonCancel.setImageResource(R.drawable.cancel_120x120);
    	buttonEdit.setVisibility(View.GONE);
    	
    }
    
    /**
     * Applies every recorded deletion, then reloads from the database so the grid shows what
     * remains.
     */
    private void doneClick(){
    	editMode = false;
    	
    	for(int i=0; i < deleteItems.size(); i++){
    		HashMap<String, String> deleteItem = deleteItems.get(i);
    		File path = new File(deleteItem.get("Path"));
    		
    		if(deleteItem.get("Type").equals("pdf")){
					// Update IsSaved & Path to PDF table
					dataBase.sqlCommand("UPDATE t_PDF SET IsSaved=0,Path='' WHERE Name='"+String.valueOf(deleteItem.get("Name")).replace("'", "''")+"'");
					
					// Check if any other item shares the same path
					cursor = dataBase.select("SELECT _id FROM t_PDF WHERE Path='"+String.valueOf(deleteItem.get("Path")).replace("'", "''")+"'");
					if(cursor.getCount() == 0)
						path.delete();
					cursor.close();
						
			}else if(deleteItem.get("Type").equals("video")){
				// Delete video file
				path.delete();
				
				// Delete from database
				dataBase.sqlCommand("DELETE FROM t_Video WHERE _id="+deleteItem.get("_id"));
				
				File thumbnailFile = new File(deleteItem.get("ThumbnailImage"));
				thumbnailFile.delete();
				
				File largeImageFile = new File(deleteItem.get("LargeImage"));
				largeImageFile.delete();
			}
				
    	}
    	deleteItems = null;
    	fillGrid();
    }
    
    /**
     * Drops the pending deletions without touching files or rows, and reloads the grid in normal
     * mode.
     */
    private void cancelClick(){
    	editMode = false;
    	deleteItems = null;
    	fillGrid();	
    	buttonDone.setVisibility(View.GONE);
    	buttonCancel.setImageResource(R.drawable.cancel_fade_120x120);
    	buttonEdit.setVisibility(View.VISIBLE);
    }

    /**
     * Adapter that keeps its own reference to the list it was built with, so getView reads
     * positions from that list.
     */
    class GridBind extends ArrayAdapter<HashMap<String, String>> {
		List<HashMap<String, String>> fillMaps;
		
		public GridBind(Context context, int textViewResourceId,List<HashMap<String, String>> objects) {
			super(context, textViewResourceId, objects);
			fillMaps  = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View GridItemView = null;
			// Any failure while building a cell is logged and the method returns null for that
			// position.
			try {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new cell is inflated on every call and convertView is never reused.
				GridItemView = inflater.inflate(R.layout.saved_delete_media_grid_item, null, true);

				final HashMap<String, String> hashmap = fillMaps.get(position);

				ImageView ivitem = (ImageView)GridItemView.findViewById(R.id.ivitem);
				ImageView ivdelete = (ImageView)GridItemView.findViewById(R.id.ivdelete);
				TextView tvname = (TextView)GridItemView.findViewById(R.id.tvname);
				tvname.setText(hashmap.get("Name"));
				Bitmap bitmap;
				
				if(hashmap.get("Type").equals("pdf")){
					// PDF thumbnails are looked up by the hash of the name: a PDF named "a" has
					// hashCode 97, so the file is 97_P.jpg in the PDF folder under the app-name
					// directory.
					File path = new File(Environment.getExternalStorageDirectory() + "/" + appName + "/" + getResources().getString(R.string.tag_folder_pdf));
					String image = hashmap.get("Name").hashCode() + "_P.jpg";
					bitmap = BitmapFactory.decodeFile(path+"/"+ image);
					
					if(bitmap!=null){
						BitmapDrawable bd = new BitmapDrawable(getResources(),ImageHelper.getRoundedCornerBitmap(bitmap,Color.GRAY,5,1,context));

						ivitem.setBackground(bd);
						ivitem.setImageResource(android.R.color.transparent);
						ivitem.setTag(image);
						} 
					else{
						// When no thumbnail decodes, the cell falls back to a generic icon and
						// tags itself with that resource id instead of a file name.
						ivitem.setBackgroundResource(R.drawable.rounded_corner_bg);
						ivitem.setImageResource(R.drawable.pdf_icon);
						ivitem.setTag(R.drawable.pdf_icon);
						}
					}
				else if(hashmap.get("Type").equals("video")){
					// Video thumbnails come from the ThumbnailImage path stored in the row itself.
					File imageFile = new File(hashmap.get("ThumbnailImage"));
					bitmap = BitmapFactory.decodeFile(imageFile.getPath());
					if(bitmap!=null){
						BitmapDrawable bd = new BitmapDrawable(getResources(),ImageHelper.getRoundedCornerBitmap(bitmap,Color.GRAY,5,1,context));

						ivitem.setBackground(bd);
						}
					else{
						ivitem.setBackgroundResource(R.drawable.rounded_corner_bg);
						ivitem.setImageResource(R.drawable.play_video);
						ivitem.setTag(R.drawable.play_video);
						}
					}
				
				// In edit mode only the delete icon gets a listener. Otherwise the image and the
				// name both open the item.
				if(editMode){
					ivdelete.setVisibility(View.VISIBLE);
					editModeClick(hashmap, ivdelete);
				}else{
					ivdelete.setVisibility(View.GONE); 
					itemClick(hashmap, ivitem);
					itemClick(hashmap, tvname);
				}
				
			} catch (Exception e) {
				Log.e("SavedDeleteMedia", "" + e);
				GridItemView = null;
			}
			return GridItemView;
		}
		
		/**
		 * Builds the intent for MediaViewActivity from the row's fields and hands it to the
		 * activity with the saved-media request code.
		 */
		private void itemClick(final HashMap<String, String> hashmap, View ivItem) {
			ivItem.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(savedDeleteMediaContext, MediaViewActivity.class);
					i.putExtra("Type", hashmap.get("Type"));
					i.putExtra("Path", hashmap.get("Path"));
					i.putExtra("Url", hashmap.get("Url"));
					i.putExtra("From", title);
					
					i.putExtra("Token","");
					
					if(hashmap.get("Type").equals("pdf")){
						i.putExtra("ItemId", hashmap.get("_id"));
					}
					else if(hashmap.get("Type").equals("video")){
						// Videos pass their VideoId column as ItemId rather than the local _id, so
						// one extra query is needed. PDFs pass _id directly.
						cursor = dataBase.select("SELECT VideoId FROM t_Video WHERE _id="+hashmap.get("_id"));
						cursor.moveToFirst();
						i.putExtra("ItemId", cursor.getString(cursor.getColumnIndex("VideoId")));
						cursor.close();
					}
					i.putExtra("Name", hashmap.get("Name"));
					// Always "1", because every cell on this page comes from saved content.
					i.putExtra("IsSaved", "1");
					i.putExtra("Description", hashmap.get("Description"));
					i.putExtra("PubDate", hashmap.get("PubDate"));
					i.putExtra("ParentId", hashmap.get("ParentId"));
					((BaseActivity) getActivity()).moveToMediaViewActivity(i, Constants.REQ_CODE_SAVED_AND_DELETE_MEDIA);
					
					}
			
				});
			}
		
		/**
		 * Records the cell as pending deletion, removes it from the edit list and redraws. Nothing
		 * is deleted until doneClick runs.
		 */
		private void editModeClick(final HashMap<String, String> hashmap, ImageView ivDelete) {
			ivDelete.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View arg0) {
					
					// Only the six fields doneClick reads are copied into the pending item.
					HashMap<String, String> deleteItem = new HashMap<String, String>();
					deleteItem.put("_id", hashmap.get("_id"));
					deleteItem.put("Name", hashmap.get("Name"));
					deleteItem.put("Type", hashmap.get("Type"));
					deleteItem.put("ThumbnailImage", hashmap.get("ThumbnailImage"));
					deleteItem.put("LargeImage", hashmap.get("LargeImage"));
					deleteItem.put("Path", hashmap.get("Path"));
					deleteItems.add(deleteItem);
					
					// Map equality compares contents, so the cell is matched by its field values
					// rather than by identity.
					for (int i = 0; i < mediaItemsEditMode.size(); i++) {
						HashMap<String, String> hm = mediaItemsEditMode.get(i);
						
						if(hm.equals(hashmap)){
							mediaItemsEditMode.remove(i);
						}
					}
					
					fillGridEditMode();
					
					}
				});
		}
	}
}
