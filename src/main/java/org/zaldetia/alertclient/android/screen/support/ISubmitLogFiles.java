/*
 * Receives an address for submitting log files, or notice of cancellation.
 */
package org.zaldetia.alertclient.android.screen.support;

public interface ISubmitLogFiles {
	public void submitLogFiles(String address);
	public void cancelled();
}
