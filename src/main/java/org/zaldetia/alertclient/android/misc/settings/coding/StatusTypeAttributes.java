package org.zaldetia.alertclient.android.misc.settings.coding;

import org.zaldetia.alertclient.android.status.StatusInf;

/**
 * Class to code status type setting to XML
 */
public class StatusTypeAttributes extends ClientAttributes {

	/**
	 * Status name attribute
	 */
	public static final int ATTRIBUTE_STATUS_NAME = 0;

	/**
	 * Collection name attribute
	 */
	public static final int ATTRIBUTE_COLLECTION_NAME = 1;

	/**
	 * Status id attribute
	 */
	public static final int ATTRIBUTE_STATUS_ID = 2;

	/**
	 * Status index attribute
	 */
	public static final int ATTRIBUTE_SEQUENCE_INDEX = 3;

	/**
	 * Status colour attribute
	 */
	public static final int ATTRIBUTE_STATUS_COLOUR = 4;

	/**
	 * Referenced status description
	 */
	StatusInf m_statusInf;

	/**
	 * Constructor
	 * 
	 * @param sd
	 *            Status description reference
	 */
	public StatusTypeAttributes(StatusInf sd) {
		// Set status type reference
		m_statusInf = sd;
		// Status type attributes
		ATTRIBUTES = new String[] { "STATUS-NAME", //$NON-NLS-1$
									"COLLECTION-NAME", //$NON-NLS-1$
									"STATUS-ID", //$NON-NLS-1$
									"SEQUENCE-INDEX", //$NON-NLS-1$
									"STATUS-CLR"}; //$NON-NLS-1$
	}

	/**
	 * Every case dereferences m_statusInf, so this must not be called on an instance built with
	 * null.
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
		// Return value from attribute index
		switch (iAttribute) {
			// The names are returned exactly as the status object gives them, and a null name
			// becomes a null attribute value.
			case ATTRIBUTE_STATUS_NAME:
				// Status name
				return m_statusInf.getStatusName();

			case ATTRIBUTE_COLLECTION_NAME:
				// Collection name
				return m_statusInf.getCollectionName();

			// Numeric identifiers are written in decimal form, for example 42 becomes "42".
			case ATTRIBUTE_STATUS_ID:
				// Status id
				return Integer.toString(m_statusInf.getStatusId());

			case ATTRIBUTE_SEQUENCE_INDEX:
				// Sequence Index
				return Integer.toString(m_statusInf.getSequenceIndex());

			// The colour is passed through exactly as the status object stores it, with no
			// formatting.
			case ATTRIBUTE_STATUS_COLOUR:
                return m_statusInf.getStatusColour();
		}
		// Invalid attribute, no value
		return null;
	}
}
