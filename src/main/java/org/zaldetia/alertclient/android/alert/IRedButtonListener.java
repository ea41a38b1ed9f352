package org.zaldetia.alertclient.android.alert;

/**
 * This interface is implemented by the RedButtonHelper class, which detects
 * when the Red Alert key has been pressed (and held), and starts alerts and
 * RedCall as appropriate. The methods on this interface are accessible from
 * the AndroidClientHelper class.
 */
public interface IRedButtonListener {

	/**
	 * @return <code>true</code> if the Red Button is usable on this handset,
	 *         <code>false</code> otherwise
	 */
	public boolean isEnabled();

	/**
	 * This method is called whenever Android reports that a physical button
	 * has been pressed. If we determine that this is the Red Alert button
	 * being pressed, we start our monitoring timer.
	 * 
	 * @param keyCode
	 *            The Android code for the button that was pressed
	 */
	public void buttonDown(int keyCode);

	/**
	 * If the current key matches one of the red button keys, this is called
	 * every time we get a key repeat. Otherwise nothing happens.
	 * 
	 * @param keyCode
	 *            The Android code for the button that had a key repeat
	 *            notification
	 */
	public void buttonRepeat(int keyCode);

	/**
	 * This method is called whenever Android reports that a physical button
	 * has been released. If the red button has been released, then any Alert
	 * processing ceases immediately.
	 * 
	 * @param keyCode
	 *            The Android code for the button that was released
	 */
	public void buttonUp(int keyCode);
}
