package org.zaldetia.alertclient.android.logger;

import android.content.Context;

import java.io.File;

/**
 * The app's log file writer: alertClientLog.txt is the current file and alertClientLog<n>.txt the
 * older ones, under the app's external files directory. SysLogReportHelper finds the files by
 * this name pattern in Logger.getLogFileLocation().
 */
public class TecSosLogger extends LogRotator {

	private static final String LOGGER_ID = "alertClient";

	private static final String LOG_FILE_PREFIX = "alertClientLog";
	private static final String LOG_FILE_SUFFIX = ".txt";
	private static final String LOG_DIRECTORY = "/alertClient/logs";

	/** Current file plus older numbered files; index MAX_FILES and above are deleted. */
	private static final int MAX_FILES = 10;
	/** In MB. */
	private static final int MAX_FILESIZE = 1;

	public TecSosLogger(Context context) {
		super(context, LOGGER_ID);
	}

	@Override
	public int getMaxFiles() {
		return MAX_FILES;
	}

	@Override
	public int getMaxFilesize() {
		// At 1 MB per file and 10 files, the logs take about 10 MB at most.
		return MAX_FILESIZE;
	}

	@Override
	public boolean outputToSysLog() {
		// Lines also go to the system log as well as the files.
		return true;
	}

	/**
	 * The log directory, without a trailing "/". The super constructor calls this before any field
	 * of this class is set, so it only uses the context that LogRotator has already stored. Later
	 * calls return the path the rotator writes to.
	 */
	@Override
	public String getLogFilePath() {
		if (logPath != null) {
			return logPath;
		}

		File baseDir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null while shared storage is unavailable.
		if (baseDir == null) {
			// External storage unavailable: fall back to internal storage.
			baseDir = context.getFilesDir();
		}

		// e.g. <files dir>/alertClient/logs, to which the rotator adds alertClientLog.txt.
		return baseDir.getPath() + LOG_DIRECTORY;
	}

	@Override
	public String getLogFilePrefix() {
		return LOG_FILE_PREFIX;
	}

	@Override
	public String getLogFileSuffix() {
		return LOG_FILE_SUFFIX;
	}
}
