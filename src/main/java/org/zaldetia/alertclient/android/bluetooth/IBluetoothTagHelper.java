/*
 * Facade that lets task helpers and accessories reach the tag coordinator's state and operations
 * without holding the coordinator itself. BluetoothTagHelper implements it as an anonymous class
 * that forwards each call to the coordinator or to one of its pairing, connector, dialogue or
 * state helpers.
 */
package org.zaldetia.alertclient.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import java.util.Vector;

import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessory;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessoryNotSetException;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothTagConnectionState;
import org.zaldetia.alertclient.android.bluetooth.notification.BluetoothTagNotification;

public interface IBluetoothTagHelper
{
    /**
     * The error text travels to the screen with the state. The one-argument overload passes null,
     * and the no-argument form derives the state from the adapter and stored pairing.
     */
    void updateConnectionState(BluetoothTagConnectionState state, String error);

    void updateConnectionState(BluetoothTagConnectionState state);

    void updateConnectionState();

    boolean isBluetoothEnabled();

    BluetoothTagConnectionState getConnState();

    BluetoothAdapter bluetoothAdapter();

    /**
     * The single callback whose events go to the connector or the selected accessory.
     */
    BluetoothGattCallback getGattCallback();

    void toggleBluetooth(BluetoothTagConnectionState btState);

    void connectToSelectedTag(String address);

    void startScanning();

    void disconnectDevice(BluetoothTagConnectionState state);

    void connect();

    void pingTag();

    void initialise();

    void notifyQueue();

    void startQueue();

    BluetoothGatt bluetoothGatt();

    /**
     * Helpers record each new GATT connection here; the coordinator only reads it.
     */
    void setBluetoothGatt(BluetoothGatt bluetoothGatt);

    BluetoothTagNotification notification();

    void setBluetoothAccessory(BluetoothAccessory accessoryType);

    /**
     * Looks up a supported accessory by canonical class name and returns false when none matches.
     */
    boolean setBluetoothAccessory(String accessoryClass);

    /**
     * Throws when no accessory has been selected yet.
     */
    BluetoothAccessory bluetoothAccessory() throws BluetoothAccessoryNotSetException;

    Vector<BluetoothAccessory> getBluetoothAccessories();

    Context context();

    void tagConnected();

    void handleBatteryLevelUpdate(int batteryLevel, long timestamp);

    /**
     * Only a change from the stored charging state is saved and announced to the user.
     */
    void tagPowerConnected(boolean power);

    boolean getLastPowerConnected();
}
