package org.zaldetia.alertclient.android.misc;

/**
 * An interface for obtaining information relevant to the device the application is running on.
 *
 */
public interface IDeviceInfo {

  boolean hasCamera();
  boolean isExternalPower();
  String getUserInfo();
  String getNetworkName();
  String getSoftwareVersion();
  String getManufacturerName();
  String getDeviceName();
  String getDeviceId();
  String getGPRSState();
  String getIMSI();
  int getBatteryLevel();
  boolean isRoaming();
  /**
   * True when the device is not in service. Callers should also check isInDataCoverage for data
   * connectivity.
   */
  boolean isOutOfCoverage();

  /**
	Determine whether a CDMA network is being used
  */
  boolean isCdmaNetwork();
  boolean isBatteryCharging();
  boolean hasGPS();

  /**
   * Determine whether a data connection is available
   */
  boolean isInDataCoverage();
  boolean isInStartup();
 }
