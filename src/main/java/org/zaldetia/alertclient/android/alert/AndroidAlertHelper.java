package org.zaldetia.alertclient.android.alert;

import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IClientListener;

/**
 * Keeps its own typed reference to the Android listener, in addition to the one passed to the base
 * class.
 */
public class AndroidAlertHelper extends AlertHelper {

	/** This application's Android Listener. */
	IAndroidListener androidListener;

	/**
	 * Constructor saves references to the application and communications
	 * helpers we are using, because we make a lot of calls on these objects.
	 * 
	 * @param clientListener
	 *            Our Application's Interface for Client Services
	 * @param androidListener
	 *            Our Application's Interface for Android Client Services
	 */
	public AndroidAlertHelper(IClientListener clientListener, IAndroidListener androidListener) {
		// The same listener object is given to the base class and is also stored below.
		super(clientListener, androidListener);
		this.androidListener = androidListener;
	}
}
