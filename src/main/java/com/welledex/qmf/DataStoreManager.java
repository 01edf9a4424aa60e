package com.welledex.qmf;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welledex.qmf.dao.DaoMaster;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.util.IOTool;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Owns the app's data store: the SQLite database with the greenDAO schema and the data-set
 * metadata, and the folder of installed asset files. The first use sets up the initial data store:
 * an empty schema, and the "html" asset folder copied from the APK's assets.
 */
public class DataStoreManager
{
	private static final String TAG = "DataStoreManager";
	private static final String DATABASE_NAME = "qmf.db";
	private static final String ASSET_DIRECTORY_NAME = "assets";
	/** Folder of the APK's assets that is copied into the asset folder (the web views' base URL) */
	private static final String BUNDLED_HTML_FOLDER = "html";

	/** One row (_id 1): the version of the installed data set's format, and its timestamp */
	private static final String METADATA_TABLE = "METADATA";

	private static DataStoreManager instance;

	private final File assetDirectory;
	private final SQLiteDatabase database;
	private final DaoMaster daoMaster;
	private final DaoSession sharedSession;

	/**
	 * Returns the data store, opening it on first use from whichever thread asks first.
	 */
	public static synchronized DataStoreManager getInstance()
	{
		if (instance == null)
			instance = new DataStoreManager(App.getContext());
		return instance;
	}

	private DataStoreManager(Context context)
	{
		assetDirectory = new File(context.getFilesDir(), ASSET_DIRECTORY_NAME);
		installBundledAssets(context.getAssets());

		database = new OpenHelper(context).getWritableDatabase();
		daoMaster = new DaoMaster(database);
		sharedSession = daoMaster.newSession(IdentityScopeType.Session);
	}

	/**
	 * Copies the bundled html folder into the asset folder, file by file, where a file is missing.
	 */
	private void installBundledAssets(AssetManager assets)
	{
		File htmlDirectory = getAssetFile(BUNDLED_HTML_FOLDER);
		htmlDirectory.mkdirs();
		try
		{
			for (String name : assets.list(BUNDLED_HTML_FOLDER))
			{
				File target = new File(htmlDirectory, name);
				if (target.exists())
					continue;
				InputStream in = assets.open(BUNDLED_HTML_FOLDER + "/" + name);
				OutputStream out = new FileOutputStream(target);
				try
				{
					IOTool.copyData(in, out);
				}
				finally
				{
					in.close();
					out.close();
				}
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "Unable to install the bundled html assets.", e);
		}
	}

	/**
	 * The session the app's screens share. Its identity scope hands out one object per row until
	 * it is cleared.
	 */
	public DaoSession getDataAccessSession()
	{
		return sharedSession;
	}

	/**
	 * A new session of its own over the same database, e.g. for an update transaction.
	 */
	public DaoSession getNewDataAccessSession()
	{
		return daoMaster.newSession();
	}

	/**
	 * The installed asset file (or folder, such as "html") of the given name.
	 */
	public File getAssetFile(String name)
	{
		return new File(assetDirectory, name);
	}

	/**
	 * Unix time in seconds of the installed data set, or 0 if there is none.
	 */
	public int getDatasetTimestamp()
	{
		Cursor cursor = database.rawQuery("SELECT DATASET_TIMESTAMP FROM " + METADATA_TABLE + " WHERE _id = 1", null);
		try
		{
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Records the format version and the timestamp of the data set just installed. Inside an
	 * update transaction it commits together with the data.
	 */
	public void updateMetadata(int dataVersion, int timestamp)
	{
		database.execSQL("INSERT OR REPLACE INTO " + METADATA_TABLE + " (_id, DATA_VERSION, DATASET_TIMESTAMP) VALUES (1, ?, ?)",
				new Object[] { dataVersion, timestamp });
	}

	/**
	 * Creates the schema and the metadata table in a new database.
	 */
	private static class OpenHelper extends DaoMaster.OpenHelper
	{
		OpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			super.onCreate(db);
			db.execSQL("CREATE TABLE " + METADATA_TABLE + " (_id INTEGER PRIMARY KEY, DATA_VERSION INTEGER, DATASET_TIMESTAMP INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// The data set is downloaded again, so an older schema is simply replaced.
			DaoMaster.dropAllTables(db, true);
			db.execSQL("DROP TABLE IF EXISTS " + METADATA_TABLE);
			onCreate(db);
		}
	}
}
