package com.welledex.qmf;

import android.net.Uri;

import com.welledex.util.JSONTool;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the festival's backend server: asks it for a newer data set and registers the device's
 * push token with it. The server's address is the string resource service_base_url.
 */
public class ServiceConnector
{
	private static ServiceConnector defaultConnector;

	private final String baseUrl;

	/**
	 * A data set that is newer than the installed one: the whole HAL document and its timestamp
	 * (Unix seconds).
	 */
	public static class DatasetUpdateResponse
	{
		public JSONObject data;
		public int timestamp;
	}

	public ServiceConnector(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public static synchronized ServiceConnector getDefaultConnector()
	{
		if(defaultConnector == null)
			defaultConnector = new ServiceConnector(App.getContext().getString(R.string.service_base_url));
		return defaultConnector;
	}

	/**
	 * Asks the server for a data set newer than the installed one.
	 * @return The newer data set, or null if the server has nothing newer.
	 */
	public DatasetUpdateResponse checkForDataUpdate() throws IOException, JSONException
	{
		Uri uri = Uri.parse(baseUrl + "dataset").buildUpon()
				.appendQueryParameter("timestamp", String.valueOf(DataStoreManager.getInstance().getDatasetTimestamp()))
				.appendQueryParameter("uuid", App.getUUID())
				.appendQueryParameter("platform", App.getPlatformString())
				.appendQueryParameter("eventId", String.valueOf(App.getEventId()))
				.appendQueryParameter("version", App.getVersion())
				.appendQueryParameter("build", String.valueOf(App.getBuildNumber()))
				.appendQueryParameter("dataSetId", String.valueOf(App.getDataSetID()))
				.build();
		HttpURLConnection connection = (HttpURLConnection)new URL(uri.toString()).openConnection();
		try
		{
			int status = connection.getResponseCode();
			if(status == HttpURLConnection.HTTP_NO_CONTENT)
				return null;
			JSONObject json = readJson(connection, status);

			App.setDataSetID(json.getInt("dataSetId"));
			DatasetUpdateResponse response = new DatasetUpdateResponse();
			response.data = json.getJSONObject("data");
			response.timestamp = json.getInt("timestamp");
			return response;
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Registers this device's push token with the server.
	 * @return True if the server accepted it.
	 */
	public boolean registerDeviceToken(String token) throws IOException, JSONException
	{
		JSONObject body = new JSONObject();
		body.put("token", token);
		body.put("uuid", App.getUUID());
		body.put("platform", App.getPlatformString());
		body.put("eventId", App.getEventId());
		body.put("version", App.getVersion());
		body.put("build", App.getBuildNumber());
		body.put("dataSetId", App.getDataSetID());

		HttpURLConnection connection = (HttpURLConnection)new URL(baseUrl + "devices").openConnection();
		try
		{
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return readJson(connection, connection.getResponseCode()).optBoolean("success");
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static JSONObject readJson(HttpURLConnection connection, int status) throws IOException, JSONException
	{
		if(status != HttpURLConnection.HTTP_OK)
			throw new IOException("Server answered " + status + " for " + connection.getURL());
		InputStream in = connection.getInputStream();
		try
		{
			return JSONTool.parseJsonStream(in);
		}
		finally
		{
			in.close();
		}
	}
}
