/*
 * Shows the saved folder items for the current language in a grid, with an edit mode for removing
 * them and a button that mails their links. fillGrid reads t_Folder rows into mediaItems and binds
 * them through GridBind. editClick turns on editMode and keeps the loaded list in fillMapsTemp,
 * which delete taps shrink and rebind without touching the database. doneClick then deletes each
 * row queued in deleteItems and lowers the stored item count, while cancelClick drops the queue
 * and reloads. All buttons go through one onClick listener, and getView reads editMode as each
 * cell is built.
 */
package com.quaranix.pma.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaranix.pma.ApplicationContextProvider;
import com.quaranix.pma.DataBaseManager;
import com.quaranix.pma.R;
import com.quaranix.pma.constants.Constants;
import com.quaranix.pma.utils.EmailUtils;
import com.quaranix.pma.utils.ImageHelper;
import com.quaranix.pma.utils.LanguageUtils;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FolderFragment extends Fragment {

	private GridView folderGridView;

	private Context context;

	private Cursor cursor;

	private DataBaseManager dataBase;

	private String appName;

	private SharedPreferences sharedpreferences;

	private ImageButton buttonEdit;

	private ImageButton buttonDone;

	private ImageButton buttonCancel;

	// Variables for Edit Mode
	private List<HashMap<String, String>> mediaItems;

	private List<HashMap<String, String>> deleteItems;

	private List<HashMap<String, String>> fillMapsTemp;

	/**
	 * GridBind.getView reads this flag, so it must be set before the adapter is rebound for delete
	 * icons to appear or vanish.
	 */
	private boolean editMode;

	/**
	 * Read from the EnableWebLinkFunctionality boolean resource in onCreateView. When false,
	 * weblink rows get no icon and are left out of the mail body.
	 */
	private boolean isWeblinkFunctionalityEnabled = false;

	/**
	 * Default until onCreateView replaces it with LanguageUtils' current code. fillGrid uses it as
	 * the Language filter, so it must be set before the first fillGrid.
	 */
	private String languageCode = Constants.Language_Code_English;

	/**
	 * The bundle is not used; the fragment is returned with no arguments.
	 */
	public static FolderFragment newInstance(final Bundle savedInstanceState) {
		final FolderFragment fragment = new FolderFragment();

		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final String title = getResources().getString(R.string.page3);
		final View rootView = inflater.inflate(R.layout.fragment_folder,
				container, false);

		languageCode = LanguageUtils.getCurrentLanguageCode(getActivity());

		final WebtrendsDataCollector instance = WebtrendsDataCollector
				.getInstance();
		try {
			instance.onActivityStart(title, null);
		} catch (IllegalWebtrendsParameterValueException e1) {
			e1.printStackTrace();
		}

		dataBase = DataBaseManager.instance();
		context = ApplicationContextProvider.getContext();
		appName = getString(R.string.app_name);

		// Initialize variables used for Edit mode
		folderGridView = (GridView) rootView.findViewById(R.id.gvfolder);
		buttonEdit = (ImageButton) rootView.findViewById(R.id.btedit);
		buttonDone = (ImageButton) rootView.findViewById(R.id.btdone);
		buttonCancel = (ImageButton) rootView.findViewById(R.id.btcancel);
		final Button btemail = (Button) rootView.findViewById(R.id.btemail);
		buttonEdit.setOnClickListener(onClick);
		buttonDone.setOnClickListener(onClick);
		buttonCancel.setOnClickListener(onClick);
		btemail.setOnClickListener(onClick);
		buttonDone.setVisibility(View.GONE);
		// Edit starts hidden, and only fillGrid shows it, once at least one row has loaded.
		buttonEdit.setVisibility(View.GONE);

		editMode = false;

		sharedpreferences = getActivity().getSharedPreferences(appName,
				Context.MODE_PRIVATE);

		isWeblinkFunctionalityEnabled = getActivity().getResources().getBoolean(
				R.bool.EnableWebLinkFunctionality);

		// fillGrid needs dataBase, context, languageCode and the buttons set above, so it has to
		// run after them.
		fillGrid();
		getActivity().setTitle(title);
		setHasOptionsMenu(true);
		// Needs an action bar with a custom view holding actionbar_image; that image is made
		// invisible while this page shows.
		getActivity().getActionBar().getCustomView()
				.findViewById(R.id.actionbar_image)
				.setVisibility(ImageView.INVISIBLE);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Mail and search actions are hidden here; the page mails through its own btemail button
		// instead.
		menu.findItem(R.id.action_mail).setVisible(false);

		menu.findItem(R.id.action_search).setVisible(false);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Builds a new mediaItems list on each call, so it also serves as the reload after done and
	 * cancel. Rows come back ordered by _id and only for the current languageCode. With no rows,
	 * Edit keeps its current visibility and Cancel is hidden.
	 */
	private void fillGrid() {
		mediaItems = new ArrayList<HashMap<String, String>>();
		cursor = dataBase
				.select("SELECT * FROM t_Folder WHERE Language = '"
						+ languageCode + "' ORDER BY " + Constants.TAG__ID);
		addToGridItems();
		// Closed once addToGridItems has copied every row into maps, so nothing later reads it.
		cursor.close();

		if (mediaItems.size() > 0) {
			buttonEdit.setVisibility(View.VISIBLE);
		} else {
			buttonCancel.setVisibility(View.GONE);
		}

		// Bind Grid
		final GridBind adapter = new GridBind(context,
				R.layout.folder_grid_item, mediaItems);
		folderGridView.setAdapter(adapter);
	}

	/**
	 * Reads the shared cursor field, so fillGrid must assign it first; each row becomes a map of
	 * seven columns keyed by their column names.
	 */
	private void addToGridItems() {
		while (cursor.moveToNext()) {
			final HashMap<String, String> map = new HashMap<String, String>();
			map.put(Constants.TAG__ID,
					cursor.getString(cursor.getColumnIndex(Constants.TAG__ID)));
			map.put(Constants.TAG_ITEM_ID, cursor.getString(cursor
					.getColumnIndex(Constants.TAG_ITEM_ID)));
			map.put(Constants.TAG_NAME, cursor.getString(cursor
					.getColumnIndex(Constants.TAG_NAME)));
			map.put(Constants.TAG_IMAGE, cursor.getString(cursor
					.getColumnIndex(Constants.TAG_IMAGE)));
			map.put(Constants.TAG_TYPE, cursor.getString(cursor
					.getColumnIndex(Constants.TAG_TYPE)));
			map.put(Constants.TAG_URL, cursor.getString(cursor
					.getColumnIndex(Constants.TAG_URL)));
			map.put(Constants.TAG_NAVIGATION, cursor.getString(cursor
					.getColumnIndex(Constants.TAG_NAVIGATION)));
			mediaItems.add(map);
		}
	}

	/**
	 * Rebinds the grid to fillMapsTemp, the working list in edit mode, without querying the
	 * database, so removed cells vanish before anything is deleted.
	 */
	private void fillGridTemp() {
		final GridBind adapter = new GridBind(context,
				R.layout.folder_grid_item, fillMapsTemp);
		folderGridView.setAdapter(adapter);
	}

	/**
	 * Builds each grid cell from one row map; where the thumbnail comes from depends on the row's
	 * Type value.
	 */
	class GridBind extends ArrayAdapter<HashMap<String, String>> {

		List<HashMap<String, String>> fillMaps;

		public GridBind(final Context context, final int textViewResourceId,
				final List<HashMap<String, String>> filledMaps) {
			super(context, textViewResourceId, filledMaps);
			fillMaps = filledMaps;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			// A fresh cell is inflated for every position; convertView is not reused.
			View GridItemView = null;

			try {

				final LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				GridItemView = inflater.inflate(R.layout.folder_grid_item, null,
						true);

				final HashMap<String, String> hashmap = fillMaps.get(position);

				final ImageView ivitem = (ImageView) GridItemView
						.findViewById(R.id.ivitem);
				final ImageView ivdelete = (ImageView) GridItemView
						.findViewById(R.id.ivdelete);

				final TextView tvname = (TextView) GridItemView
						.findViewById(R.id.tvname);
				tvname.setText(hashmap.get(Constants.TAG_NAME));
				final TextView tvcategory = (TextView) GridItemView
						.findViewById(R.id.tvcategory);
				tvcategory.setText(hashmap.get(Constants.TAG_NAVIGATION));

				if (Constants.TAG_PDF.equals(hashmap.get(Constants.TAG_TYPE))) {
					// PDF thumbnails are looked up in a folder named by the tag_folder_temp
					// string, under appName on external storage.
					final File path = new File(Environment
							.getExternalStorageDirectory()
							+ "/"
							+ appName
							+ "/"
							+ getResources().getString(
									R.string.tag_folder_temp));

					// The file name is the decimal hashCode of the item name plus "_P.jpg". A name
					// that hashes to 12345 maps to 12345_P.jpg, and a negative hash keeps its
					// minus sign.
					final String image = hashmap.get(Constants.TAG_NAME)
							.hashCode()
							+ "_P.jpg";
					final Bitmap bitmap = BitmapFactory.decodeFile(path + "/"
							+ image);

					// decodeFile gives null when the file is missing or can't be decoded, and that
					// case falls back to the generic pdf icon.
					if (bitmap != null) {

						final Bitmap round = ImageHelper
								.getRoundedCornerBitmap(bitmap, Color.GRAY, 5,
										1, context);

						final BitmapDrawable bd = new BitmapDrawable(
								getResources(), round);
						// The rounded thumbnail is set as the background and the foreground made
						// transparent, so only the thumbnail shows.
						ivitem.setBackground(bd);
						ivitem.setImageResource(android.R.color.transparent);

						// The tag records what the cell shows: the file name here, a drawable id
						// in the fallback branches.
						ivitem.setTag(image);
					} else {
						ivitem.setBackgroundResource(R.drawable.rounded_corner_bg);
						ivitem.setImageResource(R.drawable.pdf_icon);
						ivitem.setTag(R.drawable.pdf_icon);
					}

				} else if (Constants.TAG_VIDEO.equals(
						hashmap.get(Constants.TAG_TYPE))) {
					// For videos, the Image column holds the full path of a local thumbnail file.
					final File imagefile = new File(hashmap
							.get(Constants.TAG_IMAGE));
					final Bitmap bitmap = BitmapFactory.decodeFile(imagefile
							.getPath());
					if (bitmap != null) {

						final Bitmap round = ImageHelper
								.getRoundedCornerBitmap(bitmap, Color.GRAY, 5,
										1, context);

						final BitmapDrawable bd = new BitmapDrawable(
								getResources(), round);
						ivitem.setBackground(bd);
					} else {
						ivitem.setBackgroundResource(R.drawable.rounded_corner_bg);
						ivitem.setImageResource(R.drawable.play_video);
						ivitem.setTag(R.drawable.play_video);
					}

				} else if (Constants.TAG_WEB_LINK.equalsIgnoreCase(
						hashmap.get(Constants.TAG_TYPE))
						&& isWeblinkFunctionalityEnabled) {
					// Reached only for a weblinks type, matched ignoring case, while the feature
					// flag is on; other types keep the layout's default image.
					ivitem.setImageResource(R.drawable.weblink_icon);
					ivitem.setTag(R.drawable.weblink_icon);
				}

				// In edit mode, each cell gets a visible delete icon wired to its own row map.
				if (editMode == true) {
					ivdelete.setVisibility(View.VISIBLE);
					editModeClick(hashmap, ivdelete);
				} else {
					ivdelete.setVisibility(View.GONE);
				}
			} catch (final Exception e) {
				// Returning null from getView on any failure.
				Log.e("Email Folder", "" + e);
				GridItemView = null;
			}
			return GridItemView;
		}

		/**
		 * A tap queues a copy of the row's fields in deleteItems, removes the matching map from
		 * fillMapsTemp and rebinds. The database row stays until doneClick.
		 */
		private void editModeClick(final HashMap<String, String> hashmap,
				final ImageView ivdelete) {
			ivdelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View arg0) {
					// The copy leaves out Navigation; doneClick reads only _id, Type and Image
					// from it.
					final HashMap<String, String> hmdeleteitem = new HashMap<String, String>();
					hmdeleteitem.put(Constants.TAG__ID,
							hashmap.get(Constants.TAG__ID));
					hmdeleteitem.put(Constants.TAG_ITEM_ID,
							hashmap.get(Constants.TAG_ITEM_ID));
					hmdeleteitem
							.put(Constants.TAG_NAME,
									hashmap.get(Constants.TAG_NAME));
					hmdeleteitem.put(Constants.TAG_IMAGE,
							hashmap.get(Constants.TAG_IMAGE));
					hmdeleteitem
							.put(Constants.TAG_TYPE,
									hashmap.get(Constants.TAG_TYPE));
					hmdeleteitem.put(Constants.TAG_URL,
							hashmap.get(Constants.TAG_URL));

					deleteItems.add(hmdeleteitem);

					// HashMap.equals compares all keys and values, so the map from the current
					// adapter matches its counterpart in fillMapsTemp even when they are different
					// objects.
					for (int i = 0; i < fillMapsTemp.size(); i++) {
						final HashMap<String, String> hm = fillMapsTemp.get(i);
						if (hm.equals(hashmap)) {
							fillMapsTemp.remove(i);
						}
					}
					fillGridTemp();
				}
			});
		}
	};

	/**
	 * fillMapsTemp takes the list loaded so far, then fillGrid builds a new mediaItems list for
	 * the edit-mode grid. Removals from fillMapsTemp therefore leave mediaItems alone.
	 */
	private void editClick() {
		editMode = true;
		fillMapsTemp = mediaItems;
		// Must exist before any delete icon is tapped, since the listener adds to it.
		deleteItems = new ArrayList<HashMap<String, String>>();
		fillGrid();
		buttonDone.setVisibility(View.VISIBLE);
		buttonCancel.setImageResource(R.drawable.cancel_120x120);
		buttonEdit.setVisibility(View.GONE);

	}

	/**
	 * For each queued item, it deletes the row by _id, removes a video's thumbnail file and lowers
	 * FolderItemCount by one. Three queued deletes on a stored count of 5 leave 2. With an empty
	 * queue, only the reload happens.
	 */
	private void doneClick() {
		editMode = false;
		for (int i = 0; i < deleteItems.size(); i++) {
			final HashMap<String, String> hmdeleteitem = deleteItems.get(i);

			dataBase.sqlCommand("DELETE FROM t_Folder WHERE "
					+ Constants.TAG__ID + "=" + hmdeleteitem
							.get(Constants.TAG__ID));

			if (Constants.TAG_VIDEO.equals(hmdeleteitem.get(Constants.TAG_TYPE))) {
				final File path = new File(hmdeleteitem
						.get(Constants.TAG_IMAGE));
				// Only video thumbnail files are deleted here; PDF thumbnails in the temp folder
				// are left as they are.
				path.delete();
			}

			// This will update the count of folder items in the shared
			// preferences
			int count = sharedpreferences.getInt(Constants.TAG_FOLDER_ITEM_COUNT,
					0);
			count = count - 1;
			final SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putInt(Constants.TAG_FOLDER_ITEM_COUNT, count);
			editor.commit();
		}

		// Makes the activity rebuild its options menu once the deletes are done.
		getActivity().invalidateOptionsMenu();

		// The queue is cleared and fillGrid reloads, so the grid shows the database after the
		// deletes.
		deleteItems = null;
		fillGrid();
		buttonDone.setVisibility(View.GONE);
		buttonCancel.setImageResource(R.drawable.cancel_fade_120x120);
	}

	/**
	 * Drops the queued deletes and reloads from the database, so cells removed from fillMapsTemp
	 * come back.
	 */
	private void cancelClick() {
		editMode = false;
		deleteItems = null;
		fillGrid();
		buttonDone.setVisibility(View.GONE);
		buttonCancel.setImageResource(R.drawable.cancel_fade_120x120);
	}

	/**
	 * Builds an HTML body with sections for videos, PDFs and, if enabled, weblinks. Each heading
	 * is added only when its query returns rows, and each row adds its bold name and its Url.
	 * These queries have no Language filter, so rows of every language are included.
	 */
	private void sendEmail() {
		final String messageSubject = getString(R.string.mail_subject);
		String messageBody = "<br/><br/>"
				+ getString(R.string.mail_body);
		messageBody = messageBody
				+ "<br/><br/>--------------------------------------------------<br/><br/>";

		// Reuses the cursor field, and each cursor is closed before the next query replaces it.
		cursor = dataBase.select("SELECT * FROM t_Folder WHERE "
				+ Constants.TAG_TYPE + "='" + Constants.TAG_VIDEO + "'");

		if (cursor.getCount() > 0) {
			messageBody = messageBody + "<br/>" + "<b>"
					+ "Videos:</b><br/><br/>";

			while (cursor.moveToNext()) {
				messageBody = messageBody
						+ "<b>"
						+ cursor.getString(cursor
								.getColumnIndex(Constants.TAG_NAME)) + " :</b><br/>";

				messageBody = messageBody
						+ cursor.getString(cursor.getColumnIndex(Constants.TAG_URL))
						+ "<br/><br/>";
			}
		}
		cursor.close();
		cursor = dataBase.select("SELECT * FROM t_Folder WHERE "
				+ Constants.TAG_TYPE + "='" + Constants.TAG_PDF + "'");

		if (cursor.getCount() > 0) {
			messageBody = messageBody + "<br/>" + "<b>"
					+ "PDFs:</b><br/><br/>";

			while (cursor.moveToNext()) {
				messageBody = messageBody
						+ "<b>"
						+ cursor.getString(cursor
								.getColumnIndex(Constants.TAG_NAME)) + " :</b><br/>";

				messageBody = messageBody
						+ cursor.getString(cursor.getColumnIndex(Constants.TAG_URL))
						+ "<br/><br/>";
			}
		}
		cursor.close();
		cursor = dataBase.select("SELECT * FROM t_Folder WHERE "
				+ Constants.TAG_TYPE + "='" + Constants.TAG_WEB_LINK + "'");
		// Unlike the other two sections, this one also needs the weblink flag, so weblink rows are
		// skipped when it is off.
		if (cursor != null && cursor.getCount() > 0 && isWeblinkFunctionalityEnabled) {
			messageBody = messageBody + "<br/>" + "<b>"
					+ "WebLinks:</b><br/><br/>";
			while (cursor.moveToNext()) {

				messageBody = messageBody
						+ "<b>"
						+ cursor.getString(cursor
								.getColumnIndex(Constants.TAG_NAME)) + " :</b><br/>";

				messageBody = messageBody
						+ cursor.getString(cursor.getColumnIndex(Constants.TAG_URL))
						+ "<br/><br/>";
			}

		}
		cursor.close();
		final EmailUtils mEmailUtils = new EmailUtils();
		// Passes the subject, the HTML body, three empty strings and the activity to
		// sendFolderMail.
		mEmailUtils.sendFolderMail(messageSubject, messageBody, "", "", "",
				getActivity());
	}

	/**
	 * One listener serves all four buttons and dispatches by view id; any other id is ignored.
	 */
	private OnClickListener onClick = new OnClickListener() {
		@Override
		public void onClick(final View v) {

			final int id = v.getId();

			if (id == R.id.btedit) {
				editClick();
			} else if (id == R.id.btdone) {
				doneClick();
			} else if (id == R.id.btcancel) {
				cancelClick();
			} else if (id == R.id.btemail) {
				sendEmail();
			}
		}
	};

}
