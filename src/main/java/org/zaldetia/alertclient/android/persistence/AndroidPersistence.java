/*
 * Stores each piece of data as a byte array in an app-private file named by
 * SETTING_FILENAME_PREFIX plus the resource name. readData loads that whole file back as a byte
 * array, and deleteData removes it. Only byte arrays are written; other objects are dropped
 * without any error.
 */
package org.zaldetia.alertclient.android.persistence;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.zaldetia.alertclient.android.misc.settings.persistence.IPersistentStore;

public class AndroidPersistence implements IPersistentStore {

	// Prefix for the names of the files holding stored data
	final String SETTING_FILENAME_PREFIX = "alertClient_";
	Context context;
	
	public AndroidPersistence(Context context) {
		this.context = context;
	}

	// Write the data to its own private file
	public void saveData(String p_sResource, Object p_oData) throws Exception {
		// Any non-byte[] value returns quietly without touching an existing file, so callers get
		// no sign that nothing was saved.
		if (!(p_oData instanceof byte[])) {
			// Erm, it is something we don't understand
			return;
		}
		// MODE_PRIVATE replaces any earlier file of the same name, so each save fully overwrites
		// the resource.
		FileOutputStream outputStream = context.openFileOutput(SETTING_FILENAME_PREFIX + p_sResource, Context.MODE_PRIVATE);
		byte[] sSettings = (byte[])p_oData;
		outputStream.write(sSettings);
		outputStream.close();
    }
	
	public Object readData(String p_sResource) throws Exception {
		// A resource that was never saved makes openFileInput throw FileNotFoundException, and
		// that reaches the caller.
		FileInputStream inputStream = context.openFileInput(SETTING_FILENAME_PREFIX + p_sResource);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    int len;
	    try {
		    // Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte file takes
		    // three reads of 1024, 1024 and 452.
		    while (-1 != (len = inputStream.read(buffer, 0, buffer.length))) {
		    	bos.write(buffer, 0, len);
		    }
	    }
	    catch (Exception exception) {
	    	throw exception;
	    }
	    finally {
	    	if (inputStream != null) {
	    		inputStream.close();
	    	}
	    }
	    byte[] data = bos.toByteArray();	    
	    return data;
	}	
	public void deleteData(String p_sResource) throws Exception {
		try {
			// Context.deleteFile returns false rather than throwing for a missing file, and that
			// result is ignored here.
			context.deleteFile(SETTING_FILENAME_PREFIX + p_sResource);
		}
		catch (Exception exception) {
			throw exception;
		}
	}	
}
