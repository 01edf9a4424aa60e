package com.welledex.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONTool {

	/**
	 * Reads, parses, and returns the root JSON object in the given resource file
	 */
	public static JSONObject parseJsonResource(Context context, int jsonResId) throws IOException, JSONException
	{
		// Closed here whether parsing succeeds or fails.
		InputStream in = context.getResources().openRawResource(jsonResId);
		try
		{
			return parseJsonStream(in);
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Reads, parses, and returns the root JSON object in the given file
	 */
	public static JSONObject parseJsonFile(File jsonFile) throws IOException, JSONException
	{
		InputStream in = new BufferedInputStream(new FileInputStream(jsonFile));
		try
		{
			return parseJsonStream(in);
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Parses the JSON at the current position of the stream, leaving the stream in an undefined state.
	 */
	public static JSONObject parseJsonStream(InputStream in) throws IOException, JSONException
	{
		//Read all the text
		StringWriter writer = new StringWriter();
		char[] buffer = new char[1024];
		// Always decoded as UTF-8, whatever the platform default. The reader is not closed, so the
		// stream stays open for the caller.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		int n;
		while ((n = reader.read(buffer)) != -1)
		{
		    writer.write(buffer, 0, n);
		}
		
		//Build the JSON object hierarchy
		JSONTokener tokener = new JSONTokener(writer.toString());
		// The cast throws ClassCastException when the top-level value is an array or a bare value
		// rather than an object.
		return (JSONObject)tokener.nextValue();
	}
	
	/**
	 * Writes the given JSON data to the given output stream
	 */
	public static void writeJsonObjectToStream(JSONObject json, OutputStream out) throws IOException
	{
		// Closing the writer also closes out, so nothing more can be written to that stream
		// afterwards.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		writer.write(json.toString());
		writer.close();
	}
	
	/**
	 * Fetches a string from the given parameter, if present. Else returns null.
	 */
	public static String getStringValue(JSONObject object, String key)
	{
		// isNull is true both for a missing key and for an explicit JSON null, so both cases
		// return null.
		if (object.isNull(key))
			return null;
		try
		{
			return object.getString(key);
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	
	/**
	 * Fetches a boolean from the given parameter, if present. Else returns null.
	 */
	public static Boolean getBooleanValue(JSONObject object, String key)
	{
		if (object.isNull(key))
			return null;
		try
		{
			return object.getBoolean(key);
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	
	/**
	 * Fetches an integer from the given parameter, if present. Else returns null.
	 */
	public static Integer getIntegerValue(JSONObject object, String key)
	{
		if (object.isNull(key))
			return null;
		try
		{
			// getInt also accepts numeric strings such as "12" and truncates fractions, so 3.7
			// gives 3. Values that cannot be converted give null.
			return object.getInt(key);
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	
	/**
	 * Fetches a long from the given parameter, if present. Else returns null.
	 */
	public static Long getLongValue(JSONObject object, String key)
	{
		if (object.isNull(key))
			return null;
		try
		{
			return object.getLong(key);
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	
	/**
	 * Fetches a double from the given parameter, if present. Else returns null.
	 */
	public static Double getDoubleValue(JSONObject object, String key)
	{
		if (object.isNull(key))
			return null;
		try
		{
			return object.getDouble(key);
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	
	/**
	 * Fetches a date from the given parameter. The date is expected to be in RFC-3339 format.
	 */
	public static Date getDateValue(JSONObject object, String key)
	{
		// Returns null when the key is missing or null. Only NumberFormatException is caught, so
		// anything else DateTime.parseRfc3339 throws reaches the caller.
		String str = JSONTool.getStringValue(object, key);
		if (str != null)
		{
			try
			{
				return new Date(DateTime.parseRfc3339(str).getValue());
			}
			catch (NumberFormatException e)
			{
				Log.e("JSONTool", "Unable to parse date '"+str+"' from JSON key "+key, e);
				return null;
			}
		}
		else
			return null;
	}
}
