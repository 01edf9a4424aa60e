package com.welledex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOTool
{
	/**
	* Copy data from the source input stream to the destination
	* output stream.
	* @param input Read from here
	* @param output Write to here
	*/ 
	public static void copyData(InputStream input, OutputStream output) throws IOException
	{
	    // Reads in 1 KB chunks until read returns -1. Neither stream is flushed or closed here, so
	    // the caller owns both.
	    byte[] buffer = new byte[1024];
	    int read;

	    while ((read = input.read(buffer)) != -1)
	        output.write(buffer, 0, read);
	}
	
	/**
	* Copies a file to another file.
	* @param src Source file
	* @param dest Destination file (will be created)
	* @throws IOException
	*/
	public static void copyFile(File src, File dest) throws IOException
	{
		InputStream is = new BufferedInputStream(new FileInputStream(src));
		// The destination is created, or truncated if it exists. Its parent directory must already
		// exist; if it cannot be opened, the source is closed before the error goes on.
		OutputStream os;
		try
		{
			os = new BufferedOutputStream(new FileOutputStream(dest));
		}
		catch(IOException e)
		{
			is.close();
			throw e;
		}

        try
        {
            // transfer bytes from the input file to the output file
            copyData(is, os);
        }
        finally
        {
            // close the files
            is.close();
            os.flush();
            os.close();
        }
	}

	/**
	* Loads a string from a given input stream, using the platform's default charset.
	* @param in The stream to read from.
	* @return The string read from the stream.
	* @throws IOException
	*/
	public static String readString(InputStream in) throws IOException
	{
	    // Decodes with the platform default charset, so the same bytes can yield different text on
	    // devices with different defaults. The input stream is left open.
	    ByteArrayOutputStream buf = new ByteArrayOutputStream();
	    
	    try
        {
	        copyData(in, buf);
	        buf.flush();
	        buf.close();

            return buf.toString();
        }
        finally
        {
        	buf.close();
        }
	}
	
	/**
	* Deletes the given directory and all of its contents
	* @param docDir The directory to delete
	* @throws IOException
	*/
	public static void deleteRecursively(File docDir) throws IOException
	{
		// Children are deleted before their parent because a directory can only be deleted once it
		// is empty.
		if (docDir.isDirectory())
        {
            for (File child : docDir.listFiles())
            {
            	IOTool.deleteRecursively(child);
            }
        }

        // A path that does not exist is not an error, since exists() guards the delete.
        if (docDir.exists() && !docDir.delete())
        {
            throw new IOException("Unable to delete " + docDir.getAbsolutePath());
        }
	}
	
	/**
	* Convenience method for traversing a directory structure and remove any directories that even transitively contain no files.
	* @param dir The root directory to begin from.
	*/
	public static void removeEmptyDirectoriesFromDirectory(File dir)
	{
		//This takes a breadth-first approach to scanning the tree, so that it can track the
		//transitive empty-ness of child directories.
		//contains entries of 'File' objects for each depth of the tree, including the root dir.
        final List<List<File>> dirsByDepth = new ArrayList<List<File>>();

		//add the root dir
        List<File> firstGen = new ArrayList<File>();
		// Level 0 holds only the root. The deletion pass below stops before level 0, so the root
		// itself is never deleted, even when empty.
		firstGen.add(dir);
        dirsByDepth.add(firstGen);

		//Scan down the tree breadth-first
		int depth = 0;
        // Collects every subdirectory level by level and stops at the first level with no
        // subdirectories.
        while (true)
        {
        	//Get folders at this depth
            List<File> depthDirs = dirsByDepth.get(depth);
            //Iterate through the folders at this depth to build a list ahead of the next depth
            List<File> nextDepth = new ArrayList<File>();
            for (final File dirAtDepth : depthDirs)
            {
            	//For each child...
                for (final File child : dirAtDepth.listFiles())
                {
                	//Only care about subdirectories for this
                    if (child.isDirectory())
                    {
                    	nextDepth.add(child);
                    }
                }
            }
            //If there are dirs next level down, add them to the master map then iterate to that next level
            if (!nextDepth.isEmpty())
			{
            	dirsByDepth.add(nextDepth);
                depth++;
            }
            //Once there's no more depth to traverse, we have a full map of the tree
            else
            {
            	break;
            }
        }
        
        //Iterate through the structure backwards, since empty-ness is transitive
        for (int i=dirsByDepth.size()-1; i>0; i--)
        {
			// Levels are visited deepest first, so deleting a directory's empty children can leave
			// it empty in time for its own check one level up. Example: in root/a/b with b empty,
			// b is removed, then a.
			List<File> depthDirs = dirsByDepth.get(i);
			//For each dir at this level...
			for (final File dirAtDepth : depthDirs)
			{
				//If it's actually a directory and empty...
				if (dirAtDepth.isDirectory() && dirAtDepth.listFiles().length == 0)
				{
					//Delete it! This will not delete non-empty dirs.
					dirAtDepth.delete();
				}
			}
	    }
	}
	
	/**
	* Convenience method for extracting a zip file to a directory.
	* @param zipFileToUnzip The zip file to extract.
	* @param targetDirectory The target directory, which must already exist.
	* @throws IOException
	*/
	public static void unzip(File zipFileToUnzip, File targetDirectory) throws IOException
    {
    	// Closing the ZipInputStream in finally also closes the file stream it wraps.
    	ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileToUnzip)));
    	try
    	{
    		unzip(zis, targetDirectory);
    	}
    	finally
    	{
    		zis.close();
    	}
    }
	
	/**
	* Convenience method for extracting a zip stream to a directory.
	* @param zis The zip stream to extract.
	* @param targetDirectory The target directory, which must already exist.
	* @throws IOException
	*/
	public static void unzip(ZipInputStream zis, File targetDirectory) throws IOException
	{
        if (targetDirectory.isDirectory())
        {
    		ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null)
            {
                File path = new File(targetDirectory, ze.getName());

                //Refuse entries that would end up outside the target directory
                String targetPath = targetDirectory.getCanonicalPath();
                String entryPath = path.getCanonicalPath();
                // Canonical paths resolve '..' segments and symbolic links. Appending the
                // separator stops a sibling such as /out2 from passing as inside /out. An entry
                // that resolves to the target itself, such as './', is allowed.
                if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator))
                {
                    throw new IOException("Zip entry lies outside the target directory: " + ze.getName());
                }

                //Create directory
                if (ze.isDirectory())
                {
                    // mkdirs also creates missing parents. Its return value is ignored, so an
                    // existing directory is fine.
                    path.mkdirs();
                }
                //Unzip file
                else
                {
                    //If the parent directory doesn't exist, create it
                    File parentDir = path.getParentFile();
                    // Needed because a file entry may come before the entry for its directory, or
                    // have no directory entry at all.
                    parentDir.mkdirs();

                    //Extract file
                    FileOutputStream fout = new FileOutputStream(path);
                	try
                	{
                		// Copies only to the end of the current entry, where ZipInputStream
                		// reports -1. Only fout is closed, so the zip stream can move on to the
                		// next entry.
                		IOTool.copyData(zis, fout);
                	}
                	finally
                	{
                		fout.close();
                	}
                }
            }
        }
        else
        {
        	// Thrown before any entry is read, so nothing is extracted.
        	throw new RuntimeException("The targetDirectory must be an existing directory");
        }
    }
	
	/**
	* Convenience method for calculating a hash of a file's contents. Appropriate for finding a unique ID
	* for the contents of a file, irrespective of its absolute path.
	* @param file The file to read from.
	* @return The MD5 hash.
	* @throws IOException 
	*/
	public static String getMD5Hash(File file) throws IOException, FileNotFoundException
	{
		// This overload opens and closes the file itself. The stream overload leaves its stream
		// open.
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try
		{
			return getMD5Hash(in);
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	* Convenience method for calculating a hash of the input stream. Appropriate for finding a unique ID
	* for the contents of a file, irrespective of its absolute path.
	* @param inputStream The stream to read from.
	* @return The MD5 hash.
	*/
	public static String getMD5Hash(InputStream inputStream) throws IOException
    {
    	MessageDigest md = null;
		try
		{
			// Every Java platform must provide MD5, so the catch below is not expected to run.
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			//This should never happen
			throw new RuntimeException("MD5 hashing is not available on this system", e);
		}

		int bytesRead = 0;
		byte[] buffer = new byte[8192]; //Arbitrarily large enough
		while ((bytesRead = inputStream.read(buffer)) > 0)
		{
			md.update(buffer, 0, bytesRead);
		}
				
		// MD5 yields 16 bytes, so the result is always 32 uppercase hex characters. An empty
		// stream still gives a full-length hash.
		byte[] hashBytes = md.digest();
		return bytesToHex(hashBytes);
    }
	
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	* Convenience method for converting binary bytes to a hex string.
	* @param bytes the bytes to translate
	* @return the hex string
	*/
	public static String bytesToHex(byte[] bytes)
	{
        // Two characters per byte. An empty array gives an empty string.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ )
        {
        	// Masking with 0xFF undoes sign extension: the byte -1 becomes 255 and gives 'F','F'.
        	// Unmasked, val >>> 4 would index far past the table. Example: 0x3C gives '3' then
        	// 'C'.
        	int val = bytes[j] & 0xFF;
        	hexChars[j * 2] = hexArray[val >>> 4];
            hexChars[j * 2 + 1] = hexArray[val & 0x0F];
        }
        return new String(hexChars);
    }
}
