package org.zaldetia.alertclient.android.alert;

/**
 * Tracks RedCall mode and receives call outcome reports: initiated, answered, ended unanswered,
 * ended by the user, or failed. Most outcomes have two overloads, one that uses the current call's
 * number and one that takes it explicitly. callFailed always needs the number, and its reason may
 * be null.
 */
public interface IRedCallListener {

	/**
	 * @return <code>true</code> if we are currently in RedCall Mode,
	 *         <code>false</code> if we are not
	 */
	public boolean isInRedCallMode();

	/**
	 * Switches into RedCall Mode.
	 */
	public boolean startRedCallMode();

	/**
	 * Report that a Red Call is being initiated.
	 * 
	 * @param number
	 *            The phone number being called
	 */
	public void callInitiated(String number);

	/**
	 * Report that a Red Call has been successfully connected. The current
	 * phone number is extracted internally, so there is no need to provide it
	 * in this overload.
	 */
	public void callAnswered();

	/**
	 * Report that a Red Call has been successfully connected.
	 * 
	 * @param phoneNo
	 *            The phone number that was called
	 */
	public void callAnswered(String phoneNo);

	/**
	 * Report that a Red Call was not answered. The current phone number is
	 * extracted internally, so there is no need to provide it in this
	 * overload.
	 */
	public void callEnded();

	/**
	 * Report that a Red Call was not answered.
	 * 
	 * @param phoneNo
	 *            The phone number that was called
	 */
	public void callEnded(String phoneNo);

	/**
	 * Report that a Red Call was force-ended by the user. The current phone
	 * number is extracted internally, so there is no need to provide it in
	 * this overload.
	 */
	public void callEndedByUser();

	/**
	 * Report that a Red Call was force-ended by the user.
	 * 
	 * @param phoneNo
	 *            The phone number that was called
	 */
	public void callEndedByUser(String phoneNo);

	/**
	 * Report that a Red Call has failed.
	 * 
	 * @param phoneNo
	 *            The phone number that was called
	 */
	public void callFailed(String phoneNo);

	/**
	 * Report that a Red Call has failed.
	 * 
	 * @param phoneNo
	 *            The phone number that was called
	 * @param reason
	 *            The reason the call failed, if known (may be null)
	 */
	public void callFailed(String phoneNo, String reason);
}
