/*
 * Adapts Android string resources to the IAppInfo contract, so callers get the name, version, type
 * and device type from the app's resources. It reads a fixed client binary id and reports no build
 * time.
 */
package org.zaldetia.alertclient.android.misc;

import android.content.Context;

import org.zaldetia.alertclient.R;

public class AndroidAppInfo implements IAppInfo
{


    private Context context = null;


    public AndroidAppInfo(Context context)
    {
        this.context = context;
    }

    public String getSoftwareName()
    {
        return this.context.getString(R.string.app_name);
    }

    public String getSoftwareVersion()
    {
        return this.context.getString(R.string.version);
    }

    public String getApplicationType()
    {
        return this.context.getString(R.string.app_type);
    }

    /**
     * Parses the device_type resource as an integer, so "12" yields 12. A non-numeric value throws
     * NumberFormatException, and any such exception is returned as -1.
     */
    public int getDeviceType()
	{

		try {
			String sDeviceType = this.context.getString(R.string.device_type);
			return Integer.parseInt(sDeviceType);
		}
		catch (Exception ex) {
			return -1;
		}
	}

    /**
	 * The build time is not available.
	 *
	 * @return  always 0
	 */
	public long getBuildTime()
	{
		return 0L;
	}

    @Override
	public int getClientBinaryId()	{
		return ClientBinary.CLIENT_BINARY_ANDROID_4_3;
	}
}
