package org.zaldetia.alertclient.android.alert;

/**
 * Holds one number to call together with its fail count, primary flag and last-call result. There
 * is no failover logic in this class; it only stores values.
 */
public class RedCall {
	/**
	 * After this many primary-phone calls have failed, switch the main
	 * number.
	 */
	public static final int PRIMARY_PHONE_FAILOVER_COUNT = 3;

	/** This is the phone number to call. */
	private String m_sPhoneNo;

	/**
	 * This is the amount of times this phone number has tried to be called
	 * and failed.
	 */
	private int m_iFailCount;

	/**
	 * This flag is <code>true</code> if this is the primary number from the
	 * alarm centre, and false if this is the user's secondary number.
	 */
	private boolean m_bIsPrimary;

	/** Did the user manage to get through last time? */
	private boolean m_bLastCallOK;

	/**
	 * Constructor creates a new RedCall object to contain a phone number and
	 * the number of times a call to it has failed.
	 * 
	 * @param phoneNo
	 *            The phone number to call
	 * @param primary
	 *            <code>true</code> if this number is from our alarm centre,
	 *            <code>false</code> if it is from the handset
	 */
	public RedCall(String phoneNo, boolean primary) {
		// The fail count starts at 0 and last-call status at false. Neither is reset when
		// setPhoneNo changes the number.
		m_sPhoneNo = phoneNo;
		m_bIsPrimary = primary;
	}

	public String getPhoneNo() {
		return m_sPhoneNo;
	}

	public void setPhoneNo(String no) {
		m_sPhoneNo = no;
	}

	public int getFailCount() {
		return m_iFailCount;
	}

	/**
	 * Accepts any value, including negatives. Nothing in this class compares it with
	 * PRIMARY_PHONE_FAILOVER_COUNT.
	 */
	public void setFailCount(int failCount) {
		m_iFailCount = failCount;
	}

	/**
	 * @return <code>true</code> if this is our primary&mdash;alarm
	 *         centre&mdash;number, <code>false</code> if it is a secondary
	 *         (or emergency) phone number
	 */
	public boolean isPrimary() {
		return m_bIsPrimary;
	}

	/**
	 * @return <code>true</code> if the connection was OK from the last call
	 *         made to this number, <code>false</code> otherwise
	 */
	public boolean isLastCallOK() {
		return m_bLastCallOK;
	}

	public void setLastCallOK(boolean f) {
		m_bLastCallOK = f;
	}
}
