package org.zaldetia.alertclient.android.misc.settings.coding;

import org.zaldetia.alertclient.android.misc.settings.NetworkInfo;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

/**
 * Network settings encoding class
 */
public class NetworkInfoCoding extends ClientAttributes {
	
	/**
	 * Element indicating encoded parent setting
	 */
	protected static final String ELEMENT_NETWORK_INFO = "network-info"; //$NON-NLS-1$

	/**
	 * Attribute index for Out of coverage time attribute
	 */
	public static final int ATTRIBUTE_OUT_OF_COVERAGE_TIME = 0;

	/**
	 * Attribute index for In coverage attribute
	 */
	public static final int ATTRIBUTE_IN_COVERAGE = 1;

	/**
	 * Attribute index for out of coverage reported attribute
	 */
	public static final int ATTRIBUTE_OUT_OF_COVERAGE_REPORTED = 2;

	/**
	 * Referenced settings class
	 */
	NetworkInfo m_networkInfo;

	/**
	 * Referenced settings member
	 */
	private boolean inCoverage;

	/**
	 * Referenced setting member
	 */
	private long outOfCoverageTime;

	/**
	 * Referenced setting member
	 */
	private boolean outOfCoverageReported;

	/**
	 * Constructor
	 * @param setting
	 * Settings reference
	 */
	public NetworkInfoCoding(NetworkInfo setting) {
		// The reference is read lazily by getValue. A null setting is used only for name lookups
		// during decoding.
		this.m_networkInfo = setting;
		// The order must match the index constants, where out-coverage-time is 0 and in-coverage
		// is 1. The switch in getValue lists these out of order, but that is harmless.
		ATTRIBUTES = new String[] { "out-coverage-time", //$NON-NLS-1$
									"in-coverage", //$NON-NLS-1$
									"out-coverage-reported"}; //$NON-NLS-1$
	}
	
	/**
	 * Gets attribute value.
	 * 
	 * @param iAttribute attribute index to return
	 * @return attribute value
	 */
	public String getValue(int iAttribute) {
		// Any index other than 0, 1 or 2 returns null.
		switch (iAttribute) {
			case ATTRIBUTE_IN_COVERAGE: return Boolean.toString(m_networkInfo.getInCoverage());
			case ATTRIBUTE_OUT_OF_COVERAGE_TIME: return Long.toString(m_networkInfo.getCoverageTime());
			case ATTRIBUTE_OUT_OF_COVERAGE_REPORTED: return Boolean.toString(m_networkInfo.getCoverageChangeReported());
		}
		// Return null
		return null;
	}
	
	/**
	 * Method to encode network info to XML
	 * @param serializer
	 * @param networkInfo
	 * @throws Exception
	 */
	public static void encodeNetworkInfo(KXmlSerializer serializer, NetworkInfo networkInfo) throws Exception {
		// Network info start element
		serializer.startTag(null, ELEMENT_NETWORK_INFO);
		setElementAttributes(serializer, new NetworkInfoCoding(networkInfo));
		// Network info end element
		serializer.endTag(null, ELEMENT_NETWORK_INFO);
	}
	
	/**
	 * Method to code network info into network settings
	 * @param pullParser
	 * @param networkInfo
	 * @throws Exception
	 */
	public static void decodeNetworkInfo(KXmlParser pullParser, NetworkInfo networkInfo) throws Exception {
		// Expect start tag event
		pullParser.require(KXmlParser.START_TAG, null, ELEMENT_NETWORK_INFO);
		// Attributes are read while the parser is on the start tag, then it moves to the end tag.
		decodeNetworkSettings(pullParser, networkInfo);
		pullParser.nextTag();
		// Expect end tag event
		pullParser.require(KXmlParser.END_TAG, null, ELEMENT_NETWORK_INFO);
	}
	
	/**
	 * Decode network settings
	 * 
	 * @param kpXmlPullParser 
	 * TAP data parser
	 * @param networkInfo is decoded to
	 */
	private static void decodeNetworkSettings(KXmlParser kpXmlPullParser, NetworkInfo networkInfo) {
		NetworkInfoCoding info = new NetworkInfoCoding(null);
		// A missing or malformed time falls back to 0.
		try { networkInfo.setCoverageTime(Long.parseLong(kpXmlPullParser.getAttributeValue(null, info.getName(ATTRIBUTE_OUT_OF_COVERAGE_TIME)))); }
		catch (Exception ex) { networkInfo.setCoverageTime(0L); }
		// Boolean.parseBoolean does not throw, and it returns false for null or anything other
		// than "true" in any letter case. So the catch is effectively unreachable, and a missing
		// value gives false.
		try { networkInfo.setInCoverage(Boolean.parseBoolean(kpXmlPullParser.getAttributeValue(null, info.getName(ATTRIBUTE_IN_COVERAGE)))); }
		catch (Exception ex) { networkInfo.setInCoverage(false); }
		// As above, a missing attribute yields false, not the true set in the catch.
		try { networkInfo.setCoverageChangeReported(Boolean.parseBoolean(kpXmlPullParser.getAttributeValue(null, info.getName(ATTRIBUTE_OUT_OF_COVERAGE_REPORTED)))); }
		catch (Exception ex) { networkInfo.setCoverageChangeReported(true); }
	}
}
