/*
 * Runs a log report on its own thread: it picks the numbered log files in the log directory whose
 * index falls within the range held in the settings, gzips each into a timestamped file, splits
 * the compressed bytes into chunks and queues them as log messages through the logger listener. If
 * the settings hold a user report message, a gzipped text report with diagnostics is chunked and
 * queued with each log file. reportCount and reportsComplete track queued files against fully
 * acknowledged ones, and when they match, the report flag in the settings is cleared and saved.
 * Compressed and .tmp files in the log directory are deleted at the end of every run. The static
 * name patterns are set by the constructor, so an instance must exist before they are used.
 */
package org.zaldetia.alertclient.android.syslog;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.FileMessageItem;
import org.zaldetia.alertclient.android.message.LogMessage;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.SysLoggerInfo;
import org.zaldetia.alertclient.android.server.IServerTaskListener;

public class SysLogReportHelper implements Runnable
{
	private Thread thread;
	private final String ZIP_FILE_SUFFIX;
	private final String ZIP_FILE_TMP_SUFFIX;
	private ISysLoggerListener sysLoggerListener;
	private IClientListener clientListener;
	/**
	 * Guards only runningReport, which another thread can read through isSysLogReportRunning while
	 * run is active.
	 */
	private final Object lockCheck;
	private boolean runningReport;
	private SysLoggerInfo sysLogInfo;
	private Context context;
	/**
	 * Holds one entry for each log file queued by sendLogFile, while reportsComplete holds one
	 * entry for each file whose chunks were all acknowledged; only their sizes matter, and null
	 * means no report is pending.
	 */
	private Vector<Integer> reportCount;
	private Vector<Integer> reportsComplete;

	public enum LogType
	{
		/**
		 * The value 2 is the command number that getLogType matches against.
		 */
		Locator(2);

		public int commandValue;

		LogType(int i)
		{
			this.commandValue = i;
		}

		/**
		 * Returns null for any number other than the ones listed.
		 */
		public static LogType getLogType(int type)
		{
			for (LogType logType : values())
			{
				if (type == logType.commandValue)
					return logType;
			}
			return null;
		}

		/**
		 * Returns a static pattern that stays null until a constructor has run.
		 */
		public String getRegex()
		{
			switch (this)
			{
				case Locator:
					return LOCATOR_FILE_REGEX;
			}
			return null;
		}

		public String getLocation()
		{
			switch (this)
			{
				case Locator:
					return LOG_DIRECTORY;
			}
			return null;
		}
	}

	public final static String LOG_HEADER_FILE = "LOG_FILE";
	public final static String LOG_HEADER_BUTTON_PRESS = "BUTTON_PRESS";
	public final static String LOG_HEADER_TIME_CHANGE = "TIME_CHANGE";
	public final static String LOG_USER_REPORT = "USER_LOG_REPORT";

	/**
	 * These statics are reassigned by every constructor call, and LOG_DIRECTORY follows whatever
	 * Logger.getLogFileLocation returns at that moment.
	 */
	public static String LOG_DIRECTORY;
	public static String LOCATOR_FILE_PREFIX;
	public static String LOCATOR_FILE_REGEX;
	public static String LOCATOR_FILE_SUFFIX;
	public static String ZIP_LOG_FILE_REGEX;
	public static String TMP_FILE_REGEX;

	/**
	 * Static, so it is shared by all instances; it is checked between files and every 256 KB while
	 * compressing.
	 */
	private static boolean logRequestsCancelled = false;
	public static boolean isLogRequestsCancelled()
	{
		return logRequestsCancelled;
	}
	public static void setLogRequestsCancelled(boolean cancelled)
	{
		logRequestsCancelled = cancelled;
	}

	public SysLogReportHelper(IClientListener clientListener, ISysLoggerListener sysLoggerListener,
							  Context context)
	{
		this.sysLoggerListener = sysLoggerListener;
		this.clientListener = clientListener;
		this.context = context;
		this.lockCheck = new Object();
		// Report range, report flag and user message are all read from this settings object, and
		// reportsAllComplete saves it.
		this.sysLogInfo = clientListener.getSettings().sysLogInfo;

		// The trailing slash lets file names be appended directly, as processAppLogFile does.
		LOG_DIRECTORY = String.format("%s/", Logger.getLogFileLocation());
		LOCATOR_FILE_PREFIX = "alertClientLog";
		LOCATOR_FILE_SUFFIX = ".txt";
		ZIP_FILE_SUFFIX = LOCATOR_FILE_SUFFIX + ".gz";
		ZIP_FILE_TMP_SUFFIX = ZIP_FILE_SUFFIX + ".tmp";
		// Accepts names such as "alertClientLog.txt" and "alertClientLog12.txt"; String.matches
		// needs the whole name to match, so "alertClientLog12.txt.gz" is rejected.
		LOCATOR_FILE_REGEX = LOCATOR_FILE_PREFIX + "\\d*" + LOCATOR_FILE_SUFFIX;
		ZIP_LOG_FILE_REGEX = ".*" + ZIP_FILE_SUFFIX;
		TMP_FILE_REGEX = ".*.tmp";
	}

	/**
	 * Lists the matching files (recording their names in processingLogFiles) and then compresses
	 * and sends them, returning the number compressed; any exception is logged and turned into 0.
	 */
	private int handleSysLogReport(Vector<String> processingLogFiles)
	{
		Logger.info(String.format("Reporting logs"));

		try
		{
			File[] logs = getRecentSysLogs(processingLogFiles);
			return processRecentSysLogs(logs);
		}
		catch (Exception ex)
		{
			Logger.error("Error processing system log files", ex);
			return 0;
		}
	}

	/**
	 * Walks the array from its end, so with three files i=2 is sent as "1/3" and i=0 as "3/3".
	 * Cancellation is checked after compressing and before sending, so the file being compressed
	 * at that point is not sent. When compression fails, the uncompressed original is sent in its
	 * place.
	 */
	private int processRecentSysLogs(File[] logs) throws Exception
	{
		int fileCount = 0;
		if (logs.length == 0)
			return fileCount;

		for (int i = logs.length - 1; i >= 0; i--)
		{
			File file = logs[i];
			File processed = processAppLogFile(file);
			if (processed != null)
				fileCount++;

			if (isLogRequestsCancelled())
				break;

			if (processed != null)
				file = processed;

			sendLogFile(file, logs.length - i - 1, logs.length);
		}
		return fileCount;
	}

	/**
	 * The stream is nulled after a successful close so the finally block only closes it when an
	 * exception cut the write short; failures are logged and rethrown.
	 */
	private void writeFile(File file, byte[] fileContent) throws Exception
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);

			fos.write(fileContent);
			fos.flush();
			fos.close();
			fos = null;
		}
		catch (Exception ex)
		{
			Logger.error("Error writing to file", ex, "file", file.getName());
			throw ex;
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
				fos = null;
			}
		}
	}

	/**
	 * Reads the whole file in 1 KB blocks into memory.
	 */
	private byte[] readFile(File file)
	{
		FileInputStream fis = null;
		byte[] diagnostics;
		final int BUF_SIZE = 1024;
		byte[] buf = new byte[BUF_SIZE];

		try
		{
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int bytesRead = 0;
			fis = new FileInputStream(file);

			while (-1 != (bytesRead = fis.read(buf, 0, buf.length)))
			{
				outputStream.write(buf, 0, bytesRead);
			}

			diagnostics = outputStream.toByteArray();
			return diagnostics;
		}
		catch (Exception ex)
		{
			// On failure the error message itself is returned as the content
			Logger.error("Error reading file", ex, "filename", file.getName());
			try
			{
				diagnostics = ex.getMessage().getBytes("UTF8");
			}
			catch (UnsupportedEncodingException e)
			{
				diagnostics = "UnsupportedEncodingException".getBytes();
			}
			return diagnostics;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
				fis = null;
			}
		}
	}

	/**
	 * Builds a text report of the user's message followed by the diagnostics, then gzips it into a
	 * single message item; failures while getting diagnostics are written into the text rather
	 * than thrown.
	 */
	private FileMessageItem createUserReportFile(String userMesssage) throws Exception
	{
		StringBuffer buffer = new StringBuffer();

		// Formatting "\n" to width 50 gives 49 spaces followed by a newline, which replaceAll
		// turns into a line of 49 dashes.
		String divider = String.format("%50s", "\n").replaceAll(" ", "-");
		buffer.append(divider);
		buffer.append("User Log File Report\n");
		buffer.append(divider);
		buffer.append("Message:\n");
		buffer.append(userMesssage.trim());
		buffer.append("\n");
		buffer.append(divider);

		try
		{
			Vector additionalData = clientListener.getDiagnostics().getDiagnosticValues(clientListener.getSettings());
			if (additionalData != null)
			{
				for (String[] vars : (Vector<String[]>) additionalData)
				{
					if (vars.length == 1)
					{
						// A one-element entry becomes a heading: "\n[...Network" is 12 characters,
						// so 38 padding spaces follow, every space (including any inside the name)
						// becomes a dot, and "]" closes it.
						String text = String.format("\n[...%s", vars[0]);
						String padText = String.format("%s%" + (50 - text.length()) + "s",
								text,"");
						buffer.append(padText.replaceAll(" ", "."));
						buffer.append("]");
					}
					else if (vars.length == 2)
					{
						// A two-element entry prints its label right-aligned in 35 columns,
						// followed by the value appended below.
						buffer.append(String.format("%35s", vars[0] + ": "));
					}

					if (vars.length == 2)
						buffer.append(vars[1]);

					buffer.append("\n");
				}
			}
		}
		catch (Exception ex)
		{
			buffer.append("Error getting diagnostics: " + ex.getMessage());
		}

		buffer.append(divider);

		FileMessageItem fileMessageItem = new FileMessageItem("message",
				"message.txt.gz",
				"application/x-gzip",
				"binary");

		// getBytes without a charset encodes with the platform default.
		fileMessageItem.setParameterValue(gzip(buffer.toString().getBytes(), "message.txt"));

		return fileMessageItem;
	}

	/**
	 * Writes the content to the log directory under filename, compresses it into a sibling ".gz"
	 * file and returns that file's bytes. The ".gz" name matches ZIP_LOG_FILE_REGEX, so
	 * deleteTempLogFiles removes it at the end of a run.
	 */
	private byte[] gzip(byte[] fileContent, String filename) throws Exception
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		GZIPOutputStream gzos = null;
		File file = null;
		File fileGz = null;
		byte[] retData;
		byte[] buf = new byte[1024];

		try
		{
			try
			{
				file = new File(LOG_DIRECTORY + "/" + filename);
				fileGz = new File(file.getCanonicalPath() + ".gz");

				writeFile(file, fileContent);

				fos = new FileOutputStream(fileGz);
				fis = new FileInputStream(file);
				gzos = new GZIPOutputStream(fos);

				int bytesRead;
				while (-1 != (bytesRead = fis.read(buf, 0, buf.length)))
				{
					gzos.write(buf, 0, bytesRead);
				}

				gzos.flush();
				// Closing the gzip stream writes its trailer, which has to happen before the
				// compressed file is read back; it also closes fos.
				gzos.close();
				gzos = null;

				retData = readFile(fileGz);
			}
			catch (Exception ex)
			{
				Logger.error("Error processing diagnostics file", ex);
				throw ex;
			}
			return retData;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
				fis = null;
			}

			if (gzos != null)
			{
				try
				{
					gzos.close();
				}
				catch (IOException ex)
				{
				}
				gzos = null;
			}

			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
				fos = null;
			}
		}
	}

	/**
	 * Chunks one log file and, when a user message is set, a freshly built user report, then
	 * queues both with one shared listener. chunkCount covers both queues: 3 file chunks plus 1
	 * report chunk gives 4, and reportComplete is called once the fourth acknowledgement arrives.
	 * reportAdded runs before anything is queued, so the count already includes this file when the
	 * first acknowledgement arrives.
	 */
	private void sendLogFile(File file, final int fileNo, final int fileCount) throws Exception
	{
		final String filename = getLogFilename(file);
		Logger.info("Sending log file", "filename", filename);

		byte[] data = readFile(file);
		FileMessageItem fileMessageItem = new FileMessageItem("logfile",
				file.getName(),
				"application/x-gzip",
				"binary");
		// The data is already in memory here, so deleting the compressed file later in run does
		// not affect the queued messages.
		Vector<FileMessageItem> fileMessageQueue = getFileMessageItems(data, fileMessageItem);

		Vector<FileMessageItem> fileRequestQueue = new Vector<FileMessageItem>();
		if (sysLogInfo.hasReportMessage())
		{
			FileMessageItem userLogFile = createUserReportFile(sysLogInfo.getReportMessage());
			fileRequestQueue.addAll(getFileMessageItems(userLogFile.getContent(), userLogFile));
		}

		final int chunkCount = fileMessageQueue.size() + fileRequestQueue.size();
		String messageId = GeneralUtils.getRandomString(8);
		final Vector<Integer> sentMessages = new Vector<Integer>();
		reportAdded();
		IServerTaskListener cmdListener = new IServerTaskListener()
		{
			@Override
			public void serverTaskComplete(ReportMessage reportMessage)
			{
				Logger.debug(String.format(" > Log file chunk () sent: %s", filename));
				sentMessages.add(1);

				if (sentMessages.size() >= chunkCount)
				{
					Logger.info(String.format(" > Log file sent: %s", filename));
					reportComplete();
				}
			}
		};

		for (FileMessageItem item : fileMessageQueue)
		{
			item.setChunkCount(fileMessageQueue.size());
			// Produces metadata such as "LOG_FILE:Locator:1/3:" followed by the file name; fileNo
			// is zero-based, hence the +1.
			String metaData = String.format("%s:%s:%s:%s", LOG_HEADER_FILE,
					"Locator", String.format("%d/%d", fileNo + 1, fileCount), file.getName());
			LogMessage logMessage = new LogMessage(metaData, item);
			logMessage.setMessageId(messageId);
			logMessage.m_IServerTaskListener = cmdListener;
			sysLoggerListener.addMessage(logMessage);
		}

		// The report chunks get their own message id, and their chunk count is the size of their
		// own queue.
		messageId = GeneralUtils.getRandomString(8);
		for (FileMessageItem item : fileRequestQueue)
		{
			item.setChunkCount(fileRequestQueue.size());
			String metaData = String.format("%s: User Log File Submitted", SysLogReportHelper.LOG_USER_REPORT);
			LogMessage logMessage = new LogMessage(metaData, item);
			logMessage.setUserMessage(sysLogInfo.getReportMessage());
			logMessage.setMessageId(messageId);
			logMessage.m_IServerTaskListener = cmdListener;
			sysLoggerListener.addMessage(logMessage);
		}
	}

	/**
	 * Sets both counters back to null, meaning no report is pending.
	 */
	private void clearReportCount()
	{
		if (reportCount != null)
			reportCount.clear();
		reportCount = null;

		if (reportsComplete != null)
			reportsComplete.clear();
		reportsComplete = null;
	}

	private void reportAdded()
	{
		if (reportCount == null)
			reportCount = new Vector<Integer>();
		reportCount.add(1);
	}

	/**
	 * Clearing the flag and saving it means the next run skips performLogReport until the flag is
	 * set again.
	 */
	private void reportsAllComplete()
	{
		Logger.info("Log report complete");
		clearReportCount();
		sysLogInfo.setReportLocLogs(false);
		sysLogInfo.save();
	}

	/**
	 * Counts one fully acknowledged file and finishes the report once every queued file has been
	 * counted.
	 */
	private void reportComplete()
	{
		if (reportCount == null)
			return;
		if (reportsComplete == null)
			reportsComplete = new Vector<Integer>();
		reportsComplete.add(1);

		// Completions arriving when no report is pending are ignored above.
		if (reportsComplete.size() >= reportCount.size())
			reportsAllComplete();
	}

	// Splits the data into chunks of the item's chunk size, each as a copy of the given item
	private Vector<FileMessageItem> getFileMessageItems(byte[] fileData, FileMessageItem message)
	{
		Vector<FileMessageItem> fileMessageQueue = new Vector<FileMessageItem>();
		int offset = 0;
		int chunk = 0;

		// With 2500 bytes and a chunk size of 1000, copies are made at offsets 0, 1000 and 2000
		// holding 1000, 1000 and 500 bytes, with indices 0 to 2; empty data gives an empty vector.
		while (offset < fileData.length)
		{
			int bytesToCopy = fileData.length - offset;
			if (bytesToCopy > message.getChunkSize())
				bytesToCopy = message.getChunkSize();
			FileMessageItem fileMessageItem = new FileMessageItem(message);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(fileData, offset, bytesToCopy);
			fileMessageItem.setParameterValue(os.toByteArray());
			fileMessageItem.setChunkIndex(chunk);
			fileMessageQueue.addElement(fileMessageItem);
			offset += message.getChunkSize();
			chunk++;
		}
		return fileMessageQueue;
	}

	/**
	 * The filter also adds each accepted name to processingLogFiles, so a name already in that
	 * vector is skipped.
	 */
	private File[] getRecentSysLogs(final Vector<String> processingLogFiles) throws Exception
	{
		File appFileDir = new File(SysLogReportHelper.LOG_DIRECTORY);
		File[] appLogFileList = appFileDir.listFiles(new FileFilter()
		{
			public boolean accept(File file)
			{
				String filename = file.getName();
				if (!filename.matches(SysLogReportHelper.LOCATOR_FILE_REGEX))
					return false;

				// A log file without a number counts as number 0
				int logno = 0;
				String strLogNo = null;
				try
				{
					// "alertClientLog12.txt" yields "12" and index 12, while "alertClientLog.txt"
					// yields "" so parseInt throws; only that empty case is kept.
					strLogNo = filename.substring(LOCATOR_FILE_PREFIX.length(),
							filename.indexOf(LOCATOR_FILE_SUFFIX));
					logno = Integer.parseInt(strLogNo);
				}
				catch (Exception ex)
				{
					if (!"".equals(strLogNo))
						return false;
				}

				// Both bounds are inclusive.
				if (logno < sysLogInfo.getReportLocLogsStartIndex())
					return false;
				if (logno > sysLogInfo.getReportLocLogsEndIndex())
					return false;
				if (processingLogFiles.contains(filename))
					return false;

				processingLogFiles.add(filename);
				return true;
			}
		});
		return appLogFileList;
	}

	/**
	 * Removes every ".txt.gz" and ".tmp" file in the log directory, including the compressed logs
	 * and the report archive; any error is only logged.
	 */
	private void deleteTempLogFiles()
	{
		try
		{
			File appFileDir = new File(SysLogReportHelper.LOG_DIRECTORY);
			File[] appLogFileList = appFileDir.listFiles(new FileFilter()
			{
				public boolean accept(File file)
				{
					String filename = file.getName();
					if (filename.matches(ZIP_LOG_FILE_REGEX))
						return true;

					if (filename.matches(TMP_FILE_REGEX))
						return true;

					return false;
				}
			});

			if (appLogFileList == null || appLogFileList.length == 0)
				return;

			for (File file : appLogFileList)
			{
				file.delete();
			}
		}
		catch (Exception ex)
		{
			Logger.error("Error deleting button log files", ex);
		}
	}

	/**
	 * Cuts the name at its first dot, so "alertClientLog3.txt" becomes "alertClientLog3".
	 */
	private String getLogFilename(File file)
	{
		String str = file.getName();
		int index = str.indexOf(".");
		if (index != -1)
			str = str.substring(0, index);
		return str;
	}

	/**
	 * Compresses one log into "<yyyy-MM-dd_HH-mm>_alertClientLog3.txt.gz" by way of a ".tmp" file
	 * that is renamed at the end. If that name already exists within the same minute, it is
	 * returned without compressing again. Returns null on any failure or cancellation.
	 */
	private File processAppLogFile(File file)
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		GZIPOutputStream gzos = null;
		String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm")
				.format(new Date(System.currentTimeMillis())).toString();
		String filename = time + "_" + getLogFilename(file);

		String zipFilename = String.format("%s%s%s", LOG_DIRECTORY, filename, ZIP_FILE_SUFFIX);
		String tmpFilename = String.format("%s%s%s", LOG_DIRECTORY, filename, ZIP_FILE_TMP_SUFFIX);
		File dstFile = new File(zipFilename);
		if (dstFile.exists())
			return dstFile;

		File tmpFile = new File(tmpFilename);
		// Deletes any leftover temporary file with this name so the new output starts empty.
		if (tmpFile.exists())
			tmpFile.delete();

		try
		{
			Logger.info(String.format("Analysing log file: %s", file.getAbsolutePath()));

			long total = 0;
			byte[] buf = new byte[1024];
			int bytesRead;
			fis = new FileInputStream(file);
			fos = new FileOutputStream(tmpFile);
			gzos = new GZIPOutputStream(fos);
			int latestKb = -1;
			int throttleKb = 256;
			while (-1 != (bytesRead = fis.read(buf, 0, buf.length)))
			{
				total += bytesRead;
				int kb = (int) (total / 1024);
				// Fires each time the total reaches a new multiple of 256 KB, and also once at 0
				// KB when the first read returns under 1 KB; each firing also checks for
				// cancellation.
				if (kb != latestKb && kb % throttleKb == 0)
				{
					Logger.debug(String.format(" > Progress: %dKB", kb));
					latestKb = kb;
					if (isLogRequestsCancelled())
						throw new Exception("Log requests cancelled");
				}
				gzos.write(buf, 0, bytesRead);
			}

			tmpFile.renameTo(dstFile);

			return dstFile;
		}
		catch (Exception ex)
		{
			Logger.error("Error processing application log file", ex, "file", file.getName());
			return null;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
				}
			}
			if (gzos != null)
			{
				try
				{
					gzos.close();
				}
				catch (IOException e)
				{
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Reads the flag under the lock that run uses to set and clear it.
	 */
	public boolean isSysLogReportRunning()
	{
		synchronized (lockCheck)
		{
			return this.runningReport;
		}
	}

	/**
	 * Starts run on a new thread each time it is called; callers can check isSysLogReportRunning
	 * beforehand.
	 */
	public void doSysLogReport()
	{
		thread = new Thread(this, "SysLogProcessor");
		thread.start();
	}

	@Override
	public void run()
	{
		synchronized (lockCheck)
		{
			this.runningReport = true;
		}

		try
		{
			if (sysLogInfo.isReportLocLogs())
				performLogReport();
		}
		finally
		{
			// Runs in finally, so the temporary files are removed even when no report was due or
			// the report threw.
			deleteTempLogFiles();

			synchronized (lockCheck)
			{
				this.runningReport = false;
			}
		}
	}

	/**
	 * Starts with empty counters and a fresh name list. When no file was queued, no
	 * acknowledgement will ever arrive, so the report is marked done here.
	 */
	private void performLogReport()
	{
		clearReportCount();
		handleSysLogReport(new Vector<String>());
		// Marks the report done here only when nothing was queued; otherwise the last
		// acknowledgement does it.
		if (reportCount == null || reportCount.isEmpty())
			reportsAllComplete();
	}
}
