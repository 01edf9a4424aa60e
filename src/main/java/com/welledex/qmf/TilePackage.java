package com.welledex.qmf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.welledex.util.JSONTool;
import com.qozix.tileview.TileView;
import com.qozix.tileview.graphics.BitmapDecoder;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a packaged map image file and makes its resources readily accessible. The file must be a
 * zip archive containing a metadata.json file describing the contents, plus a set of tiled bitmaps
 * organized into a filesystem according to the metadata. Packages are read from assets. The file
 * format specification is version 1.
 */
public class TilePackage implements Closeable
{
	private static final String TAG = "TilePackage";
	private static final String METADATA_FILE_NAME = "metadata.json";
	
	/**
	 * Holding the application context keeps the package from retaining the caller's Activity.
	 */
	private Context applicationContext;
	private String assetPath;
	/**
	 * Holds only the metadata stream. open() closes it once parsed, and each image read opens and
	 * closes its own stream.
	 */
	private InputStream inputStream;
	private int width, height;
	private String previewImageFilePath;
	private DetailLevel[] detailLevels;
	
	/**
	 * Opens a tile package, and loads the package's metadata.
	 * 
	 * @param context An installed Android application context used for resolving assets
	 * @param path Path to the package within the assets
	 * @throws IOException If the package cannot be opened or read
	 */
	public TilePackage(Context context, String path) throws FileNotFoundException, IOException
	{
		this.applicationContext = context.getApplicationContext();
		this.assetPath = path;
		open();
	}

	@Override
	public void close() throws IOException
	{
		if (this.inputStream != null) inputStream.close();
	}
	
	/**
	 * Returns the map's full dimensions. These are the dimensions of the top-zoom level bitmap tiles.
	 * @return The map's width/height in pixels
	 */
	public Rect getDimensions()
	{
		return new Rect(0, 0, width, height);
	}
	
	/**
	 * Returns all detail levels described by metadata in the package
	 * @return An array of available detail levels
	 */
	public DetailLevel[] getDetailLevels()
	{
		return this.detailLevels;
	}
	
	/**
	 * Returns the image designed as a preview of the full map.
	 * @return A thumbnail-sized bitmap
	 */
	public Bitmap getPreviewImage()
	{
		return decodePackagedImage(this.previewImageFilePath);
	}
	
	/**
	 * Configures a {@link TileView} to display an opened {@link TilePackage}.
	 * @param tileView Recieves all configuration data
	 */
	public void configureTileView(TileView tileView)
	{
		// Clears existing levels before this package's levels are added below.
		tileView.resetDetailLevels();
		tileView.setDecoder(new BitmapDecoder()
		{
			@Override
			public Bitmap decode(String imageName, Context context)
			{
				// Every tile the view requests is read from this package. A failed read yields
				// null.
				return decodePackagedImage(imageName);
			}
		});
		tileView.setSize(width, height);
		
		// Levels are registered in metadata order.
		for (DetailLevel detailLevel : detailLevels)
			tileView.addDetailLevel(detailLevel.scale, detailLevel.fileNamePattern, detailLevel.downsampleImageFileName);
	}
	
	/**
	 * Opens the package for reading and parses the metadata file.
	 * 
	 * @throws IOException
	 */
	private void open() throws IOException
	{
		try
		{
			this.inputStream = openPackagedFile(METADATA_FILE_NAME);
		}
		catch (FileNotFoundException e)
		{
			// A package without metadata.json fails with an unchecked exception rather than
			// FileNotFoundException.
			throw new RuntimeException(e.getMessage());
		}
		
		try
		{
			JSONObject json = JSONTool.parseJsonStream(inputStream);
			
			int formatVersion = json.getInt("formatVersion");
			// Version 1 and lower are accepted. Only newer formats are rejected.
			if (formatVersion > 1)
				throw new RuntimeException("Incompatible tile package format version (found " + formatVersion + ", expected 1)");
			
			width = json.getInt("width");
			height = json.getInt("height");
			previewImageFilePath = json.getString("previewImage");
			
			JSONArray levels = json.getJSONArray("detailLevels");
			detailLevels = new DetailLevel[levels.length()];
			for (int i = 0; i < levels.length(); i++)
			{
				JSONObject j = levels.getJSONObject(i);
				
				float scale = (float)j.getDouble("scale");
				String pattern = j.getString("pattern");
				// A level without its own downsampleImage falls back to the preview image.
				String downsampleImage = previewImageFilePath;
				if (j.has("downsampleImage"))
					downsampleImage = j.getString("downsampleImage");
				
				detailLevels[i] = new DetailLevel(scale, pattern, downsampleImage);
			}
		}
		catch (JSONException e)
		{
			throw new RuntimeException("Unable to parse metadata in tile package", e);
		}
		finally
		{
			// Runs on parse failure too. inputStream is non-null here because opening succeeded
			// above.
			inputStream.close();
		}
	}
	
	/**
	 * Opens an input stream for read from a file inside the package. The stream must be closed by
	 * the caller and cannot be re-read from.
	 * 
	 * @param fileName Name of the file to open
	 * @return The file input stream
	 * @throws IOException If the file cannot be opened for any reason
	 */
	private InputStream openPackagedFile(String fileName) throws IOException
	{
		// Every call reopens the asset and scans the zip from its first entry, so each tile read
		// costs a pass over all entries ahead of it.
		InputStream in = applicationContext.getAssets().open(this.assetPath);
		ZipInputStream zipIn = new ZipInputStream(in); 
		ZipEntry entry = zipIn.getNextEntry();

		// Names must match exactly, including any folder prefix inside the archive. Entries with
		// null names are skipped.
		while ((entry != null) && ((entry.getName() == null) || !entry.getName().equals(fileName)))
			entry = zipIn.getNextEntry();
		
		if (entry == null)
		{
			zipIn.close();
			throw new FileNotFoundException("Resource not found in tile package: " + fileName);
		}
		
		// The stream is positioned at the matching entry, so reads return only that entry's bytes.
		// Closing it also closes the asset stream.
		return zipIn;
	}
	
	/**
	 * Decodes an image that is stored in a packaged file
	 * 
	 * @param imageName Name of the image file to retrieve
	 * @return The decoded bitmap, or null if it cannot be read
	 */
	private Bitmap decodePackagedImage(String imageName)
	{
		InputStream in;
		try
		{
			in = openPackagedFile(imageName);
		}
		catch (FileNotFoundException e)
		{
			Log.e(TAG, e.getMessage());
			return null;
		}
		catch (Exception e)		// Catch errors from opening the package
		{
			Log.e(TAG, "Unable to open tile bitmap " + imageName, e);
			return null;
		}
		
		Bitmap bitmap;
		try
		{
			bitmap = BitmapFactory.decodeStream(in, null, null);
			if (bitmap == null)
				Log.e(TAG, "Unable to decode tile bitmap " + imageName);
		}
		catch (OutOfMemoryError e)
		{
			Log.e(TAG, "Unable to decode tile bitmap - out of memory");
			return null;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Unable to decode tile bitmap " + imageName, e);
			return null;
		}
		finally
		{
			// Close errors are ignored because the bitmap is already decoded.
			try { in.close(); } catch (IOException e) { }
		}
		
		return bitmap;
	}
	
	/**
	 * Describes a level of detail for the tile package
	 */
	public static class DetailLevel
	{
		/**
		 * A floating-point number specifying the scale relative to full-zoom. A scale of 1 means
		 * that bitmaps saved at this level hold 1 pixel for every pixel of the source image. A scale
		 * of 0.5 means that bitmaps are downsampled to half resolution.
		 */
		public float scale;
		
		/**
		 * A template used to construct tile file names for the current detail level.
		 */
		public String fileNamePattern;
		
		/**
		 * Holds the preview image path when the metadata gives no downsampleImage for this level.
		 */
		public String downsampleImageFileName;
		
		public DetailLevel(float scale, String fileNamePattern, String downsampleImageFileName)
		{
			this.scale = scale;
			this.fileNamePattern = fileNamePattern;
			this.downsampleImageFileName = downsampleImageFileName;
		}
	}
}
