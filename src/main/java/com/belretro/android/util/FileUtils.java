package com.belretro.android.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * This class provides functionality for managing file system related actions. 
 *
 */
public class FileUtils {

	private static final String TAG = FileUtils.class.getSimpleName();
	
	/**
	 * Reads a string from an input stream. Will return empty string
	 * if there are any problems Will automatically close input stream
	 * 
	 * @param in The input stream
	 * @return The string value
	 */
	public static String readStringFromInputStream(InputStream in) {
		StringBuilder sb = new StringBuilder();
		
		if (in != null) {
			try {
				// Lines are rejoined with "\n", so "\r\n" endings become "\n" and a trailing
				// newline is always added, even when the stream did not end with one.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	
				String line = null;
				while ((line = reader.readLine()) != null) {
				    sb.append(line).append("\n");
				}
			}
			catch (IOException e) {
				// On a read failure the lines read so far are still returned, so the caller cannot
				// tell partial content from the whole.
				e.printStackTrace(); // Just dump out the error
			}
			finally {
				try {
					// The stream is closed here on every path, so callers must not reuse it.
					in.close();
				}
				catch (IOException e) {
					Log.e(TAG, "Error converting stream to string", e);
				}
			}
		}
		
		return sb.toString();
	}

	/**
	 * Checks if given file exists, if so delete it, otherwise do nothing
	 * @param filename The filename used to check
	 */
	public static void deleteFileIfExists(String filename){
		// A null name is only logged, and no exception reaches the caller.
		if (filename == null){
			Log.e(TAG, "File did not exist.");
		}
		else{
			File file = new File(filename);
			deleteFileIfExists(file);
		}
	}
	
	/**
	 * Checks if given file exists, if so delete it, otherwise do nothing
	 * @param file Used to check
	 */
	public static void deleteFileIfExists(File file){
		if (file == null){
			Log.e(TAG, "File did not exist.");
		}
		else{
			try {
				if (file.exists()) {
					// The result of delete() is not checked, so a file that cannot be removed is
					// passed over silently.
					file.delete();
				}
			}
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * This method prints the users various file systems and the
	 * amount of bytes left free on each one. Used to debug when
	 * trying to uncover file system errors
	 */
	public static void getFileSystemInfo(){
	
		String downloadCacheDir = Environment.getDownloadCacheDirectory().getAbsolutePath();
		StatFs statFs = new StatFs(downloadCacheDir);
		// Free bytes are available blocks times the block size, for example 1000 blocks of 4096
		// bytes gives 4,096,000.
		int downloadCacheBytesFree = statFs.getAvailableBlocks() * statFs.getBlockSize();
	
		String dataDir = Environment.getDataDirectory().getAbsolutePath();
		statFs = new StatFs(dataDir);
		int dataDirBytesFree = statFs.getAvailableBlocks() * statFs.getBlockSize();
	
		// The state string is logged as-is. The StatFs call below is made whatever that state is.
		String externalStorageState = Environment.getExternalStorageState();
	
		String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		statFs = new StatFs(externalStorageDir);
		int externalStorageBytesFree = statFs.getAvailableBlocks() * statFs.getBlockSize();
	
		String rootDir = Environment.getRootDirectory().getAbsolutePath();
		statFs = new StatFs(rootDir);
		int rootBytesFree = statFs.getAvailableBlocks() * statFs.getBlockSize();
	
		Log.d("FileSystemInfo:downloadCacheDir:", downloadCacheDir);
		Log.d("FileSystemInfo:downloadCacheBytesFree:", downloadCacheBytesFree + "");
		Log.d("FileSystemInfo:dataDir:", dataDir);
		Log.d("FileSystemInfo:dataDirBytesFree:", dataDirBytesFree + "");
		Log.d("FileSystemInfo:externalStorageState:", externalStorageState);
		Log.d("FileSystemInfo:externalStorageBytesFree:", externalStorageBytesFree + "");
		Log.d("FileSystemInfo:externalStorageDir:", externalStorageDir);
		Log.d("FileSystemInfo:dataDirBytesFree:", dataDirBytesFree + "");
		Log.d("FileSystemInfo:rootDir:", rootDir);
		Log.d("FileSystemInfo:rootBytesFree:", rootBytesFree + "");
	}
	
	/**
	 * Deletes the specified directory. If the directory contains
	 * any subdirectories, the method will recursively delete
	 * them as well. 
	 * @param path The directory to delete
	 * @return Was the delete sucessful?
	 */
	public static boolean deleteDirectory(File path) {
		Log.i(TAG, "Deleting directory: " + path.getAbsolutePath());
        if( path.exists() ) {
          File[] files = path.listFiles();

          // Subdirectories are emptied by the recursive call before their own delete, because a
          // directory can only be removed once it is empty.
          for(int i=0; i<files.length; i++) {
             if(files[i].isDirectory()) {
               deleteDirectory(files[i]);
             }
             else {
               files[i].delete();
             }
          }
        }
        // The result reflects only the top directory's delete, and a failed child delete shows up
        // here as false.
        return( path.delete() );
      }
	
	/**
	 * Calculate the size of a directory
	 * 
	 * @param dir - name of the directory to analyse
	 * @return directory size in bytes
	 */
	public static long getFolderSize(File dir) {
		long size = 0;
		try {
			File[] fileList = dir.listFiles();
			// Sizes are summed recursively; directory entries themselves add nothing, only file
			// lengths do.
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size += getFolderSize(fileList[i]);
				}
				else {
					size += fileList[i].length();
				}
			}
		}
		catch (Throwable e) {
			// Throwable is caught so that any failure, including a listFiles() result of null,
			// reports -1 rather than a partial total.
			ExceptionUtils.caughtThrowable(e, "FileUtils.getFolderSize");
			size = -1;
		}
		return size;
	}
	
	/**
	 * Will check if there is an sd folder on the external storage device
	 * and if it can be written to. If it can be written to, it will make
	 * a folder in this directory named MOG. If this is called more than
	 * once after the folder is created it will not perform any actions
	 * 
	 * @return True if an sd folder was detected and MOG was made
	 */
	public static boolean hasSecondaryStorage() {
		
		File file = new File(Environment.getExternalStorageDirectory(),"sd");

		if (file.exists() && file.canWrite()){
			// sd file is there, and can be written to
			
			File MOGFile = new File(file, "MOG");
			if (!MOGFile.exists()){
				//MOG folder does not yet exist
				MOGFile.mkdir();
			}
			
			// if this fails we do not care
			createNoMediaFile(MOGFile);

			// This is true whenever "sd" exists and is writable, even if mkdir or the .nomedia
			// file fails.
			return true;
			
		} else {
			// no sd dir or it is not writable
			return false;
		}
	}
	
	/**
	 * Low level method to create the .nomedia file in the root of the 
	 * passed folder. 
	 *   
	 * @param folder
	 */
	protected static void createNoMediaFile(File folder) {
		File noMedia = new File(folder, ".nomedia");
		if (!noMedia.exists()) {
			try { 
				// A ".nomedia" file tells the Android media scanner to skip this folder, so cached
				// files stay out of media libraries.
				noMedia.createNewFile();
			}
			catch(IOException ioe){
				Log.d(TAG, "Error: creating .nomedia file.");
			}
		}
	}
	
	/**
	 * Will create the specified directory on the phones native external
	 * storage. If secondary storage is forced or preferred and available,
	 * the directory is created there as well and that one is returned.
	 * If another directory with the same name already exists no action
	 * will be taken (can still be used as a way to get the directory if
	 * already created) 
	 * @param dirName The dir name
	 * @param general A flag forcing the use of secondary storage if it is available
	 * @return The file of the new or existing dir
	 */
	public static File createDirectory(String dirName, boolean general, Context context) {
		
		/* Create the dir on native storage */
		File MOG = new File(Environment.getExternalStorageDirectory(), dirName);
		if (!MOG.exists()){
			MOG.mkdir();
		}
		
		/* Create nomedia for native storage dir */
		createNoMediaFile(MOG);
		
		/* Create on secondary storage, if enabled and available */
		boolean create = "true".equals(Preferences.get(context, "preferSecondarySDCard"));
		// Either the flag or the "preferSecondarySDCard" preference enables this. The string
		// compare treats a missing preference as false.
		if (general || create) {
			
			//check if there is a second non emulated sd which is writable to use for download
			File file = new File(Environment.getExternalStorageDirectory(),"sd");
			if (file.exists() && file.canWrite()) {
				
				//sd file is there, and can be written to
				MOG = new File(file, dirName);
					
				if (!MOG.exists()) {
					//folder does not yet exist
					MOG.mkdir();
				}
				
				/* Create nomedia for secondary storage dir */
				createNoMediaFile(MOG);
			}
		}
		// This is the secondary-storage directory when one was set up above, otherwise the native
		// one, which is always created first.
		return MOG;
	}
	
	/**
	 * Will copy the source to that destination as well as perform all required closing,
	 * flushing, clearing, etc, of streams. 
	 * @param src Original file from which to copy from
	 * @param dst Destination file to copy to
	 * @return If the copy was successful
	 */
	public static boolean copyFile(File src, File dst) {
		
		byte[] buf = new byte[1024];
		int len;
		InputStream in; 
	    OutputStream out;
	    
	    try {
			in = new FileInputStream(src);
			// FileOutputStream truncates an existing destination, so a copy that fails partway
			// leaves dst shortened.
			out = new FileOutputStream(dst);
		
		} catch (FileNotFoundException e){
			Log.d(TAG, "File not found exception: " +e.toString());
			return false;
		}
	    
	    try {
			// read() returns -1 at end of stream; copying goes in 1024-byte chunks until then.
			while ((len = in.read(buf)) > 0) {
			    out.write(buf, 0, len);
			}
				
		} catch (IOException e){
			Log.d(TAG, "Problem found copying file: " + e.toString());
			return false;
		}
	    
	    try {
		    in.close();
		    // Closing the output flushes it, so the copy only counts as successful once both
		    // closes succeed.
		    out.close();
	    
	    } catch (IOException e){
			Log.d(TAG, "Problem found closing file: " + e.toString());
			return false;
		}
	    
	    return true;
	}
	
	/** 
	 * Looks for the extension on the given filename.
	 * 
	 * @param filename	
	 * @return returns null if no extension was found
	 */
	public static String getFileExtension(String filename) {
		String extension = null;
		
		if (filename != null) {
			int mid = filename.lastIndexOf('.');
			
			if (mid > 0) {
				// A dot at index 0 does not count, so ".nomedia" yields null, while "a.tar.gz"
				// yields "gz" and "song." yields an empty string.
				extension = filename.substring(mid + 1, filename.length());
			}
		}
		
		return extension;
	}
	
	/** 
	 * Looks for the extension on the given file's name.
	 * 
	 * @param file	
	 * @return returns null if no extension was found
	 */
	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}	
}
