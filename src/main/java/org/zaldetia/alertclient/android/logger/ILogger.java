/*
 * Contract for sinks that take one formatted entry, optionally timestamped.
 */
package org.zaldetia.alertclient.android.logger;

public interface ILogger {
	public void logEvent(Logger.LogInfo log, boolean reportTime);
}
