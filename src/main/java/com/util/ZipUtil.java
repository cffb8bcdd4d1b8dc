/*
 * Compresses and extracts ZIP data. zipString and unzipString round-trip a string through an
 * in-memory archive with one entry. zip packs files by base name into one archive. unzip extracts
 * an archive under a target folder after checkEntryName confirms that each entry resolves inside
 * that folder. Strings are converted with the platform default charset in both directions, so a
 * round trip depends on both sides using the same default.
 */
package com.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil 
{	
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Zips an input string
	 * @param input - a string that needs to be zipped
	 * @return zipped string in bytes
	 * @throws IOException
	 */
	public static byte[] zipString(String input) throws IOException
	{
	    //The String that is being zipped
	    final String text = input;
	    
	    //A ByteArrayOutputStream is used because we do not have a filename
	    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
	    ZipOutputStream zipOutput = new ZipOutputStream(byteOutput);
	    zipOutput.putNextEntry(new ZipEntry("zipped_xml"));
	    zipOutput.write(text.getBytes());
	    zipOutput.flush();
	    // Closing writes out the entry and the archive's central directory, so it must come before
	    // toByteArray or the returned bytes would be incomplete.
	    zipOutput.close();

	    //Get the bytes
	    byte[] compressed = byteOutput.toByteArray();

	    byteOutput.close();
	    
	    return compressed;
	}
	
	/**
	 * Unzips a zipped input string
	 * @param zipped - byte representation of a zipped bytes
	 * @return unzipped input string
	 * @throws IOException
	 */
	public static String unzipString(byte[] zipped) throws IOException
	{ 
	    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(zipped), BUFFER_SIZE));
	    ZipEntry ze;
	    try 
	    {
	    	// A malformed header surfaces as an unchecked RuntimeException instead of the declared
	    	// IOException.
	    	ze = zis.getNextEntry();
	    } catch (ZipException e) {
	        throw new RuntimeException(e);
	    }
	    // Only the first entry is read; an archive with no entries yields null.
	    if(ze != null) 
	    {
	    	try
	    	{
		        ByteArrayOutputStream output = new ByteArrayOutputStream();

		        int count;
		        byte[] data = new byte[BUFFER_SIZE];
		        
		        while ((count = zis.read(data, 0, BUFFER_SIZE)) > 0) 
		        {
			            output.write(data, 0, count);
		        }
		        
		        output.flush();

		        // Get the full bytes
		        byte[] zippedBytes = output.toByteArray();

		        output.close();
		        
		        return new String(zippedBytes);
	    	} finally {
	    		zis.close();
	    	}
	    }
	    
	    zis.close();
	    
	    return null;
	}
	
	/**
     * Zips the given files into a zip file at toLocation
     */
    public static void zip(String[] _files, String toLocation) throws IOException 
    {
        BufferedInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(toLocation)));
        try 
        {
        	byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < _files.length; i++) 
            {
            	FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try 
                {
                    // The entry name is the text after the last '/', so only '/' separators are
                    // stripped. Two files with the same base name make putNextEntry throw a
                    // ZipException for the duplicate.
                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) 
                    {
                    	out.write(data, 0, count);
                    }
                }
                finally 
                {
                    origin.close();
                }
            }
        } 
        finally 
        {
            out.close();
        }
    }

    /**
     * Extracts a zip file to a location; entries are written inside the target folder, their
     * folders created as needed
     */
    public static void unzip(String _zipFile, String _targetLocation) throws IOException
    {

        //create target location folder if not exist
        byte[] buffer = new byte[BUFFER_SIZE];
        File f = new File(_targetLocation);
        // The target folder is created when it is missing, so entries can be resolved against it.
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
                new FileInputStream(_zipFile), BUFFER_SIZE));
        try
        {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null)
            {
                // Checked before any file for this entry is written, so an entry such as "../x"
                // aborts extraction with an IOException; entries extracted before it remain on
                // disk.
                checkEntryName(f, ze.getName());
                String path = new File(f, ze.getName()).getPath();
                if (ze.isDirectory()) {
                    File unzipFile = new File(path);
                    if (!unzipFile.isDirectory()) {
                        unzipFile.mkdirs();
                    }
                } else {

                    // unzip the file
                    new File(path).getParentFile().mkdirs();
                    // An existing file is overwritten, not appended to.
                    FileOutputStream out = new FileOutputStream(path, false);
                    BufferedOutputStream bout = new BufferedOutputStream(out, BUFFER_SIZE);
                    try
                    {
                        int read = 0;
                        while ((read = zin.read(buffer, 0, BUFFER_SIZE)) != -1)
                        {
                            bout.write(buffer, 0, read);
                        }

                        zin.closeEntry();
                    }
                    finally
                    {
                        bout.flush();
                        bout.close();
                    }
                }
            }
        }
        finally
        {
            zin.close();
        }
    }

    private static void checkEntryName(File target, String name) throws IOException
    {
        // Both paths are made canonical before the prefix comparison, which resolves ".." and,
        // where the platform supports it, symbolic links.
        String basePath = target.getCanonicalPath();
        String entryPath = new File(target.getCanonicalFile(), name).getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/out2/x" from passing as inside
        // "/data/out". An entry that resolves to the target folder itself is allowed.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target location: " + name);
        }
    }
}
