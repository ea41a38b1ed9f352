/*
 * Creates and loads every setting group the client uses, each backed by the same IPersistentStore
 * under its own store id. The constructor builds nine handlers, exposes them through public fields
 * and also keeps them in an array, then calls read on each one in array order. reset walks the
 * same array. An exception from any read or reset propagates to the caller and stops the loop at
 * that handler.
 */
package org.zaldetia.alertclient.android.misc.settings;

import org.zaldetia.alertclient.android.misc.settings.persistence.IPersistentStore;
import org.zaldetia.alertclient.android.misc.settings.persistence.SettingHandler;

public class Settings {

	/**
	 * This array holds the same objects as the public fields below. The loops in readSettings and
	 * reset go only through this array, so a new handler must be added here as well.
	 */
	private SettingHandler[] m_settings;
	public AppInfo appInfo;
	public AccountInfo accountInfo;
	public ClientInfo userInfo;
	public DeviceInfo deviceInfo;
	public NetworkInfo networkInfo;
	public StatusInfo statusInfo;
	public SysLoggerInfo sysLogInfo;
	public BluetoothTagInfo bluetoothInfo;
	public LockScreenInfo lockScreenInfo;
	


	/**
	 * Each id is the decimal text of a different long, so no two handlers are given the same id.
	 */
	private final String CLIENT_STORE_ID = 
		Long.toString(6524076761669625445L);
	private final String NETWORK_STORE_ID = 
		Long.toString(6524076761669625446L);
	private final String ACCOUNT_STORE_ID = 
		Long.toString(6524076761669625447L);
	private final String APP_STORE_ID = 
		Long.toString(6524076761669625448L);
	private final String DEVICE_STORE_ID = 
		Long.toString(6524076761669625449L);
	private final String STATUS_STORE_ID =
		Long.toString(6524076761669625456L);
	private final String SYSLOG_STORE_ID =
		Long.toString(6524076761736734321L);
	private final String BTTAG_STORE_ID =
		Long.toString(6524076761736734322L);
	private final String LOCK_SCR_STORE_ID =
		Long.toString(6524076761736734323L);


	public Settings(IPersistentStore store) throws Exception {
		initialiseSettings(store);
	}
	private void initialiseSettings(IPersistentStore store) throws Exception{		
		// The array size must match the number of assignments below; an unfilled slot would stay
		// null and fail in readSettings.
		m_settings = new SettingHandler[9];
		m_settings[0]=accountInfo = new AccountInfo(store,ACCOUNT_STORE_ID);
		m_settings[1]=appInfo = new AppInfo(store,APP_STORE_ID);	
		m_settings[2]=userInfo = new ClientInfo(store,CLIENT_STORE_ID);
		m_settings[3]=deviceInfo = new DeviceInfo(store,DEVICE_STORE_ID);
		m_settings[4]=networkInfo = new NetworkInfo(store,NETWORK_STORE_ID);
		m_settings[5]=statusInfo = new StatusInfo(store,STATUS_STORE_ID);
		m_settings[6]=sysLogInfo = new SysLoggerInfo(store,SYSLOG_STORE_ID);
		m_settings[7]=bluetoothInfo = new BluetoothTagInfo(store,BTTAG_STORE_ID);
		m_settings[8]=lockScreenInfo = new LockScreenInfo(store,LOCK_SCR_STORE_ID);
		// Reading runs only after all nine slots are filled, so every handler exists before any of
		// them is read.
		readSettings();
	}

	private void readSettings() throws Exception{
		for (int i = 0; i < m_settings.length; i++) {				
			m_settings[i].read();					
		}		
	}
	/**
	 * Handlers are reset in the same order they are read, and an exception stops the later
	 * handlers from being reset.
	 */
	public void reset() throws Exception {
		for (int i = 0; i < m_settings.length; i++) {				
			m_settings[i].reset();				
		}		
	}
}
