/*
 * Shared constants: database version and file name, path pieces, request codes, keys for database
 * columns, bundle extras and shared preferences, language codes, and plist names and keys. Fields
 * in an interface are implicitly public, static and final, and these String and int values are
 * compile-time constants copied into the code that uses them, so a change here takes effect only
 * after that code is recompiled.
 */
package com.quaranix.pma.constants;

public interface Constants {

	public static final int DB_NEW_VERSION = 3;

	public static final String DB_FILE_NAME = "database";

	/**
	 * Both path fragments begin and end with a slash, so they can sit between other segments
	 * without extra separators.
	 */
	public static final String DATABASES = "/databases/";

	public static final String DATA_DATA = "/data/data/";

	/**
	 * The four request codes 100 to 103 are distinct, so a result handler can tell which request
	 * returned.
	 */
	public static final int REQ_CODE_SEARCH = 100;

	public static final int REQ_CODE_SAVED_AND_DELETE_MEDIA = 101;

	public static final int REQ_CODE_HOME = 102;

	public static final int REQ_CODE_TREELIST = 103;

	/**
	 * "_id" is the row key FolderFragment orders by and deletes by; TAG_ID is a different key,
	 * "id".
	 */
	public static final String TAG__ID = "_id";

	public static final String TAG_ID = "id";

	public static final String TAG_TOKEN = "Token";

	public static final String TAG_NAME = "Name";

	public static final String TAG_COVER_IMAGE = "CoverImage";

	public static final String TAG_IMAGE = "Image";

	public static final String TAG_TYPE = "Type";

	public static final String TAG_IS_ENABLE = "IsEnable";

	public static final String TAG_VERSION = "Version";

	/**
	 * TAG_THUMBNAIL and TAG_PDF_THUMBNAIL both hold "Thumbnail", so they name the same key.
	 */
	public static final String TAG_THUMBNAIL = "Thumbnail";

	public static final String TAG_THUMBNAIL_IMAGE = "ThumbnailImage";

	public static final String TAG_LARGE_IMAGE = "LargeImage";

	public static final String TAG_LANGUAGE = "Language";

	public static final String TAG_LANGUAGE_CODE = "LanguageCode";

	public static final String TAG_URL = "Url";

	public static final String TAG_TITLE = "Title";

	public static final String TAG_SEARCH_TEXT = "SearchText";

	/**
	 * PdfFullscreenActivity reads the PDF file path from the intent extra under this key.
	 */
	public static final String TAG_PATH = "Path";

	/**
	 * "video", "pdf" and "weblinks" are the Type values FolderFragment checks rows against: video
	 * and pdf by exact equals, weblinks ignoring case.
	 */
	public static final String TAG_VIDEO = "video";

	public static final String TAG_FULL_SCREEN = "fullscreen";

	public static final String TAG_NORMAL_SCREEN = "normalscreen";

	public static final String TAG_PARENT_ID = "ParentId";

	public static final String TAG_WEB_LINK = "weblinks";

	/**
	 * Shared preference holding the folder item count, which FolderFragment lowers by one for each
	 * item deleted.
	 */
	public static final String TAG_FOLDER_ITEM_COUNT = "FolderItemCount";

	public static final String TAG_IS_FIRST_LOADING = "IsFirstLoading";

	public static final String TAG_IS_SAVED = "IsSaved";

	public static final String TAG_HAS_CHILD = "HasChild";

	public static final String TAG_TIME = "Time";

	public static final String TAG_LANGUAGES = "Languages";

	/**
	 * FolderFragment starts with the English code until it reads the current language.
	 */
	public static final String Language_Code_English = "en";

	public static final String Language_Code_Spanish = "es";

	public static final String TAG_BCData_Plist = "BCData.plist";

	public static final String TAG_BCData_Version = "BCDataVersion";

	public static final String TAG_ContactUs_Plist = "ContactsData.plist";

	public static final String TAG_Notification_Plist = "Notification.plist";

	public static final String TAG_ContactUsEmailBody = "ContactUsEmailBody";

	public static final String TAG_ContactUsWindowTitle = "ContactUsWindowTitle";

	public static final String TAG_ContactUsSubject = "ContactUsSubject";

	public static final String TAG_ContactUsToAddress = "ContactUsToAddress";

	public static final String TAG_ContactUsCcAddress = "ContactUsCcAddress";

	public static final String TAG_ContactUsBCcAddress = "ContactUsBCcAddress";

	public static final String TAG_ContactUsVersion = "ContactUsVersion";

	public static final String TAG_Notification_version = "NotificationVersion";

	/* CATEGORIES TAGS */

	public static final String TAG_CATEGORY = "category";

	public static final String TAG_MESSAGE_ERROR = "Error";

	public static final String TAG_MESSAGE_SUCCESS = "Success";

	public static final String TAG_PDF_THUMBNAIL = "Thumbnail";

	public static final String TAG_DESCRIPTION = "Description";

	public static final String TAG_PDF = "pdf";

	public static final String TAG_VIDEO_ID = "VideoId";

	/**
	 * FolderFragment shows this column as the category label under each grid item.
	 */
	public static final String TAG_NAVIGATION = "Navigation";

	public static final String TAG_LEVEL = "Level";

	public static final String TAG_DIVISION = "Division";

	public static final String TAG_PUB_DATE = "PubDate";

	public static final String TAG_TAG = "Tag";
	
	public static final String TAG_ITEM_ID = "ItemId";
	
	public static final String TAG_EMPTY_STRING = "";
	
	public static final String TAG_Created_Date = "CreatedDate";
	
	public static final String TAG_Updated_Date = "UpdatedDate";
	
	public static final String TAG_FOLDER = "Folder";
	
	public static final String TAG_IS_OPEN = "IsOpen";
	
	public static final String TAG_FROM = "From";
}
