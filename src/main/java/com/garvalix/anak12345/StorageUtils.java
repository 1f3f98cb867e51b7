/*
 * Two static checks of Environment's external storage state, one for reading and one for writing.
 */
package com.garvalix.anak12345;

import android.os.Environment;

/**
 * The state of the shared storage that downloads are kept in.
 */
public class StorageUtils {

	/** True when stored downloads can be read (storage mounted, possibly read-only). */
	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		// Any other state, such as unmounted, removed or shared, counts as not readable.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** True when downloads can be written (storage mounted read-write). */
	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
