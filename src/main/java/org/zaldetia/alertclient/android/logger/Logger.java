/*
 * Static logging facade: each call formats a LogInfo at once, filters it by level and hands it to
 * the LogRotator set by setLogger. Until both a rotator and a level are set, each entry is
 * buffered and sent to the system log. The first accepted entry after that flushes the buffer in
 * order, applying the level filter, before writing itself. Entries also reach the system log
 * whenever no rotator is set or the rotator asks for it.
 */
package org.zaldetia.alertclient.android.logger;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Vector;

public class Logger {

	/**
	 * Null until setLogLevel gets a non-null level; it cannot be reset to null afterwards.
	 */
	static Level currentLevel = null;
	
	private static LogRotator logger;
	
	/**
	 * Entries made before setup; their text, timestamp included, was fixed when each was created.
	 */
	private static Vector<LogInfo> logs = new Vector<LogInfo>();
	
	public static String getLogFileLocation() {
		if (logger != null) {
			return logger.getLogFilePath();
		} else {
			return null;
		}
	}
	
	public static void setLogger(LogRotator logger) {
		Logger.logger = logger;
	}
	
	public static void setLogLevel(Level level) {
		if (level != null) {
			currentLevel = level;
		}
	}
	
	public static Level getLogLevel() {
		return currentLevel;
	}
	
	/**
	 * Reads arguments as key/value pairs joined as key=value with "; ". Pairs with a null or
	 * non-String key are skipped and an odd last element is ignored, so ("action", "X", "n", 2)
	 * gives "action=X; n=2".
	 */
	private static String getParameters(Object... parameters) {
		StringBuffer buffer = new StringBuffer();
		
		if (parameters != null) {
			for (int i=0; i<parameters.length-1; i=i+2) {
				Object key = parameters[i];
				Object value = parameters[i+1];
				
				if (key != null) {
					if (key instanceof String) {
						buffer.append(key);
						buffer.append('=');
						buffer.append(value == null ? "null" : value);
						
						if (i < parameters.length - 2) {
							buffer.append("; ");
						}
					}
				}
			}
		}
		
		return buffer.toString();
	}
	
	public static void logCall(Object... parameters) {
		Logger.trace(parameters);
	}
	
	public static void trace(Object... parameters) {
		logEvent(Level.Trace, null, null, parameters);
	}
	
	public static void trace(String message, Object... parameters) {
		logEvent(Level.Trace, message, null, parameters);
	}

	public static void fatal(String message, Throwable t, Object... parameters) {
		if (message == null) {
			message = "Fatal";
		}
		
		logEvent(Level.Fatal, message, t, parameters);
	}
	
	/*
	 * The extra arguments are only provided to invoke the overload that takes a Throwable.
	 */
	public static void error(String message) {
		Logger.error(message, null, null, (Object) null);
	}

	public static void error(String message, Object... parameters) {
		logEvent(Level.Error, message, null, parameters);
	}
	
	public static void error(String message, Throwable t, Object... parameters) {
		logEvent(Level.Error, message, t, parameters);
	}
	
	public static void logCall() {
		logEvent(Level.Trace, null, null);
	}
	
	public static void finest() {
		Logger.finest(null);
	}
	
	public static void finest(String message, Object... parameters) {
	}
	
	public static void debug(String message, Object... parameters) {
		logEvent(Level.Debug, message, null, parameters);
	}
	
	public static void debug() {
		logEvent(Level.Debug, null, null);
	}
	
	public static void warn(String message, Object... parameters) {
		logEvent(Level.Warn, message, null, parameters);
	}
	
	public static void info(String message, Object... parameters) {
		logEvent(Level.Info, message, null, parameters);
	}
	
	public static void info() {
		logEvent(Level.Info, null, null);
	}
	
	private static void syslog(LogInfo log) {
		// Every Level is at least Trace, so the only gate is the rotator's choice.
		if (log.level.toInt() >= Level.Trace.toInt()) {
			if (logger == null || logger.outputToSysLog()) {
				Log.i("alert.client", log.log);
			}
		}
	}
	
	private static void logEvent(Level level, String message, Throwable t, Object... parameters) {
		LogInfo info = new LogInfo(level, message, t, parameters);
		
		// Nothing is filtered before setup, so even trace entries are kept for the later flush.
		if (logger == null || currentLevel == null) {
			logs.add(info);
			syslog(info);
			return;
		}
		
		if (currentLevel != null) {
			// Lower numbers are less severe: with the level at Warn (4), Info (3) returns here
			// without a syslog line or a flush, while Error (5) goes on.
			if ((level != null) && (level.toInt() < currentLevel.toInt())) {
				return;
			}
		}
		
		syslog(info);
		
		synchronized (logs) {
			// Flushing before the current entry keeps file order the same as call order; buffered
			// entries below the level are dropped here.
			while (logs.size() > 0) {
				LogInfo log = logs.remove(0);
				if ((currentLevel == null) || (log.level == null) || (log.level.toInt() >= currentLevel.toInt())) {
					logger.logEvent(log, false);
				}
			}
		}
		
		// reportTime is false because LogInfo text already starts with its own timestamp.
		logger.logEvent(info, false);
	}
	
	public static class LogInfo {
		
		public Level level;
		public String log;
		
		LogInfo(Level level, String message, Throwable t, Object... parameters){
			this.level = level;
			
			// Produces text shaped like "dd/MM/yyyy HH:mm:ss [INFO] Foo.bar(42) message [k=v]",
			// with the stack trace on new lines when t is given. Parameters appear only when at
			// least two were passed.
			this.log = String.format("%s [%s] %s%s%s%s",
					LogRotator.getDateTime(System.currentTimeMillis(), false),
					(level == null ? "LOG" : level.name().toUpperCase()),
					getLogMeta(),
					(message != null ? String.format(" %s", message) : ""),
					(parameters != null && parameters.length > 1 ? String.format(" [%s]", Logger.getParameters(parameters)) : ""),
					(t != null ? "\n" + getStackTrace(t) : ""));
		}
		
		private String getStackTrace(Throwable t) {
			String result = "";
			
			if (t != null) {
				// Unknown-host and file-not-found errors that carry a message are logged as one
				// line of class name and message instead of a full trace.
				if ((t.getMessage() != null) && 
					((t instanceof UnknownHostException) ||
					 (t instanceof FileNotFoundException))) {
					result = String.format("%s: %s", t.getClass().getName(), t.getMessage());
				} else {
					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					t.printStackTrace(printWriter);
					
					result = stringWriter.toString();
				}
			} else {
				result = "t == null";
			}
			
			return result;
		}

		/**
		 * Finds the caller by skipping the first four stack entries and then every frame whose
		 * class lies in the logger package. It reports the caller's simple class name, method and
		 * line, such as "Foo.bar(42)".
		 */
		private String getLogMeta() {
			StringBuffer buffer = new StringBuffer();
			
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			
			if (stack != null && stack.length > 3) {
				int stackLevel = 3;
				String className = null;
				
				while (true) {
					stackLevel++;
					className = stack[stackLevel].getClassName();
					
					if (className.indexOf("org.zaldetia.alertclient.android.logger.") != -1) {
						continue;
					} else {
						break;
					}
				}
				
				int index = className.lastIndexOf('.');
				if (index != -1) {
					className = className.substring(index + 1);
				}
				
				buffer.append(className);
				buffer.append('.');
				buffer.append(stack[stackLevel].getMethodName());
				buffer.append("(");
				buffer.append(stack[stackLevel].getLineNumber());
				buffer.append(")");
			}
			
			return buffer.toString();
		}
	}
	
	/**
	 * Severity order used by the filter, from Trace (1) to Fatal (6).
	 */
	public enum Level {
		Trace(1),
		Debug(2),
		Info(3),
		Warn(4),
		Error(5),
		Fatal(6);
		
		int level;
		
		Level(int level) {
			this.level = level;
		}
		
		public int toInt() {
			return level;
		}
	}
}
