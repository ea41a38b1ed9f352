package org.zaldetia.alertclient.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Vector;

import org.zaldetia.alertclient.AndroidClientHelper;
import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.LogMessage;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;

/**
 * Bound and started service that owns the client helper, holds wake and Wi-Fi locks, and installs
 * a process-wide uncaught exception handler that schedules an app restart.
 */
public class AlertClientService extends Service implements Serializable, IAndroidListener
{
	// Instance variables.						
	AlertClientActivity activity; 													// This is the activity for the app												
	/**
	 * Created in onCreate, so it is null before then; setCurrentPage checks for that.
	 */
	AndroidClientHelper m_clientHelper;												// Client helper												
	/**
	 * Always updated, even for pages that are not valid startup screens; only valid ones are
	 * persisted.
	 */
	private int currentPage = 0;													// The current page													
    /**
     * One binder instance is returned to every client that binds.
     */
    private final IBinder binder = new AlertClientBinder(); 						// Binder given to currently attached client												
    /**
     * Transient, so the locks are not serialised with the service.
     */
    private transient PowerManager.WakeLock wakeLock;								// Wake lock ensures service remains running when suspended 									
    private transient WifiManager.WifiLock wifiLock;								// Wifi lock ensures service remains running when suspended 									
    /**
     * Filled lazily by getGlobalExceptionFile. It stays null while the logger has no location, so
     * the lookup is retried on each call.
     */
    private String globalExceptionFile;                                             // Name of file where most recent uncaught exception is recorded
	/**
	 * Static and shared across instances. It is assigned in onCreate only after the helper is
	 * initialised, so it is null before that.
	 */
	public static Settings settings;												// App settings

    /** 
     * AlertClientBinder gives bound clients access to the service.
     */
    public class AlertClientBinder extends Binder implements Serializable
    {
    	/**
    	 * Get a reference to the service.
    	 * @return	A reference to the service. 
    	 */
        public AlertClientService getService() 
        {
            // Returns the enclosing service instance, not a copy.
            return AlertClientService.this;
        }
    }

    /**
     * Acquire the various locks to ensure that the service keeps running whilst the display is off.
     */
    public void acquireLocks()
    {

    	// Acquire locks.
    	PowerManager powerManager = (PowerManager) getAndroidContext().getSystemService(Context.POWER_SERVICE);
    	// Each call creates new lock objects tagged with the class name. The isHeld checks below
    	// apply only to these new objects.
    	wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());	    	
        // The Wi-Fi manager is taken from the application context rather than the base context.
        WifiManager wifiManager = (WifiManager) getAndroidContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName());

    	// Now acquire them if necessary.
    	if (!wakeLock.isHeld())
    		wakeLock.acquire();
    	if (!wifiLock.isHeld())
    		wifiLock.acquire();
    }

    
	/**
	 * Set the page that is currently displayed. 
	 */
	public void setCurrentPage(int currentPage)
	{
		// Set current page.
		this.currentPage = currentPage;
	
		// If we have the settings and the helper, check whether the screen is a valid startup screen.
		if (settings != null && m_clientHelper != null && m_clientHelper.isValidStartupScreen(currentPage))
		{
			// Record current page.
			settings.appInfo.setCurrentScreen(currentPage);
			// Only screens the helper accepts as startup screens are saved, so a later start can
			// reopen the saved screen.
			settings.appInfo.save();
		}
	}
	
	/**
	 * Get the page that is currently displayed.
	 */
	public int getCurrentPage()
	{
		return this.currentPage;
		
	}
	
	/**
	 * Set the activity associated with the service.
	 */
	public void setActivity(AlertClientActivity activity)
	{
		// Set activity.
		this.activity = activity;
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public AndroidClientHelper getAndroidClientHelper() 
	{
		// Return client helper.
		return this.m_clientHelper;
	}

	/**
	 * The menu is returned unchanged.
	 */
	@Override
	public Vector buildMenu(Vector menu) {
		// Not relevant.
		return menu;
	}

    /**
     * Order matters here. The exception handler is installed first so later failures are caught.
     * The helper is built before the locks. Settings are read only after initialise().
     */
    @Override
    public void onCreate() 
    {
    	Logger.debug();
        super.onCreate();

        // Initialise global exception handler.
        initialiseGlobalExceptionHandler();
        
        // Initialise helper & settings objects.
    	m_clientHelper = new AndroidClientHelper(this);
    	
         // Start the assistant service.
         Intent i = new Intent();
         i.setAction(Intent.ACTION_VIEW);
         // Starts a component in another package by explicit class name. The result of
         // startService is not checked.
         i.setClassName("org.zaldetia.alertclient.assistant", "org.zaldetia.alertclient.assistant.AssistantService");
         startService(i);

    	// Acquire the various locks to ensure that service keeps running when suspended.
    	acquireLocks();
    	
    	// Set up client helper.
    	m_clientHelper.initialise();

    	// Initialise lock screen.
    	m_clientHelper.initialiseLockScreen(this);
    	
    	// Initialise convenience reference to settings.
    	settings = m_clientHelper.getSettings();

        // Send last global exception.
        sendLastGlobalException();
    }

    /**
     * Legacy callback that only logs; start handling is done in onStartCommand.
     */
    @Override 
	public void onStart(Intent intent, int startId)
    {
		Logger.debug();
    }

	/**
	 * Read and delete any exception that was recorded.
	 */
	private void sendLastGlobalException()
	{
	    // Resolve full path to file.
        if (getGlobalExceptionFile() != null)
        {
            // The path comes from getGlobalExceptionFile and is never null inside this block.
            File file = new File(getGlobalExceptionFile());

            // Only proceed if the file exists.
            if (file.exists())
            {
                // Open the file for reading.
                FileReader fileReader = null;
                // The file is deleted only after a full read. If reading throws, the file stays in
                // place for the next start.
                try
                {
                    // Open the file for reading.
                    fileReader = new FileReader(file);

                    // Read file in blocks.
                    StringBuffer fileData = new StringBuffer();
                    // Reads in 256-char chunks, and copyOf trims the final partial chunk. For
                    // example, 300 chars are read as 256 then 44.
                    char[] buf = new char[256];
                    while (true)
                    {
                        // Read data from file.
                        int numRead = fileReader.read(buf, 0, buf.length);

                        // If we reached end of file, break out of loop.
                        if (-1 == numRead)
                            break;

                        // Append that data we read to the file buffer.
                        fileData.append(Arrays.copyOf(buf, numRead));
                    }

                    // Close the file.
                    fileReader.close();

                    // Delete the exception file.
                    file.delete();
                }
                // Catch exceptions.
                catch (Exception e)
                {
                    // Print stack trace.
                    e.printStackTrace();
                }
                // Always do this.
                finally
                {
                    // If we have a file open, make sure we close it before leaving method.
                    if (fileReader != null)
                    {
                        // Close file.
                        try
                        {
                            // Closing again after the close in the try block has no further
                            // effect.
                            fileReader.close();
                        }
                        catch (IOException ioException)
                        {
                            // Print stack trace.
                            ioException.printStackTrace();
                        }
                    }
                }
            }
        }
	}

	/**
	 * Get location of file where last fatal exception is stored.
	 */
	private String getGlobalExceptionFile()
	{
        // If we already have a reference, return it now.
        if (this.globalExceptionFile != null)
            return this.globalExceptionFile;

        // Check if we have a log file location.
        if (Logger.getLogFileLocation() == null)
            return null;

        // If we don't have a reference, create one now.
		return globalExceptionFile = Logger.getLogFileLocation() + "/globalException.txt"; 
	}

    /**
     * Written by the report thread and polled by the caller.
     */
    boolean exceptionReported;
    boolean exceptionReportSuccess;

    /**
     * Blocks the caller, polling once a second until the report thread finishes. Returns the
     * helper's send result.
     */
    private boolean sendExceptionReport(final LogMessage message)
    {
        // Initialise.
        exceptionReported = false;
        exceptionReportSuccess = false;

        // Run exception report.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The success flag is set before the done flag, so the caller reads the final
                // result.
                exceptionReportSuccess = m_clientHelper.sendHttpMessage(message);
                exceptionReported = true;
            }
        }, "Exception Report").start();

        // Wait.
        while (!exceptionReported)
            GeneralUtils.sleep(1000);

        // Return success indicator.
        return exceptionReportSuccess;
    }

    /**
     * Set up catcher for any uncaught exception on any thread.
     */
	private void initialiseGlobalExceptionHandler()
	{
        // Create new exception handler class.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            // Logs the failure, then uses Restart.restart's defaults: restart in 10 seconds and
            // process kill in 5 seconds.
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                // Log the error.
                Logger.fatal("Uncaught exception", ex, "threadName", thread != null ? thread.getName() : "null");

                // Restart the app.
                Restart.restart(getApplicationContext(), getStackTrace(ex));
            }

            // Writes the exception as "time: class", then the message, then the stack trace.
            private void cacheException(Thread thread, Throwable ex)
            {
                // Write the error message to the file.
                if (getGlobalExceptionFile() == null)
                    return;

                // Resolve full path to file.
                File file = new File(getGlobalExceptionFile());

                // Build the exception text.
                String exceptionText = getStackTrace(ex);
                // The date comes from GeneralUtils.getDateTime; the message may print as "null".
                String data = String.format("%s: %s\n%s\n%s", GeneralUtils.getDateTime(System.currentTimeMillis(), true), ex.getClass().toString(), ex.getMessage(), exceptionText);

                // Open the file for writing.
                FileWriter fileWriter = null;
                try
                {
                    // Open the file for writing.
                    fileWriter = new FileWriter(file);

                    // Write the data.
                    fileWriter.write(data);

                    // Close the file.
                    fileWriter.close();
                }
                // Catch exceptions.
                catch (Exception e)
                {
                    // Print stack trace.
                    e.printStackTrace();
                }
                // Always do this.
                finally
                {
                    // If we have a file open, make sure we close it before leaving method.
                    if (fileWriter != null)
                    {
                        // Close file.
                        try
                        {
                            fileWriter.close();
                        }
                        catch (IOException ioException)
                        {
                            // Print stack trace.
                            ioException.printStackTrace();
                        }
                    }
                    // Delete the file.
                    file.delete();
                }
            }

            /**
             * Retrieve the stack trace for the given throwable.
             */
            private String getStackTrace(Throwable t)
            {
                // Check for null
                if (t == null)
                    return "t == null";

                // Build string writer to hold exception details.
                StringWriter stringWriter = new StringWriter();
                // Failures while printing are swallowed so the handler itself never throws from
                // here.
                try
                {
                    t.printStackTrace(new PrintWriter(stringWriter));
                }
                catch (Exception e) {}

                // Return exception message and stack trace.
                return stringWriter.toString();
            }

        });
    }

    @Override
    public Class getApplicationClass()
    {
        // Return application class.
        return getClass();
    }

    /**
     * The base context is what acquireLocks uses for system services.
     */
    @Override
    public Context getAndroidContext()
    {
        // Return base context.
        return getBaseContext();
    }

    @Override
    public Looper getMainLooper()
    {
        // Return main looper.
        return super.getMainLooper();
    }


	public IAndroidListener getAndroidListener() {
		return this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Logger.debug();
		
		// Return service binder.
        return binder;
	}
	
	/**
	 * Returns null until setActivity has been called.
	 */
	@Override
	public AlertClientActivity getAndroidActivity() 
	{
		// Return activity.
		return activity;
	}

	@Override
	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args)
	{
		Logger.debug();

		// Call superclass method.
		super.dump(fd, writer, args);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Logger.debug();

		// Call superclass method.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy()
	{
		Logger.debug();

		// Release the locks acquired in onCreate.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();

		// Call superclass method.
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		Logger.debug();

		// Call superclass method.
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent)
	{
		Logger.debug();

		// Call superclass method.
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed. The superclass
		// result is ignored.
		Logger.debug();

		// Call superclass method.
		super.onStartCommand(intent, flags, startId);

		// Return.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		Logger.debug();

		// Call superclass method.
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onTrimMemory(int level)
	{
		Logger.debug("onTrimMemory", "level", level);

		// Call superclass method.
		super.onTrimMemory(level);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Logger.debug();

		// Call superclass method.
		return super.onUnbind(intent);
	}

	/**
	 * No-op for this listener.
	 */
	@Override
	public void closeApplication() {}

	/**
	 * No-op for this listener.
	 */
	@Override
	public void toBack() {}

}
