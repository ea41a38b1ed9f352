/*
 * Gathers device, network, battery and location details for the client, mostly through static
 * methods backed by static fields. Constructing an instance stores the Context in a static field,
 * records the listener's settings, and starts two callbacks that keep the service-state and
 * battery fields current. The static getters then either return those cached fields or query
 * system services on demand through the stored context. Any getter that touches context needs an
 * instance to have been built first. Several getters return fixed values.
 */
package org.zaldetia.alertclient.android.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.misc.settings.Settings;

public class GeneralDeviceInfo
{
    private static Context context = null;

    /**
     * Stays -1 until a battery broadcast supplies both level and scale.
     */
    private static int batteryLevel;
    private static boolean batteryCharging;
    private static boolean batteryExternalPower;
    /**
     * Caches the device identifier across calls once a non-null value is found.
     */
    private static String m_sIMEI;
    private static String m_sUserEmail;
    /**
     * Latest value pushed by the phone-state listener; it stays null until the first callback
     * arrives.
     */
    private static ServiceState serviceState;
    IClientListener m_ITrackaPhoneACPListener;

    private Settings settings;


    /**
     * Sets batteryLevel to -1 before registering the receiver, so a reading of -1 means no
     * broadcast has been handled yet.
     */
    public GeneralDeviceInfo(IClientListener ITrackaPhoneACPListener, Context context)
    {
        GeneralDeviceInfo.context = context;

        this.m_ITrackaPhoneACPListener = ITrackaPhoneACPListener;

        settings = this.m_ITrackaPhoneACPListener.getSettings();

        batteryLevel = -1;

        setServiceStatus();

        startBatteryReceiver();

    }


    /****** Getters ******/

    public static String getDeviceId()
    {
        // A cached value skips the lookup; a null result is retried on the next call.
        if (m_sIMEI == null) {

            // From Android P onward, the ANDROID_ID secure setting is used instead of the
            // telephony identifier.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
 				m_sIMEI = android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
            }
            else {

                TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                m_sIMEI = telMan.getDeviceId();

                if (m_sIMEI == null) {
                    // Falls back to the build serial when telephony gives no identifier.
                    m_sIMEI = Build.SERIAL;
                }
            }
        }


        // Callers never see null: a missing identifier becomes an empty string.
        if (m_sIMEI == null) {
            return "";
        }
        return m_sIMEI;
    }


    public static String getNetworkName()
    {
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String sNetworkProvider = telMan.getNetworkOperatorName();

        if (sNetworkProvider != null) {
            return sNetworkProvider;

        }
        // A null operator name becomes "-"; an empty name is returned as it is.
        return "-";
    }


    public static String getUserInfo()
    {
        // A null or empty address both give an empty string.
        if (m_sUserEmail != null && m_sUserEmail.length() > 0) {
            return m_sUserEmail;
        }
        return "";
    }


    public static String getManufacturerName()
    {
        String sManufacturer = Build.MANUFACTURER;

        if (sManufacturer != null) {
            return sManufacturer;
        }
        return "-";
    }


    public static String getDeviceName()
    {
        String sModel = Build.MODEL;

        if (sModel != null) {
            return sModel;
        }
        return "-";
    }


    public static String getSoftwareVersion()
    {
        String sAndroidVersion = "Android " + Build.VERSION.RELEASE;

        if (sAndroidVersion != null) {
            return sAndroidVersion;
        }
        return "-";
    }


    private void setServiceStatus()
    {
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Listens only for service-state changes; each change replaces the static serviceState,
        // which isRoaming and isOutOfCoverage read.
        telMan.listen(new PhoneStateListener()
        {
            public void onServiceStateChanged(ServiceState serviceState)
            {
                super.onServiceStateChanged(serviceState);
                GeneralDeviceInfo.serviceState = serviceState;
            }
        }, PhoneStateListener.LISTEN_SERVICE_STATE);
    }


    private void startBatteryReceiver()
    {

        BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                int iLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int iScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                if (iLevel != -1 && iScale != -1) {
                    // Converts to a percentage, so level 45 on scale 50 gives 90. Integer division
                    // truncates, so 2 of 3 gives 66.
                    batteryLevel = (iLevel * 100) / iScale;
                }

                int iStatus    = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery also counts as charging.
                batteryCharging = iStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                        iStatus == BatteryManager.BATTERY_STATUS_FULL;

                int     iPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean usbCharge   = iPlugged == BatteryManager.BATTERY_PLUGGED_USB;
                boolean acCharge    = iPlugged == BatteryManager.BATTERY_PLUGGED_AC;

                // Only USB or AC plugs count as external power; any other plug value, or a missing
                // extra (-1), gives false.
                batteryExternalPower = usbCharge || acCharge;
            }
        };

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally delivers the
        // current battery state at once and fills the fields soon after construction.
        context.registerReceiver(batteryInfoReceiver, batteryFilter);
    }


    public static int getBatteryLevel()
    {
        return batteryLevel;
    }


    public static boolean isBatteryCharging()
    {
        return batteryCharging;
    }


    public static boolean isExternalPower()
    {
        return batteryExternalPower;
    }


    public static boolean isOutOfCoverage()
    {
		return isOutOfCoverage(serviceState);
    }


	/**
	 * With no state known yet, the device is treated as in coverage. Any state other than
	 * STATE_IN_SERVICE, such as STATE_POWER_OFF, counts as out of coverage.
	 */
	public static boolean isOutOfCoverage(ServiceState serviceState)
	{
		if (serviceState == null) {
			return false;
		}

		int iServiceState = serviceState.getState();

		if (iServiceState != ServiceState.STATE_IN_SERVICE) {
			return true;
		}

		return false;
	}

	/**
	 * Checks whether the Android device has a connected data network.
	 *
	 * @return true if in data coverage or if the check fails, otherwise false.
	 */
    public static boolean isInDataCoverage()
    {
        try {

			// Any exception here is caught below and reported as coverage.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            return true;
        }
    }


    public static boolean isRoaming()
    {
        // Roaming is reported as false until the first service-state callback arrives.
        if (serviceState != null) {
            return serviceState.getRoaming();
        }

        return false;
    }


    public static boolean isLocationEnabled()
    {
        // True when either the network provider or the GPS provider is enabled.
        return isNetworkLocationSupported() || isGpsLocationSupported();
    }


    public static boolean isNetworkLocationSupported()
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    public static boolean isGpsLocationSupported()
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
    Not available
     */
    public static String getIMSI()
    {
        return null;
    }


    public static int getMCC()
    {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperator = tel.getNetworkOperator();

        if (networkOperator != null) {

            try {
                // The operator string starts with the three-digit country code, so "310260" gives
                // 310. An empty string makes substring throw, which returns -1.
                return Integer.parseInt(networkOperator.substring(0, 3));
            }
            catch (Exception e) {
                return -1;
            }
        }

        return -1;
    }


    public static int getMNC()
    {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperator = tel.getNetworkOperator();

        if (networkOperator != null) {

            try {
                // Everything after the first three characters is the network code, so "310260"
                // gives 260 and "23415" gives 15.
                return Integer.parseInt(networkOperator.substring(3));
            }
            catch (Exception e) {
                return -1;
            }
        }

        return -1;
    }


    public static int getCellId()
    {
        try {

            TelephonyManager   tel          = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // On a network whose cell location is not a GsmCellLocation, the cast throws and the
            // catch returns -1.
            GsmCellLocation gsmCellLocation = (GsmCellLocation) tel.getCellLocation();

            if (gsmCellLocation != null) {
                // Keeps only the low 16 bits, so an unknown id of -1 comes back as 65535, not -1.
                return gsmCellLocation.getCid() & 0xffff;
            }
        }
        catch (Exception e) {
            return -1;
        }

        return -1;
    }


    public static int getLac()
    {
        try {

            TelephonyManager   tel          = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            GsmCellLocation gsmCellLocation = (GsmCellLocation) tel.getCellLocation();

            if (gsmCellLocation != null) {
                // The same 16-bit mask as getCellId: a location area code of -1 becomes 65535.
                return gsmCellLocation.getLac() & 0xffff;
            }
        }
        catch (Exception e) {
            return -1;
        }

        return -1;
    }


    public static String getGPRSState()
    {
        return "";
    }


    public static boolean isCdmaNetwork()
    {
        return false;
    }


    private static char[] RANDOM_CHARS = {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
            'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
            'Y', 'Z',
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };


    public static boolean isInStartup()
    {
        return false;
    }


    public static boolean hasCamera()
    {
        return false;
    }


    public static boolean hasGPS()
    {
        return true;
    }

}
