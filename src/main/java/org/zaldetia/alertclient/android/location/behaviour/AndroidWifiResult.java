/*
 * Holds one Wi-Fi scan entry; toString joins BSSID, SSID and level with commas.
 */
package org.zaldetia.alertclient.android.location.behaviour;

public class AndroidWifiResult
{
    public String BSSID;
    public String SSID;
    public int level;

    @Override
    public String toString() { return String.format("%s,%s,%d", BSSID, SSID, level); }
}
