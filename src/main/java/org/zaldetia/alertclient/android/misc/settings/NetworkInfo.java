/*
 * Holds runtime network coverage state (whether the device is in coverage, a coverage time value
 * and a flag for whether the latest change was reported) as a persisted setting group.
 * NetworkInfoCoding handles its XML form.
 */
package org.zaldetia.alertclient.android.misc.settings;

import org.zaldetia.alertclient.android.misc.settings.coding.NetworkInfoCoding;
import org.zaldetia.alertclient.android.misc.settings.persistence.IPersistentStore;
import org.zaldetia.alertclient.android.misc.settings.persistence.SettingHandler;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

public class NetworkInfo extends SettingHandler {

	//info set by application at runtime
	private boolean inCoverage = false;
	/**
	 * A fresh instance starts out of coverage, with time 0 and coverageChangeReported already
	 * true.
	 */
	private long coverageTime = 0;
	private boolean coverageChangeReported = true;

	public NetworkInfo(IPersistentStore store, String settingsStoreId) {		
		super(store, settingsStoreId); 
	}

	/**
	 * The value is stored as given, with no check on sign or range.
	 */
	public void setCoverageTime(long coverageTime_) {
		coverageTime = coverageTime_;
	}

	public long getCoverageTime() {
		return coverageTime;
	}


	public void setInCoverage(boolean inCoverage_) {
		inCoverage = inCoverage_;
	}

	public boolean getInCoverage() {
		return inCoverage;
	}

	public void setCoverageChangeReported(boolean coverageChangeReported_) {
		coverageChangeReported = coverageChangeReported_;
	}

	public boolean getCoverageChangeReported() {
		return coverageChangeReported;
	}

	@Override
	protected void decodeInfo(KXmlParser parser) throws Exception {
		// Parsing is done by NetworkInfoCoding, which is given this instance.
		NetworkInfoCoding.decodeNetworkInfo(parser, this);
	}
	@Override
	protected void encodeInfo(KXmlSerializer ser) throws Exception {
		NetworkInfoCoding.encodeNetworkInfo(ser, this);		
	}
}
