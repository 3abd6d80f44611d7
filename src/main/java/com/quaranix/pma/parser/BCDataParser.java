/*
 * Loads a property-list XML catalog into SQLite tables, but only when its "BCDataVersion" differs
 * from the one stored in the app's shared preferences. parseBCData empties the tree and staging
 * tables, writes each top-level group as a level-1 row of t_BCData and passes nested entries to
 * saveNavigation, which recurses one level deeper for each "Children" list. Leaf entries send
 * their PDF or weblink lists to savePDF or saveWebLink, which fill the _Temp staging tables. The
 * staged rows are then copied into t_PDF and t_WebLink, and saveBCDataInfo records the new version
 * so the same input is skipped next time. sharedpreference is only assigned inside parseBCData, so
 * saveBCDataInfo depends on that call having run first.
 */
package com.quaranix.pma.parser;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.quaranix.pma.ApplicationContextProvider;
import com.quaranix.pma.DataBaseManager;
import com.quaranix.pma.R;
import com.quaranix.pma.utils.DataManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xmlwise.Plist;

public class BCDataParser {

	private DataBaseManager dataBase;
	private SharedPreferences sharedpreference;
	/**
	 * Stays false until parseBCData reads the resource flag, so clearTables, saveNavigation and
	 * the save helpers see the value from the most recent parse.
	 */
	private boolean isWeblinkFunctionalityEnabled = false;
	private Context context;
	private String appName;

	/**
	 * Reads the app name, which names the shared-preferences file, and takes the shared
	 * DataBaseManager instance.
	 */
	public BCDataParser(Context ct) {
		context = ApplicationContextProvider.getContext();
		appName = context.getString(R.string.app_name);
		dataBase = DataBaseManager.instance();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void parseBCData(InputStream is) {
		try {
			DataManager mDataManager = new DataManager();
			String xmlStr = mDataManager.getStringFromInputStream(is);

			HashMap<?, ?> hashMap = (HashMap) Plist.objectFromXml(xmlStr);

			sharedpreference = context.getSharedPreferences(appName, Context.MODE_PRIVATE);

			// The default "0" makes a first run reparse unless the feed's version is itself "0".
			// For example, stored "3" and feed 4 compare as "3" against "4", so the catalog is
			// reloaded.
			String previousVersion = sharedpreference.getString("BCDataVersion", "0");
			String newVersion = String.valueOf(hashMap.get("BCDataVersion"));

			if (!previousVersion.equals(newVersion)) {

				// Read before clearTables, because clearTables uses it to decide whether
				// t_WebLink_Temp is emptied.
				isWeblinkFunctionalityEnabled = context.getResources().getBoolean(R.bool.EnableWebLinkFunctionality);
				// Only the tree and staging tables are cleared here. t_PDF and t_WebLink keep
				// their rows until each group has been staged, because savePDF and saveWebLink
				// look up already-saved paths in them by Url.
				clearTables();

				if (context.getResources().getBoolean(R.bool.MultiLanguageFunctionality)) {

					// Each entry of "Languages" is a dictionary carrying its own "LanguageCode"
					// and "VideoGroups", and every row written for it is tagged with that code.
					ArrayList Languages = (ArrayList) hashMap.get("Languages");
					Object[] LanguageObj = Languages.toArray();

					List<HashMap<?, ?>> languageObjects = new ArrayList<HashMap<?, ?>>();
					for (Object aLanguageObj : LanguageObj) {
						languageObjects.add((HashMap) aLanguageObj);
					}

					for (int lanCounter = 0; lanCounter < languageObjects.size(); lanCounter++)

					{
						String languageCode = (String) languageObjects.get(lanCounter).get("LanguageCode");

						ArrayList VideoGroups = (ArrayList) languageObjects.get(lanCounter).get("VideoGroups");
						Object[] VideoGroupsObj = VideoGroups.toArray();

						List<HashMap<?, ?>> videoObjects = new ArrayList<HashMap<?, ?>>();
						for (Object aVideoGroupsObj : VideoGroupsObj) {
							videoObjects.add((HashMap) aVideoGroupsObj);
						}
						// Rows are inserted in the order sortObject returns for the "Name" key.
						videoObjects = mDataManager.sortObject(videoObjects, "Name");

						for (int i = 0; i < videoObjects.size(); i++) {
							boolean HasChild = false;
							HashMap<?, ?> videoGroup = videoObjects.get(i);

							// A "Navigation" list marks the group as a branch whose children go
							// into t_BCData rather than into the PDF or weblink tables.
							if (videoGroup.get("Navigation") != null) {
								HasChild = true;
							}

							ContentValues values = new ContentValues();
							// Top-level rows have an empty ParentId and Level "1". Deeper rows get
							// their parent's row id and a level counting up from 2.
							values.put("ParentId", "");
							values.put("Level", "1");
							values.put("HasChild", HasChild);
							values.put("Name", (String) videoGroup.get("Name"));
							values.put("Token", (String) videoGroup.get("Token"));
							values.put("Tag", (String) videoGroup.get("Tag"));
							values.put("CoverImage", (String) videoGroup.get("CoverImage"));
							values.put("Division", (String) videoGroup.get("Division"));
							values.put("IsSaved", false);
							values.put("IsEnable", "1");
							values.put("Language", languageCode);
							// The returned row id becomes the ParentId of the group's children,
							// PDFs or weblinks.
							long id = dataBase.insert("t_BCData", values);

							// Only one kind of content is stored per group: Navigation comes
							// before PDFs, and PDFs before Weblinks. Weblinks are stored only when
							// the feature flag is on.
							if (HasChild) {
								ArrayList Children = (ArrayList) videoGroup.get("Navigation");
								saveNavigation(Children, id, 2, languageCode);
							} else if (videoGroup.get("PDFs") != null) {
								ArrayList Pdf = (ArrayList) videoGroup.get("PDFs");
								savePDF(Pdf, id, languageCode);
							} else if (videoGroup.get("Weblinks") != null && isWeblinkFunctionalityEnabled) {
								ArrayList weblink = (ArrayList) videoGroup.get("Weblinks");
								saveWebLink(weblink, id, languageCode);
							}
						}
						// Only this language's rows in t_PDF are replaced, so other languages keep
						// theirs until their own pass. Ordering by _id keeps the staging insertion
						// order.
						dataBase.sqlCommand("DELETE FROM t_PDF WHERE Language='" + escapeSql(languageCode) + "'");
						dataBase.sqlCommand(
								"INSERT INTO t_PDF (Name,Url,ParentId,Path,IsSaved,Thumbnail,Language) SELECT Name,Url,ParentId,Path,IsSaved,Thumbnail,Language FROM t_PDF_Temp WHERE Language='"
										+ escapeSql(languageCode) + "' ORDER BY _id");

						if (isWeblinkFunctionalityEnabled) {
							dataBase.sqlCommand("DELETE FROM t_WebLink WHERE Language='" + escapeSql(languageCode) + "'");
							dataBase.sqlCommand(
									"INSERT INTO t_WebLink (Name,Url,ParentId,Path,IsSaved,Thumbnail,Language) SELECT Name,Url,ParentId,Path,IsSaved,Thumbnail,Language FROM t_WebLink_Temp WHERE Language='"
											+ escapeSql(languageCode) + "' ORDER BY _id");
						}
					}
					saveBCDataInfo(hashMap);

				} else {
					// Single-language layout: "VideoGroups" sits at the root and every row is
					// tagged "en".
					ArrayList VideoGroups = (ArrayList) hashMap.get("VideoGroups");
					Object[] VideoGroupsObj = VideoGroups.toArray();

					List<HashMap<?, ?>> videoobjects = new ArrayList<HashMap<?, ?>>();
					for (Object aVideoGroupsObj : VideoGroupsObj) {
						videoobjects.add((HashMap) aVideoGroupsObj);
					}
					videoobjects = mDataManager.sortObject(videoobjects, "Name");

					for (int i = 0; i < videoobjects.size(); i++) {
						boolean HasChild = false;
						HashMap<?, ?> videoGroup = videoobjects.get(i);

						// Matches the group name ignoring case, so a "web links" group is also
						// dropped while weblinks are disabled.
						if (videoGroup.get("Name").toString().equalsIgnoreCase("Web Links") && !isWeblinkFunctionalityEnabled) {
							continue;
						}
						if (videoGroup.get("Navigation") != null) {
							HasChild = true;
						}
						
						ContentValues values = new ContentValues();
						values.put("ParentId", "");
						values.put("Level", "1");
						values.put("HasChild", HasChild);
						values.put("Name", (String) videoGroup.get("Name"));
						values.put("Token", (String) videoGroup.get("Token"));
						values.put("Tag", (String) videoGroup.get("Tag"));
						values.put("CoverImage", (String) videoGroup.get("CoverImage"));
						values.put("Division", (String) videoGroup.get("Division"));
						values.put("IsSaved", false);
						values.put("IsEnable", "1");
						values.put("Language", "en");
						long id = dataBase.insert("t_BCData", values);

						if (HasChild) {

							ArrayList Children = (ArrayList) videoGroup.get("Navigation");
							saveNavigation(Children, id, 2, "en");
						} else if (videoGroup.get("PDFs") != null) {
							ArrayList Pdf = (ArrayList) videoGroup.get("PDFs");
							savePDF(Pdf, id, "en");
						} else if (videoGroup.get("Weblinks") != null && isWeblinkFunctionalityEnabled) {
							ArrayList weblink = (ArrayList) videoGroup.get("Weblinks");
							saveWebLink(weblink, id, "en");
						}
					}
					// All rows in t_PDF are replaced in one step, ordered by Name instead of by
					// staging order.
					dataBase.sqlCommand("DELETE FROM t_PDF");
					dataBase.sqlCommand(
							"INSERT INTO t_PDF (Name,Url,ParentId,Path,IsSaved,Thumbnail,Language) SELECT Name,Url,ParentId,Path,IsSaved,Thumbnail,Language FROM t_PDF_Temp ORDER BY Name");

					if (isWeblinkFunctionalityEnabled) {
						dataBase.sqlCommand("DELETE FROM t_WebLink");
						dataBase.sqlCommand(
								"INSERT INTO t_WebLink (Name,Url,ParentId,Path,IsSaved,Thumbnail,Language) SELECT Name,Url,ParentId,Path,IsSaved,Thumbnail,Language FROM t_WebLink_Temp ORDER BY Name");
						saveBCDataInfo(hashMap);
					}

				}
				// The version is saved last. A failure earlier jumps to the catch and leaves the
				// old version stored, so the next call parses again.
				saveBCDataInfo(hashMap);
			}
		}

		catch (Exception e) {
			// Failures from this method and those rethrown by the helpers all end here. They are
			// logged and swallowed, so the caller gets no error.
			Log.d("XML Parse ERROR", "" + e);
		}
	}

	/**
	 * t_PDF and t_WebLink are deliberately left alone; see parseBCData.
	 */
	public void clearTables() {
		dataBase.sqlCommand("DELETE FROM t_BCData");
		dataBase.sqlCommand("DELETE FROM t_PDF_Temp");
		if (isWeblinkFunctionalityEnabled) {
			dataBase.sqlCommand("DELETE FROM t_WebLink_Temp");
		}
	}

	/**
	 * A missing key is stored as the text "null" through String.valueOf. commit writes
	 * synchronously before returning.
	 */
	public void saveBCDataInfo(HashMap<?, ?> hashMap) {

		String BCDataVersion = String.valueOf(hashMap.get("BCDataVersion"));
		String CreatedDate = String.valueOf(hashMap.get("CreatedDate"));
		String UpdatedDate = String.valueOf(hashMap.get("UpdatedDate"));
		Log.d("XML Parse Finished", BCDataVersion + "------" + CreatedDate + "-------" + UpdatedDate);

		SharedPreferences.Editor editor = sharedpreference.edit();
		editor.putString("BCDataVersion", BCDataVersion);
		editor.putString("CreatedDate", CreatedDate);
		editor.putString("UpdatedDate", UpdatedDate);
		editor.commit();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void saveNavigation(ArrayList Children, long parentid, int level, String languageCode) {
		try {
			DataManager mDataManager = new DataManager();

			Object[] ChildrenObj = Children.toArray();

			List<HashMap<?, ?>> childrenobjects = new ArrayList<HashMap<?, ?>>();
			for (int i = 0; i < ChildrenObj.length; i++) {
				childrenobjects.add((HashMap) ChildrenObj[i]);
			}
			// Entries are ordered by "DisplayText", which is also the value stored in the Name
			// column.
			childrenobjects = mDataManager.sortObject(childrenobjects, "DisplayText");
			for (int i = 0; i < Children.size(); i++) {
				boolean HasChild = false;
				HashMap<?, ?> ChildrenItem = childrenobjects.get(i);

				if (ChildrenItem.get("Children") != null) {
					HasChild = true;
				}

				ContentValues values = new ContentValues();
				// The long row id is narrowed to int for the ParentId column.
				values.put("ParentId", (int) parentid);
				values.put("Level", level);
				values.put("HasChild", HasChild);
				values.put("Name", (String) ChildrenItem.get("DisplayText"));
				values.put("Token", (String) ChildrenItem.get("Token"));
				// Nested entries carry their tag under "Tags", while top-level groups use "Tag".
				values.put("Tag", (String) ChildrenItem.get("Tags"));
				values.put("CoverImage", (String) ChildrenItem.get("CoverImage"));
				values.put("Division", (String) ChildrenItem.get("Division"));
				values.put("IsSaved", false);
				values.put("IsEnable", "1");
				values.put("Language", languageCode);
				long id = dataBase.insert("t_BCData", values);

				// A branch recurses, and only leaf entries store PDFs, or weblinks when there are
				// no PDFs.
				if (HasChild) {

					ArrayList subChildren = (ArrayList) ChildrenItem.get("Children");
					saveNavigation(subChildren, id, level + 1, languageCode);

				} else {

					if (ChildrenItem.get("PDFs") != null) {
						ArrayList Pdf = (ArrayList) ChildrenItem.get("PDFs");
						savePDF(Pdf, id, languageCode);
					} else if (ChildrenItem.get("Weblinks") != null && isWeblinkFunctionalityEnabled) {
						ArrayList weblink = (ArrayList) ChildrenItem.get("Weblinks");
						saveWebLink(weblink, id, languageCode);
					}

				}

			}

		}

		catch (Exception e) {
			// Rethrown so that parseBCData's catch stops the whole parse instead of continuing
			// with a partial subtree.
			Log.d("XML Parse ERROR", "" + e);
			throw e;
		}

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void savePDF(ArrayList Pdf, long ParentId, String languageCode) {
		try {
			int isSaved = 0;
			DataManager mDataManager = new DataManager();

			Object[] pdfObject = Pdf.toArray();

			List<HashMap<?, ?>> pdfObjects = new ArrayList<HashMap<?, ?>>();
			for (int i = 0; i < pdfObject.length; i++) {
				pdfObjects.add((HashMap) pdfObject[i]);
			}
			pdfObjects = mDataManager.sortObject(pdfObjects, "Title");

			for (int i = 0; i < pdfObjects.size(); i++) {
				HashMap<?, ?> PdfItem = pdfObjects.get(i);
				String pdfUrl = (String) PdfItem.get("URL");
				String Thumbnails = (String) PdfItem.get("Thumbnail");
				String pdfPath = "";

				// Reset for each item so that one match does not mark the following PDFs as saved.
				isSaved = 0;
				Cursor cursor = dataBase.select("SELECT * FROM t_PDF WHERE Url='" + escapeSql(PdfItem.get("URL")) + "' AND IsSaved=1");

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					pdfPath = cursor.getString(cursor.getColumnIndex("Path"));
					isSaved = 1;

				}

				ContentValues values = new ContentValues();
				values.put("Name", (String) PdfItem.get("Title"));
				values.put("Url", pdfUrl);
				values.put("ParentId", (int) ParentId);
				values.put("Path", pdfPath);
				values.put("IsSaved", isSaved);
				values.put("Language", languageCode);

				// Thumbnail URLs are kept only when the PDFThumbnailFeature resource flag is on;
				// otherwise an empty string is stored.
				if (context.getResources().getBoolean(R.bool.PDFThumbnailFeature)) {
					values.put("Thumbnail", Thumbnails);
				} else {
					values.put("Thumbnail", "");
				}
				dataBase.insert("t_PDF_Temp", values);
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		catch (Exception e) {
			Log.d("PDF", "Error while inserting PDF " + e.getMessage());
			throw e;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void saveWebLink(ArrayList alWeblink, long parentId, String languageCode) {
		try {
			int isSaved = 0;
			DataManager mDataManager = new DataManager();

			Object[] webLinkObject = alWeblink.toArray();

			List<HashMap<?, ?>> weblinkObjects = new ArrayList<HashMap<?, ?>>();

			for (int i = 0; i < webLinkObject.length; i++) {
				weblinkObjects.add((HashMap) webLinkObject[i]);
			}
			weblinkObjects = mDataManager.sortObject(weblinkObjects, "Title");
			for (int i = 0; i < weblinkObjects.size(); i++) {
				HashMap<?, ?> webLinkItem = weblinkObjects.get(i);
				String webLinkUrl = (String) webLinkItem.get("URL");
				String Thumbnails = (String) webLinkItem.get("Thumbnail");
				String webLinkPath = "";

				// Reset for each item so that a previous match's saved state is not carried
				// forward.
				isSaved = 0;
				Cursor cursor = dataBase.select("SELECT * FROM t_WebLink WHERE Url='" + escapeSql((String) webLinkItem.get("URL")) + "' AND IsSaved=1");
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						webLinkPath = cursor.getString(cursor.getColumnIndex("Path"));
						isSaved = 1;
					}
				}
				ContentValues values = new ContentValues();
				values.put("Name", (String) webLinkItem.get("Title"));
				values.put("Url", webLinkUrl);
				values.put("ParentId", (int) parentId);
				values.put("Path", webLinkPath);
				values.put("IsSaved", isSaved);
				values.put("Language", languageCode);

				if (context.getResources().getBoolean(R.bool.PDFThumbnailFeature)) {
					values.put("Thumbnail", Thumbnails);
				} else {
					values.put("Thumbnail", "");
				}

				dataBase.insert("t_WebLink_Temp", values);
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		catch (Exception e) {
			Log.d("WebLink", "Error while inserting WebLink " + e.getMessage());
			// Rethrown so that parseBCData ends the parse and the stored version stays unchanged.
			throw e;
		}
	}

	// Doubles single quotes so a value can sit safely inside a quoted SQL literal.
	private static String escapeSql(Object value) {
		// String.valueOf turns a null value into the text "null" before quoting. For example, it's
		// becomes it''s.
		return String.valueOf(value).replace("'", "''");
	}

}
