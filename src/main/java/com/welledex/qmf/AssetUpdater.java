package com.welledex.qmf;

import android.net.Uri;
import android.util.Log;

import com.welledex.qmf.dao.AssetDao;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.model.Asset;
import com.welledex.util.IOTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Brings the installed asset files in line with a data set's "assets" list. Changed and new files
 * are downloaded first, outside any transaction; installing them, recording them in the Asset
 * table and removing the assets no longer listed happens inside the data set's transaction.
 */
public class AssetUpdater
{
	private static final String TAG = "AssetUpdater";

	private final JSONArray assets;
	private final AssetDao assetDao;
	private final File downloadDir;
	private final List<Asset> downloaded = new ArrayList<Asset>();

	public AssetUpdater(JSONArray assets, DaoSession session)
	{
		this.assets = assets;
		this.assetDao = session.getAssetDao();
		this.downloadDir = new File(App.getContext().getCacheDir(), "asset-downloads");
	}

	/**
	 * Downloads every listed asset that is not installed with the same checksum.
	 * @throws IOException if a file cannot be fetched or does not match its checksum.
	 */
	public void downloadChangedAssets() throws IOException, JSONException
	{
		downloadDir.mkdirs();
		for(int i = 0; i < assets.length(); i++)
		{
			JSONObject json = assets.getJSONObject(i);
			long id = json.getLong("id");
			String href = json.getString("href");
			String md5 = json.optString("md5", null);
			String fileName = id + "-" + Uri.parse(href).getLastPathSegment();

			Asset installed = assetDao.load(id);
			if(installed != null && fileName.equals(installed.getFileName()) && md5 != null
					&& md5.equalsIgnoreCase(installed.getMd5())
					&& DataStoreManager.getInstance().getAssetFile(fileName).isFile())
				continue;

			File file = new File(downloadDir, fileName);
			download(href, file);
			String fileMd5 = IOTool.getMD5Hash(file);
			if(md5 != null && !md5.equalsIgnoreCase(fileMd5))
				throw new IOException("Checksum mismatch for asset " + href);
			downloaded.add(new Asset(id, fileName, fileMd5));
		}
	}

	/**
	 * Moves the downloaded files into place and records them, then deletes the assets that the
	 * data set no longer lists.
	 */
	public void installChangedAssets() throws IOException
	{
		for(Asset asset : downloaded)
		{
			File target = DataStoreManager.getInstance().getAssetFile(asset.getFileName());
			target.getParentFile().mkdirs();
			File source = new File(downloadDir, asset.getFileName());
			if(!source.renameTo(target))
			{
				IOTool.copyFile(source, target);
				source.delete();
			}
			// An asset whose file name changed leaves its old file behind otherwise.
			Asset previous = assetDao.load(asset.getId());
			if(previous != null && !previous.getFileName().equals(asset.getFileName()))
				DataStoreManager.getInstance().getAssetFile(previous.getFileName()).delete();
			assetDao.insertOrReplace(asset);
		}
		downloaded.clear();

		Set<Long> listed = new HashSet<Long>();
		for(int i = 0; i < assets.length(); i++)
			listed.add(assets.optJSONObject(i).optLong("id"));
		for(Asset asset : assetDao.loadAll())
		{
			if(listed.contains(asset.getId()))
				continue;
			Log.d(TAG, "Removing asset " + asset.getFileName());
			DataStoreManager.getInstance().getAssetFile(asset.getFileName()).delete();
			assetDao.delete(asset);
		}
	}

	private static void download(String href, File file) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(href).openConnection();
		try
		{
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Server answered " + connection.getResponseCode() + " for " + href);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				IOTool.copyData(in, out);
			}
			finally
			{
				out.close();
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
