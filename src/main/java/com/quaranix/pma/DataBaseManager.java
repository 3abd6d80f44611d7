/*
 * Keeps one app-wide SQLite database that starts as a prebuilt file copied from the app's assets
 * and is then patched by SQL statements. The first instance() call builds the helper. Its
 * constructor copies the file when it cannot be opened and runs onUpgrade from the version saved
 * in default shared preferences. It then opens the file read-write into the static mDataBase.
 * Every query wrapper and sqlCommand works on that one static handle, so the order of the check,
 * copy, upgrade and open steps decides what state the handle is in.
 */
package com.quaranix.pma;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.quaranix.pma.constants.Constants;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseManager extends SQLiteOpenHelper {

	private static String DB_PATH = "";
	private static String DB_NAME = "database";
	/**
	 * Shared by every wrapper. checkDataBase leaves it pointing at a handle it has already closed,
	 * so whatever runs next must reopen it, as openDataBase and sqlCommand do.
	 */
	private static SQLiteDatabase mDataBase;

	private static final String TAG = "3M Library Database";

	private static final String SP_KEY_DB_VER = "db_ver";

	private static DataBaseManager sInstance = null;

	/**
	 * Creates the helper, and with it the copy and upgrade work of the constructor, on the first
	 * call only; later calls return the same object.
	 */
	public static DataBaseManager instance() {

		if (sInstance == null) {
			sInstance = new DataBaseManager();
		}
		return sInstance;

	}

	private DataBaseManager() {
		super(ApplicationContextProvider.getContext(), DB_NAME, null, Constants.DB_NEW_VERSION);

		// The app's own databases folder, as the context gives it. It must match the folder that
		// copyDataBase writes to and that checkDataBase opens, and it is made before the copy.
		DB_PATH = ApplicationContextProvider.getContext().getApplicationInfo().dataDir
				+ "/databases/";
		new java.io.File(DB_PATH).mkdirs();
		/* Create Data base when it not created. */
		try {
			createDataBase();
			// The second check is needed because checkDataBase replaces mDataBase with a closed
			// read-only handle; openDataBase then swaps in a read-write one.
			if (checkDataBase()) {
				openDataBase();
			}
		} catch (IOException ex) {
			ex.printStackTrace();

		}
	}

	private void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();
		// The saved version is read before any copy, so on a first install it is the default 1
		// even though copyDataBase stores the new version. onUpgrade below then still gets 1 as
		// the old version and runs every step.
		int dbVersion = PreferenceManager.getDefaultSharedPreferences(
				ApplicationContextProvider.getContext()).getInt(SP_KEY_DB_VER,
				1);
		if (dbExist) {

			if (Constants.DB_NEW_VERSION != dbVersion) {
				onUpgrade(mDataBase, dbVersion, Constants.DB_NEW_VERSION);
			}

		} else {

			try {
				this.copyDataBase();
				openDataBase();
				onUpgrade(mDataBase, dbVersion, Constants.DB_NEW_VERSION);
			} catch (IOException e) {
				// The IOException becomes an Error, which the constructor's IOException catch does
				// not stop.
				throw new Error("Error copying database");
			}
		}
	}

	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			// Success only proves the file opens; the handle is closed again right after, so true
			// means the file exists and opens as a database.
			checkDB = SQLiteDatabase.openDatabase(
					DB_PATH + DB_NAME, null,
					SQLiteDatabase.OPEN_READONLY);
			mDataBase = checkDB;
		} catch (SQLiteException e) {
		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB == null ? false : true;
	}

	public void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = ApplicationContextProvider.getContext()
				.getAssets().open(DB_NAME);

		// Path of the database file
		String outFileName = DB_PATH + DB_NAME;

		// Open the database file as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1 KB chunks until read returns a non-positive count, replacing any file
		// already at that path.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ApplicationContextProvider
						.getContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Records that the copied file matches the current schema version.
		editor.putInt(SP_KEY_DB_VER, Constants.DB_NEW_VERSION);
		editor.commit();

	}

	private void openDataBase() {

		// Open the database
		String myPath = DB_PATH + DB_NAME;
		try {
			mDataBase = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public Cursor select(String table) throws SQLException {

		// The argument is run as a complete SQL query through rawQuery with no bind arguments, so
		// callers pass full SELECT text.
		return mDataBase.rawQuery(table, null);
	}

	public long insert(String table, ContentValues data) throws SQLException {
		// Returns the new row id, or -1 when the insert fails.
		return mDataBase.insert(table, null, data);
	}

	public void delete(String table, String whereClause) throws SQLException {
		// With a null whereClause every row of the table is deleted; the clause must hold literal
		// values because no arguments are bound.
		mDataBase.delete(table, whereClause, null);
	}

	public void update(String table, ContentValues data, String whereClause) {
		// As with delete, a null whereClause updates every row.
		mDataBase.update(table, data, whereClause, null);
	}

	public void sqlCommand(String sqlCommand) {
		try {

			// Does nothing when no handle exists yet. A closed handle, such as the one
			// checkDataBase leaves, is reopened read-write first. A failing statement is only
			// logged, so later statements still run.
			if (mDataBase != null) {
				if (!mDataBase.isOpen()) {
					openDataBase();
				}
				mDataBase.execSQL(sqlCommand);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public synchronized void close() {
		if (mDataBase != null)
			mDataBase.close();
		// Closes the shared handle before the helper's own.
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

		// Steps are cumulative: an old version of 1 runs both blocks, 2 runs only the second, and
		// 3 or more runs neither. Each statement goes through sqlCommand, so an ALTER that fails,
		// for example on a column that already exists, is logged and the rest continue.
		if (oldVer < 2) {
			sqlCommand("ALTER TABLE t_Video_Temp ADD COLUMN Thumbnail TEXT ");
			sqlCommand("ALTER TABLE t_Video_Temp ADD COLUMN LargeImage TEXT ");
			sqlCommand("ALTER TABLE t_PDF_Temp ADD COLUMN Thumbnail TEXT ");
			sqlCommand("ALTER TABLE t_PDF ADD COLUMN Thumbnail TEXT ");
			sqlCommand("ALTER TABLE t_BCData_Tree ADD COLUMN Thumbnail TEXT ");
			sqlCommand("ALTER TABLE t_BCData_Tree ADD COLUMN LargeImage TEXT ");
		}

		if (oldVer < 3) {

			// The two web link tables are created only when this resource flag is true; the
			// Language columns are added either way.
			boolean enableWebLinkFunctionality = ApplicationContextProvider
					.getContext().getResources()
					.getBoolean(R.bool.EnableWebLinkFunctionality);

			if (enableWebLinkFunctionality) {
				sqlCommand("CREATE TABLE t_WebLink_Temp (`_id` INTEGER NOT NULL,`Name` TEXT,`Url` TEXT,`ParentId` INTEGER,`Path` TEXT,`IsSaved` INTEGER,`Thumbnail` TEXT,`Language` TEXT,PRIMARY KEY(_id));");
				sqlCommand("CREATE TABLE t_WebLink (`_id` INTEGER NOT NULL,`Name` TEXT,`Url` TEXT,`ParentId` INTEGER,`Path` TEXT,`IsSaved` INTEGER,`Thumbnail` TEXT,`Language` TEXT,PRIMARY KEY(_id));");
			}

			sqlCommand("ALTER TABLE t_BCData ADD COLUMN Language TEXT ");
			sqlCommand("ALTER TABLE t_BCData_Tree ADD COLUMN Language TEXT ");
			sqlCommand("ALTER TABLE t_Folder ADD COLUMN Language TEXT ");
			sqlCommand("ALTER TABLE t_Notification ADD COLUMN Language TEXT ");
			sqlCommand("ALTER TABLE t_PDF ADD COLUMN Language TEXT ");
			sqlCommand("ALTER TABLE t_PDF_Temp ADD COLUMN Language TEXT ");
			sqlCommand("ALTER TABLE t_Video ADD COLUMN Language TEXT ");
		}

	}

}
