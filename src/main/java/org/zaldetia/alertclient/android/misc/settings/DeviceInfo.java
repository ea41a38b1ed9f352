/*
 * Holds per-device values (a custom identifier, a SIM IMSI and two location-support flags) as one
 * persisted setting group, handing its XML reading and writing to DeviceInfoCoding through the
 * decodeInfo and encodeInfo overrides. The getters for both strings turn null into an empty
 * string, so callers never receive null from them.
 */
package org.zaldetia.alertclient.android.misc.settings;

import org.zaldetia.alertclient.android.misc.settings.coding.DeviceInfoCoding;
import org.zaldetia.alertclient.android.misc.settings.persistence.IPersistentStore;
import org.zaldetia.alertclient.android.misc.settings.persistence.SettingHandler;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

public class DeviceInfo extends SettingHandler {

	//info set by application at runtime
	public String m_sSimCardIMSI="";
	
	//info provided to application as input
	private String m_sCustomIdentifier;
	/**
	 * Both flags start false because they are plain booleans, and they stay false until a setter
	 * or the decoder changes them.
	 */
	private boolean networkLocationSupported;
	private boolean gpsLocationSupported;

	public DeviceInfo(IPersistentStore store, String settingsStoreId) {		
		super(store, settingsStoreId); 
	}
	/**
	 * Null is the unset state here, so a fresh instance returns "" rather than null.
	 */
	public String getCustomIdentifier(){
		if(m_sCustomIdentifier==null)
			return "";
		else
			return m_sCustomIdentifier;
	}
	public void setCustomIdentifier(String custom) {
		m_sCustomIdentifier=custom;
	}
	public String getSimCardIMSI() {
		if(m_sSimCardIMSI == null)
			return "";
		else
			return m_sSimCardIMSI;
	}
	public void setSimCardIMSI(String sSimCardIMSI) {
		m_sSimCardIMSI = sSimCardIMSI;
	}
	public boolean isNetworkLocationSupported() {		
		return networkLocationSupported;
	}
	public void setNetworkLocationSupported(boolean supported){
		networkLocationSupported=supported; 
	}
	public boolean isGpsLocationSupported() {
		return gpsLocationSupported;
	}
	public void setGpsLocationSupported(boolean supported){
		gpsLocationSupported=supported; 
	}
	
	@Override
	protected void decodeInfo(KXmlParser parser) throws Exception {
		// Parsing is done by DeviceInfoCoding, which is given this instance itself.
		DeviceInfoCoding.decodeDeviceSettings(parser, this);
	}
	@Override
	protected void encodeInfo(KXmlSerializer ser) throws Exception {
		DeviceInfoCoding.encodeDeviceSettings(ser, this);
	}
	
}
