package org.zaldetia.alertclient.android.misc.settings.coding;

import java.io.IOException;

import org.zaldetia.alertclient.android.misc.settings.AccountInfo;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;
import org.zaldetia.alertclient.android.xml.XmlPullParserException;

/**
 * User restriction attributes
 */
public class RestrictionAttributes extends ClientAttributes {

	/**
	 * Restriction element
	 */
	private static final String ELEMENT_RESTRICTION = "restriction"; //$NON-NLS-1$
	
	/**
	 * Restriction type attribute
	 */
	protected static final int ATTRIBUTE_RESTRICTION = 0;

	/**
	 * Restriction active attribute
	 */
	protected static final int ATTRIBUTE_RESTRICTED = 1;

	/**
	 * Restriction detail attribute
	 */
	protected static final int ATTRIBUTE_DESC = 2;

	/**
	 * Restrictions element
	 */
	public static final String ELEMENT_RESTRICTIONS = "restrictions"; //$NON-NLS-1$

    /**
     * Referenced restriction index
     */
    int m_iRestriction;

	/**
	 * Referenced account settings
	 */
	AccountInfo m_accountSettings;

	/**
	 * Constructor
	 * 
	 * @param iResIndex
	 *            Restriction index
	 * @param accountSettings
	 *            Account settings reference
	 */
	public RestrictionAttributes(int iResIndex, AccountInfo accountSettings) {
		// The restriction index is taken from the encode loop, or is -1 when the instance is used
		// only for name lookups.
		m_iRestriction = iResIndex;
		m_accountSettings = accountSettings;
		ATTRIBUTES = new String[] { "RESTRICTION", //$NON-NLS-1$
									"RESTRICTED", //$NON-NLS-1$
									"DESC"}; //$NON-NLS-1$
	}

	/**
	 * A null account reference makes every attribute return null.
	 */
	@Override
	/**
	 * Gets attribute value.
	 * 
	 * @param iAttribute
	 *            attribute index to return
	 * @return attribute value
	 */
	public String getValue(int iAttribute) {
		// Check settings
		if (m_accountSettings == null)
			// Invalid reference
			return null;
		// Get specified attribute
		switch (iAttribute) {
			// The index is written even if it lies outside USER_RESTRICTIONS, because this case
			// has no bounds check.
			case ATTRIBUTE_RESTRICTION:
				// Get restriction index value
				return Integer.toString(m_iRestriction);

			// The bounds check ensures that getUserRestriction is called only for 0 through
			// USER_RESTRICTIONS.length - 1.
			case ATTRIBUTE_RESTRICTED:
				if ((m_iRestriction >= 0) && (m_iRestriction < AccountInfo.USER_RESTRICTIONS.length))
					// Get restricted value
					return m_accountSettings.getUserRestriction(m_iRestriction) ? "true" //$NON-NLS-1$
							: "false"; //$NON-NLS-1$
				// This repeats the condition just tested and returned on, so it can never be true
				// at this point.
				if ((m_iRestriction >= 0) && (m_iRestriction < AccountInfo.USER_RESTRICTIONS.length))
					// Get detail value
					return AccountInfo.USER_RESTRICTIONS[m_iRestriction];
				// Invalid request
				return null;

			// For an in-range index the description is the USER_RESTRICTIONS entry itself, for
			// example USER_RESTRICTIONS[2] for index 2.
			case ATTRIBUTE_DESC:
				if ((m_iRestriction >= 0) && (m_iRestriction < AccountInfo.USER_RESTRICTIONS.length))
					// Get detail value
					return AccountInfo.USER_RESTRICTIONS[m_iRestriction];
				// Invalid request
				return null;
		}
		// Invalid attribute
		return null;
	}

	/**
	 * Method to code restrictions
	 * 
	 * @param serializer
	 *            Serializer
	 * @param accountSettings
	 *            Account setting to encode
	 * @throws Exception
	 *             Standard exception
	 */
	public static void encodeRestrictions(KXmlSerializer serializer, AccountInfo accountSettings) throws Exception {
		// Enclose restrictions in parent element
		serializer.startTag(null, ELEMENT_RESTRICTIONS);
		// Get enumerable restrictions
		for (int iAttribute = 0; iAttribute < AccountInfo.USER_RESTRICTIONS.length; iAttribute++) {
			// Restriction start element
			serializer.startTag(null, ELEMENT_RESTRICTION);
			// One restriction element is written per entry of USER_RESTRICTIONS, so the output
			// count always matches that array's length.
			setElementAttributes(serializer, new RestrictionAttributes(iAttribute, accountSettings));
			// Each restriction element is left empty, which decodeRestrictions relies on when it
			// calls next().
			serializer.endTag(null, ELEMENT_RESTRICTION);
		}
		// The restrictions element is closed after the loop. If USER_RESTRICTIONS is empty, the
		// result is an empty restrictions element.
		serializer.endTag(null, ELEMENT_RESTRICTIONS);
	}

	/**
	 * Method to code restrictions into account settings
	 * 
	 * @param kpXmlPullParser
	 *            TAP data parser
	 * @param accountSettings
	 *            Account settings to update
	 * @throws IOException
	 *             IO exception
	 * @throws XmlPullParserException
	 *             Parser exception
	 */
	public static void decodeRestrictions(KXmlParser kpXmlPullParser, AccountInfo accountSettings) throws IOException, XmlPullParserException {
		// Process until the end tag event
		while (kpXmlPullParser.nextTag() != KXmlParser.END_TAG) {
			// Expect start tag event
			kpXmlPullParser.require(KXmlParser.START_TAG, null, ELEMENT_RESTRICTION);
			// The require just above already fails unless the name is restriction, so this test is
			// always true when it is reached.
			if (kpXmlPullParser.getName().equals(ELEMENT_RESTRICTION))
				// Decode restriction element attributes
				decodeAttributes(kpXmlPullParser, accountSettings);
			// This steps from the empty element's start tag onto its end tag, so the next nextTag
			// call lands on a sibling or on the closing restrictions tag.
			kpXmlPullParser.next();
		}
	}

	/**
	 * Decode restriction attributes
	 * 
	 * @param kpXmlPullParser
	 *            TAP data parser
	 * @param accountSettings
	 *            Account settings to update
	 */
	private static void decodeAttributes(KXmlParser kpXmlPullParser, AccountInfo accountSettings) {
		// The -1 index is never used for a value here. The instance exists only to resolve
		// attribute names.
		RestrictionAttributes coder = new RestrictionAttributes(-1, accountSettings);
		// A missing or non-numeric RESTRICTION attribute throws NumberFormatException, which
		// aborts the whole decode. A missing RESTRICTED attribute decodes as false.
		accountSettings.setUserRestriction(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, coder.getName(ATTRIBUTE_RESTRICTION))),
											"true".equals(kpXmlPullParser.getAttributeValue(null, coder //$NON-NLS-1$
														.getName(ATTRIBUTE_RESTRICTED))));
	}
}
