/*
 * Static facade over one IAppInfo and Context registered by initialise. Each getter delegates to
 * the registered IAppInfo. If nothing has been registered, it falls back to -1, "" or 0.
 */
package org.zaldetia.alertclient.android.misc;

import android.content.Context;

import org.zaldetia.alertclient.R;

public class GeneralAppInfo
{
	private static IAppInfo m_IAppInfo = null;
    private static Context  context    = null;

	
	/**
	 * Must run before getSoftwareVersion, which reads the stored context directly. Calling
	 * initialise again replaces both values.
	 */
	public static void initialise(Context context, IAppInfo iAppInfo)
	{
        GeneralAppInfo.context = context;
		m_IAppInfo = iAppInfo;
	}


	public static int getClientBinaryId()
	{
		if(m_IAppInfo != null) {
			return m_IAppInfo.getClientBinaryId();
		}
		return -1;
	}
	
	public static String getSoftwareName()
	{
		if(m_IAppInfo != null) {
			return m_IAppInfo.getSoftwareName();
		}
		return "";
	}
	
	public static String getSoftwareVersion()
	{
        // Reads the version resource itself instead of asking m_IAppInfo, so it needs a non-null
        // context from initialise.
        return context.getString(R.string.version);
	}
	
	public static String getApplicationType()
	{
		if(m_IAppInfo != null) {
			return m_IAppInfo.getApplicationType();
		}
		return "";
	}
	
	public static int getDeviceType()
	{
		if(m_IAppInfo != null) {
			return m_IAppInfo.getDeviceType();
		}
		return -1;
	}
	
	public static long getBuildTime()
	{
		if(m_IAppInfo != null) {
			return m_IAppInfo.getBuildTime();
		}
		return 0;
	}

}
