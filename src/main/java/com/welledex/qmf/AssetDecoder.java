package com.welledex.qmf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * Loads the installed asset files of the data set (photos, thumbnails, icons) by file name.
 * Each load gives null when the file is not installed or cannot be decoded.
 */
public class AssetDecoder
{
	private final Context context;

	public AssetDecoder(Context context)
	{
		this.context = context;
	}

	public Uri getAssetUri(String fileName)
	{
		return Uri.fromFile(DataStoreManager.getInstance().getAssetFile(fileName));
	}

	/**
	 * Decodes an image asset at its own pixel size.
	 */
	public Bitmap loadImageAssetBitmap(String fileName)
	{
		return decode(fileName, new BitmapFactory.Options());
	}

	/**
	 * Decodes an icon asset drawn for the baseline screen density, scaled to this screen's.
	 */
	public Bitmap loadImageAssetBitmapWithDensity(String fileName)
	{
		return loadImageAssetBitmapWithDensity(fileName, DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Decodes an image asset drawn for the given screen density, scaled to this screen's.
	 */
	public Bitmap loadImageAssetBitmapWithDensity(String fileName, int density)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = density;
		options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
		return decode(fileName, options);
	}

	/**
	 * An image asset as a drawable with its bounds set, as HTML image getters need it.
	 */
	public Drawable loadImageAsset(String fileName)
	{
		Bitmap bitmap = loadImageAssetBitmapWithDensity(fileName);
		if(bitmap == null)
			return null;
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}

	private Bitmap decode(String fileName, BitmapFactory.Options options)
	{
		if(fileName == null || fileName.length() == 0)
			return null;
		File file = DataStoreManager.getInstance().getAssetFile(fileName);
		if(!file.isFile())
			return null;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
