/*
 * Declares an empty interface; implementing it adds no methods.
 */
package org.zaldetia.alertclient.android.screen.support;

public interface ISubmitLogFilesUi {

}
