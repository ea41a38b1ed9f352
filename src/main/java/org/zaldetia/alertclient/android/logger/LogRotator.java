/*
 * Writes log entries to a rotating set of files. logEvent queues each entry in cachedLogs and
 * sends a broadcast whose action ends in loggerId. The receiver registered by startLogging drains
 * the queue, writing each entry to the current file through logEventNow. When that file reaches
 * the configured size it is closed, and rotateLogs shifts numbered files up by one, deleting the
 * oldest, so the next write opens a fresh current file. Subclasses supply directory, prefix,
 * suffix, limits and the syslog choice, and getLogs reads pages back from any file.
 */
package org.zaldetia.alertclient.android.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.NavigableSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;

public abstract class LogRotator {

	/**
	 * Entries waiting to be written, oldest first; logEvent fills it and the receiver empties it,
	 * with a failed open putting the entry back at the front.
	 */
	Vector<String> cachedLogs = new Vector<String>();
	/**
	 * Append stream to the current file, or null when not yet opened or just closed for rotation.
	 */
	FileOutputStream logStream;
	
	private boolean pause;
	
	private final Object fileLock = new Object();
	
	/**
	 * Time of the last open attempt in milliseconds, used to throttle retries.
	 */
	private long lastLoggerInitialisationAttempt;
	
	Context context;
	String logSuffix;
	/**
	 * Not set in the constructor; the receiver fetches it from getLogFilePrefix on the first
	 * broadcast, before any file is opened.
	 */
	String logPrefix;
	String logPath;
	private String loggerId;
	
	Settings settings;

	/**
	 * Suffix and path are read from the subclass during construction, when the subclass's own
	 * fields are not yet initialised, so those overrides must not depend on them.
	 */
	public LogRotator(Context context, String loggerId) {
		this.context = context;
		
		this.loggerId = loggerId;
		
		logSuffix = getLogFileSuffix();
		logPath = getLogFilePath();
		
		startLogging();
	}
	
	public void setSettings(Settings settings) {
		this.settings = settings;
	}
	
	/*
	 * Attempts to initialise the file stream, but only once per 10 seconds.
	 */
	private boolean initialiseLogger() {
		if (GeneralUtils.getSecondsElapsed(lastLoggerInitialisationAttempt) < 10) {
			return false;
		}
		
		lastLoggerInitialisationAttempt = System.currentTimeMillis();
		
		// The current file is prefix plus suffix with no number; numbered files hold older
		// rotations.
		String fname = logPrefix + logSuffix;
		
		File log = new File(logPath, fname);
		
		File f = new File(logPath);
		// A missing directory is created; failures are printed to standard output and the open
		// below is still tried.
		if (!f.exists() || !f.isDirectory()) {
			System.out.println("Log file directory doesn't exist: " + log.getAbsolutePath());
			if (f.mkdirs()) {
				System.out.println("Created log file directory: " + log.getAbsolutePath());
			} else {
				System.out.println("Failed to create log file directory: " + log.getAbsolutePath());
			}
		}
		
		try {
			// Append mode keeps earlier entries when the stream is reopened after a rotation gap
			// or a failed attempt.
			logStream = new FileOutputStream(log, true);
			return true;
		} catch (IOException ex) {
			System.out.println("Could not create log file: " + log.getAbsolutePath());
		}
		
		return false;
	}
	
	/**
	 * While paused, logEvent drops entries outright rather than queueing them.
	 */
	public void pause() {
		pause = true;
	}
	
	public void resume() {
		pause = false;
	}
	
	
	/**
	 * Returns one page counted back from the end of a file, oldest line first within the page.
	 * File index 0 means the current file and n the file numbered n; a missing file gives null and
	 * an empty file an empty string.
	 */
	public String getLogs(int fileIndex, int pageIndex, int pageSize) {
		StringBuffer result = new StringBuffer();
		
		String logName = logPrefix + (fileIndex > 0 ? fileIndex : "") + logSuffix;
		File log = new File(logPath, logName);
		
		if ((log.exists()) && (log.isFile())) {
			FileReader logReader = null;
			BufferedReader logBufferedReader = null;
			
			try {
				logReader = new FileReader(log);
				logBufferedReader = new BufferedReader(logReader);
				
				// Let's assume the log file won't be bigger than what can be held in memory.
				
				String line = "";
				Vector<String> lines = new Vector<String>();
				
				while (line != null) {
					line = logBufferedReader.readLine();
					if (line != null) {
						lines.add(line);
					
						// Keeps only the last (pageIndex + 1) * pageSize lines, so memory stays
						// bounded by the page reached.
						while (lines.size() > (pageIndex + 1) * pageSize) {
							lines.remove(0);
						}
					}
				}
				
				for (int i=0; i<pageIndex*pageSize; i++) {
					if (lines.size() > 0) {
						lines.remove(lines.size()-1);
					}
				}
				
				for (int i=0; i<lines.size(); i++) {
					if (i < pageSize) {
						result.append(lines.get(i));
						result.append("\r\n");
					}
				}
			} catch (IOException ex) {
				Logger.error("Error getting logs", ex);
			} finally {
				if (logBufferedReader != null) {
					try {
						logBufferedReader.close();
					} catch (IOException ex) {
						
					}
				}
				
				if (logReader != null) {
					try {
						logReader.close();
					} catch (IOException ex) {
						
					}
				}
			}
		} else {
			return null;
		}

		return result.toString();
	}

	/**
	 * Measured after the flush, so the size includes the entry just written; a missing file counts
	 * as 0.
	 */
	private long getLogFileLength() {
		String fname = logPrefix + logSuffix;
		
		File log = new File(logPath, fname);
		
		if (log.exists()) {
			return log.length();
		}
		
		return 0;
	}
	
	protected void startLogging() {
		// Every broadcast drains the queue in order, stopping early while the file cannot be opened.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (logPrefix == null) {
					logPrefix = getLogFilePrefix();
				}
				
				while (cachedLogs.size() > 0) {
					String entry = cachedLogs.remove(0);
					logEventNow(entry);
					// The == test matches only the very object just removed, not an equal string
					// queued by another call, so it detects that logEventNow put this entry back.
					if (logStream == null && cachedLogs.size() > 0 && cachedLogs.get(0) == entry) {
						break;
					}
				}
			}
		}, new IntentFilter("org.zaldetia.tecsos.android.core.location.LOGGER_EVENT." + loggerId));
	}
	
	/**
	 * Pads to two digits: 5 gives "05", and 12 stays "12".
	 */
	public static String padDateTimeUnit(int num) {
		return (num < 10 ? "0" + num : "" + num);
	}

	/**
	 * Formats as day/month/year, adding 1 because Calendar months start at 0.
	 */
	public static String getDate(long t) {
		Calendar date = Calendar.getInstance(TimeZone.getDefault());
		date.setTime(new Date(t));
		
		String result = "";
		
		result += padDateTimeUnit(date.get(Calendar.DAY_OF_MONTH)) + "/";
		result += padDateTimeUnit(date.get(Calendar.MONTH) + 1) + "/";
		result += padDateTimeUnit(date.get(Calendar.YEAR));
		
		return result;
	}

	public static String getTime(long t) {
		Calendar time = Calendar.getInstance(TimeZone.getDefault());
		time.setTime(new Date(t));
		
		String result = "";
		
		result += padDateTimeUnit(time.get(Calendar.HOUR_OF_DAY)) + ":";
		result += padDateTimeUnit(time.get(Calendar.MINUTE)) + ":";
		result += padDateTimeUnit(time.get(Calendar.SECOND));
		
		return result;
	}

	/**
	 * Passing true selects the daylight-time form of the zone name, whatever the date.
	 */
	public static String getDateTime(long t, boolean reportTimeZone) {
		return getDate(t) + " " + getTime(t) + (reportTimeZone ? " " + TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT) : "");
	}

	public void logEvent(Logger.LogInfo log, boolean reportTime) {
		logEvent(log.log, reportTime);
	}

	/**
	 * Only queues and signals; the write happens when the receiver handles the broadcast, so the
	 * entry reaches disk some time after this returns.
	 */
	public void logEvent(String log, boolean reportTime) {
		if (pause) {
			return;
		}
		
		String logEntry = (reportTime ? LogRotator.getDateTime(System.currentTimeMillis(), false) + ": " + log : log);
		
		cachedLogs.add(logEntry);
		
		Intent intent = new Intent("org.zaldetia.tecsos.android.core.location.LOGGER_EVENT." + loggerId);
		context.sendBroadcast(intent);
		
		synchronized (fileLock) {
			fileLock.notifyAll();
		}
	}
	
	/**
	 * On a failed open the entry goes back at index 0, where the drain loop finds it and stops.
	 */
	private void logEventNow(String logEntry) {
		// Rotation and failed opens leave the stream null, so each entry first tries to reopen it;
		// within 10 seconds of the last attempt the open is refused and the entry is queued again.
		if (logStream == null) {
			if (!initialiseLogger()) {
				cachedLogs.add(0, logEntry);
				return;
			}
		}
		
		if (logStream == null) {
			return;
		}
		
		try {
			String line = logEntry + "\r\n";
			
			logStream.write(line.getBytes("UTF-8"));
			logStream.flush();
			
			long logFileLength = getLogFileLength();
			
			boolean roll = false;
			
			// No rotation happens until setSettings has received a non-null value, even though the
			// limit itself comes from getMaxFilesize.
			if (settings != null) {
				// The limit is in megabytes: a value of 2 rolls at 2 * 1024 * 1024 = 2,097,152
				// bytes.
				if (logFileLength >= getMaxFilesize() * 1024 * 1024) {
					roll = true;
				}
			}
			
			if (roll) {
				try {
					logStream.close();
				} catch (Exception ex) {
					
				}

				// Null here makes the next entry open a new current file under the name that
				// rotation has just freed.
				logStream = null;
				
				rotateLogs();
			}
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Shifts every matching file up one number, working from the highest index down so no rename
	 * lands on a file not yet moved; a file whose new index reaches getMaxFiles is deleted. With
	 * getMaxFiles 3 and indexes 0, 1 and 2, index 2 is deleted, 1 becomes 2 and 0 becomes 1.
	 */
	private void rotateLogs() {
		File logDirectory = new File(logPath);
		File[] logs = logDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				int startIndex = filename.indexOf(logPrefix);
				int endIndex = filename.indexOf(logSuffix);
				
				if ((startIndex == 0) && (endIndex == filename.length() - logSuffix.length())) {
					return true;
				}
				
				return false;
			}
		});
		
		TreeMap<Integer, File> orderedLogs = new TreeMap<Integer, File>();
		
		for (File log : logs) {
			int logIndex = getLogFileIndex(log.getName());
			if (logIndex != -1) {
				orderedLogs.put(logIndex, log);
			} else {
				// Files that fit prefix and suffix but have a non-numeric middle are deleted.
				log.delete();
			}
		}
		
		NavigableSet<Integer> keys = orderedLogs.descendingKeySet();
		
		for (int logIndex : keys) {
			File log = orderedLogs.get(logIndex);
			
			int newIndex = logIndex + 1;
			
			if (newIndex >= getMaxFiles()) {
				log.delete();
			} else {
				File newFile = new File(logPath, logPrefix + (newIndex) + logSuffix);
				
				// Removes any leftover file at the target name so renameTo can succeed.
				if (newFile.exists()) {
					newFile.delete();
				}
				
				if (!log.renameTo(newFile)) {
					System.out.println("Failed to rename log file");
				}
			}
		}
	}
	
	/**
	 * Reads the text between prefix and suffix: empty means the current file (0), digits give
	 * their number, and anything else gives -1.
	 */
	private int getLogFileIndex(String logFilename) {
		if (logFilename == null) {
			return -1;
		}
		
		String indexString = logFilename.substring(logPrefix.length(), logFilename.length() - logSuffix.length());
		
		if ("".equals(indexString)) {
			return 0;
		}
		
		try {
			return Integer.parseInt(indexString);
		} catch (Exception ex) {
			return -1;
		}
	}

	public abstract int getMaxFiles();
	public abstract String getLogFilePath();
	
	public abstract String getLogFilePrefix();
	public abstract String getLogFileSuffix();
	
	public abstract int getMaxFilesize();
	
	public abstract boolean outputToSysLog();
	
	/**
	 * The base version reports nothing and returns null.
	 */
	public Hashtable<Integer, TreeMap<Integer, Integer>> getLogPackages(int day, int month) {
		return null;
	}
}
