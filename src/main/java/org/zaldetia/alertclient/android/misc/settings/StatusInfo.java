/*
 * Holds the status collections provided at runtime and persists them through StatusTypesCoding.
 * The collection is null until a setter or the decoder supplies one, and replacing it first clears
 * the types held by the old instance.
 */
package org.zaldetia.alertclient.android.misc.settings;

import org.zaldetia.alertclient.android.misc.settings.coding.StatusTypesCoding;
import org.zaldetia.alertclient.android.misc.settings.persistence.IPersistentStore;
import org.zaldetia.alertclient.android.misc.settings.persistence.SettingHandler;
import org.zaldetia.alertclient.android.status.StatusCollections;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

public class StatusInfo extends SettingHandler {

	//info provided at runtime
	private StatusCollections m_statusCollections;

	public StatusInfo(IPersistentStore store, String settingsStoreId) {		
		super(store, settingsStoreId); 
	}
	public StatusCollections getStatusCollections() {		
		return m_statusCollections;
	}
	/**
	 * This returns false both when no collection is held and when the held collection has no
	 * status types.
	 */
	public boolean hasStatusTypes() {
		return (m_statusCollections != null && m_statusCollections.getAllStatusTypes().size()>0);
	}

	/**
	 * The old collection is cleared first, then a new empty one is installed, so
	 * getStatusCollections returns non-null afterwards.
	 */
	public void clearStatusCollections() {
		if(m_statusCollections != null) 
			m_statusCollections.clearStatusTypes();
		m_statusCollections = new StatusCollections();
	}
	/**
	 * Passing the instance already held clears its types before it is stored again, and passing
	 * null leaves no collection held.
	 */
	public void setStatusCollections(StatusCollections statusCollections) {	
		if(m_statusCollections != null) 
			m_statusCollections.clearStatusTypes();

		m_statusCollections = statusCollections;
	}

	@Override
	protected void decodeInfo(KXmlParser parser) throws Exception {
		// Parsing is done by StatusTypesCoding, which is given this instance.
		StatusTypesCoding.decodeStatusTypes(parser, this);
	}
	@Override
	protected void encodeInfo(KXmlSerializer ser) throws Exception {
		StatusTypesCoding.encodeStatusInfo(ser, this);
	}

}
