/*
 * Coordinates one Bluetooth LE tag. It owns the adapter, the current GATT handle, the selected
 * accessory and the last connection state, and gives an IBluetoothTagHelper view of itself to four
 * task helpers for pairing, connecting, dialogue and adapter state. Construction order matters:
 * the GATT callback, initial state, notification receiver and facade are built before the
 * accessories and helpers that capture the facade, and the constructor ends by asking the
 * connector to connect. Connection and discovery events go from the callback to the connector
 * helper, and all other GATT events go to the selected accessory. Stored tag details live in
 * settings.bluetoothInfo, which several methods update and save, while display changes go through
 * the screen listener.
 */
package org.zaldetia.alertclient.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Serializable;
import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.activity.bluetooth.BluetoothSettingsActivity;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessory;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessoryCCBand;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessoryNotSetException;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessoryZonithIdBadge;
import org.zaldetia.alertclient.android.bluetooth.devices.IBluetoothDeviceTypeSelection;
import org.zaldetia.alertclient.android.bluetooth.helper.BluetoothTagConnectorHelper;
import org.zaldetia.alertclient.android.bluetooth.helper.BluetoothTagDialogueHelper;
import org.zaldetia.alertclient.android.bluetooth.helper.BluetoothTagPairingHelper;
import org.zaldetia.alertclient.android.bluetooth.helper.BluetoothTagStateHelper;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothTagConnectionState;
import org.zaldetia.alertclient.android.bluetooth.notification.BluetoothTagNotification;
import org.zaldetia.alertclient.android.bluetooth.pairing.IBluetoothTagPairing;
import org.zaldetia.alertclient.android.bluetooth.pairing.IBluetoothTagPairingUi;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.notification.NotifyMessage;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.notification.NotifyCode;
import org.zaldetia.alertclient.android.screen.bluetoothtag.IBluetoothTagScreenListener;

public class BluetoothTagHelper implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int RECONNECTION_DELAY = 3000;

    /**
     * Null on hardware without Bluetooth. Being transient, it is not written when this object is
     * serialized.
     */
    private transient BluetoothAdapter bluetoothAdapter;

    private IClientListener clientListener;
    private IBluetoothTagScreenListener screenHelper;
    /**
     * Facade built by initialiseBluetoothTagHelper. Accessories and task helpers receive this
     * rather than the outer object. It stays null when the constructor returns early.
     */
    private IBluetoothTagHelper bluetoothTagHelper;
    private Context context;
    private Settings settings;
    /**
     * Accessory chosen for the paired tag. It is null until setBluetoothAccessory finds a match,
     * and while it is null getBluetoothAccessory throws and the accessory-bound GATT events are
     * dropped.
     */
    private BluetoothAccessory accessoryType;
    /**
     * Filled once in the constructor. setBluetoothAccessory selects one of these existing
     * instances by class name rather than creating a new one.
     */
    private final Vector<BluetoothAccessory> accessories;

    private final Object connLock;

    /**
     * Last state accepted by updateConnectionState. It is null until the first update, and
     * isConnected treats null as not connected.
     */
    private BluetoothTagConnectionState connState;
    private BluetoothTagNotification notification;

    /**
     * Current GATT handle. The outer class only reads it; the facade's setBluetoothGatt is the one
     * place it is replaced.
     */
    private transient BluetoothGatt bluetoothGatt;
    private transient BluetoothGattCallback btleGattCallback;

    private BluetoothTagPairingHelper helperPairing;
    private BluetoothTagConnectorHelper helperConnector;
    private BluetoothTagDialogueHelper helperDialogue;
    private BluetoothTagStateHelper helperState;

    public BluetoothTagHelper(Context context, IClientListener clientListener, IBluetoothTagScreenListener screenHelper)
    {
        super();
        Logger.trace("Constructing");

        accessories = new Vector<>();
        connLock = new Object();
        this.context = context;
        this.screenHelper = screenHelper;
        this.clientListener = clientListener;
        settings = clientListener.getSettings();
        notification = new BluetoothTagNotification(context);

        // getDefaultAdapter returns null when the device has no Bluetooth. Returning here skips
        // all Bluetooth setup, including the initial connect, so the facade and the four helpers
        // stay null.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
        {
            return;
        }

        // initialiseConnectionState runs before the facade and helpers exist, so it may only use
        // this class's own members and the screen listener.
        initialiseGattCallback();
        initialiseConnectionState();
        initialiseBluetoothNotificationReceiver();
        initialiseBluetoothTagHelper();

        // Both accessories capture the facade, so initialiseBluetoothTagHelper must already have
        // run. The order of this list is the order setBluetoothAccessory searches.
        accessories.add(new BluetoothAccessoryZonithIdBadge(bluetoothTagHelper));
        accessories.add(new BluetoothAccessoryCCBand(bluetoothTagHelper));

        helperPairing = new BluetoothTagPairingHelper(bluetoothTagHelper, screenHelper, clientListener, context);
        helperConnector = new BluetoothTagConnectorHelper(bluetoothTagHelper, screenHelper, clientListener, context);
        helperDialogue = new BluetoothTagDialogueHelper(bluetoothTagHelper, screenHelper, clientListener, context);
        helperState = new BluetoothTagStateHelper(bluetoothTagHelper, screenHelper, clientListener, context);

        // Automatic connection attempt at construction, using the no-argument form; the public
        // connect() calls connect(true) instead.
        helperConnector.connect();
    }

    /**
     * Returns the shared Vector itself, so callers see the same list that setBluetoothAccessory
     * searches.
     */
    public Vector<BluetoothAccessory> getBluetoothAccessories()
    {
        return accessories;
    }

    /**
     * Builds the facade that lets helpers and accessories reach private state. Most methods
     * forward through thisObj(), because a plain this inside the anonymous class would mean the
     * anonymous instance. Several methods forward straight to helperConnector, helperState or
     * helperDialogue, so those methods only work after the constructor has assigned the helpers.
     */
    private void initialiseBluetoothTagHelper()
    {
        this.bluetoothTagHelper = new IBluetoothTagHelper()
        {

            @Override
            public void updateConnectionState(BluetoothTagConnectionState state, String error)
            {
                thisObj().updateConnectionState(state, error);
            }

            @Override
            public void updateConnectionState(BluetoothTagConnectionState state)
            {
                thisObj().updateConnectionState(state);
            }

            @Override
            public void updateConnectionState()
            {
                thisObj().updateConnectionState();
            }

            @Override
            public boolean isBluetoothEnabled()
            {
                return thisObj().isBluetoothEnabled();
            }

            @Override
            public BluetoothTagConnectionState getConnState()
            {
                return thisObj().getConnState();
            }

            @Override
            public BluetoothAdapter bluetoothAdapter()
            {
                return thisObj().bluetoothAdapter();
            }

            @Override
            public BluetoothGattCallback getGattCallback()
            {
                return btleGattCallback;
            }

            @Override
            public void toggleBluetooth(BluetoothTagConnectionState state)
            {
                thisObj().helperState.toggleBluetooth(state);
            }

            @Override
            public void connectToSelectedTag(String address)
            {
                helperConnector.connectToSelectedTag(address);
            }

            @Override
            public void startScanning()
            {
                thisObj().startScanning();
            }

            @Override
            public void disconnectDevice(BluetoothTagConnectionState state)
            {
                thisObj().helperConnector.disconnectDevice(state);
            }

            @Override
            public void connect()
            {
                thisObj().helperConnector.connect();
            }

            @Override
            public void pingTag()
            {
                thisObj().helperDialogue.pingTag();
            }

            @Override
            public void initialise()
            {
                thisObj().helperDialogue.initialise();
            }

            @Override
            public void notifyQueue()
            {
                thisObj().helperDialogue.notifyQueue();
            }

            @Override
            public void startQueue()
            {
                thisObj().helperDialogue.startQueue();
            }

            @Override
            public BluetoothGatt bluetoothGatt()
            {
                return thisObj().bluetoothGatt;
            }

            // Helpers record each new GATT connection through this setter.
            @Override
            public void setBluetoothGatt(BluetoothGatt gatt)
            {
                thisObj().bluetoothGatt = gatt;
            }

            @Override
            public BluetoothTagNotification notification()
            {
                return thisObj().notification;
            }

            // Assigns directly, without checking that the accessory belongs to the accessories
            // list; the String overload below does the lookup.
            @Override
            public void setBluetoothAccessory(BluetoothAccessory accessory)
            {
                thisObj().accessoryType = accessory;
            }

            @Override
            public boolean setBluetoothAccessory(String accessoryClass)
            {
                return thisObj().setBluetoothAccessory(accessoryClass);
            }

            @Override
            public BluetoothAccessory bluetoothAccessory() throws BluetoothAccessoryNotSetException
            {
                return thisObj().getBluetoothAccessory();
            }

            @Override
            public Vector<BluetoothAccessory> getBluetoothAccessories()
            {
                return thisObj().getBluetoothAccessories();
            }

            @Override
            public Context context()
            {
                return thisObj().context;
            }

            @Override
            public void tagConnected()
            {
                thisObj().tagConnected();
            }

            @Override
            public void handleBatteryLevelUpdate(int batteryLevel, long timestamp)
            {
                thisObj().handleBatteryLevelUpdate(batteryLevel, timestamp);
            }

            @Override
            public void tagPowerConnected(boolean power)
            {
                thisObj().tagPowerConnected(power);
            }

            @Override
            public boolean getLastPowerConnected()
            {
                return thisObj().getLastPowerConnected();
            }
        };
    }

    /**
     * Reports the charging state last saved by tagPowerConnected, not a fresh reading from the
     * tag.
     */
    private boolean getLastPowerConnected()
    {
        return settings.bluetoothInfo.isCharging();
    }

    /**
     * Only a change from the stored value saves settings and posts a message, so repeated reports
     * of the same state are ignored. For example, stored false and power true saves true and posts
     * the power-connected code.
     */
    private void tagPowerConnected(boolean power)
    {
        if (power != settings.bluetoothInfo.isCharging())
        {
            // If the power state has changed then send a message to the user
            settings.bluetoothInfo.setCharging(power);
            settings.bluetoothInfo.save();

            clientListener.addMessage(new NotifyMessage(power ? NotifyCode.CODE_BLUETOOTH_ACCESSORY_POWER_CONNECTED
                            : NotifyCode.CODE_BLUETOOTH_ACCESSORY_POWER_DISCONNECTED, System.currentTimeMillis(),
                    86400L));
        }
    }

    /**
     * Values outside 0..100 are logged and dropped, leaving the screen and stored level unchanged.
     * For example, -1 or 101 changes nothing, while 0 and 100 are both accepted.
     */
    private void handleBatteryLevelUpdate(int batteryLevel, long timestamp)
    {
        Logger.debug("Process the battery information", "batteryLevel", batteryLevel, "timestamp",
                timestamp);

        if (batteryLevel >= 0 && batteryLevel <= 100)
        {
            // The screen receives the tag's own timestamp, while settings store the local receive
            // time below, so the two can differ.
            screenHelper.updateBatteryLevel(batteryLevel, timestamp);

            settings.bluetoothInfo.setBatteryLevel(batteryLevel);
            settings.bluetoothInfo.setBatteryLevelTimestamp(System.currentTimeMillis());
            settings.bluetoothInfo.save();
        }
        else
        {
            Logger.error("Invalid tag battery level", "batteryLevel", batteryLevel);
        }
    }

    /**
     * Setting CONNECTED also flags the selected accessory as connected. If no accessory is
     * selected, the state still changes but the paired-tag display is not refreshed.
     */
    private void tagConnected()
    {
        updateConnectionState(BluetoothTagConnectionState.CONNECTED);

        try
        {
            screenHelper.updatePairedTag(getBluetoothAccessory().getDeviceLabel(),
                    settings.bluetoothInfo.getPairedTagAddress(),
                    settings.bluetoothInfo.getPairedTagName());
        }
        catch (BluetoothAccessoryNotSetException e)
        {
            // Not applicable
        }
    }

    /**
     * Throws rather than returning null, so each caller, including every accessory-bound GATT
     * forwarder below, must handle the unselected case explicitly.
     */
    public BluetoothAccessory getBluetoothAccessory() throws BluetoothAccessoryNotSetException
    {
        if (accessoryType == null)
        {
            throw new BluetoothAccessoryNotSetException();
        }

        return accessoryType;
    }

    /**
     * Matches on getCanonicalName, so accessoryClass must be the fully qualified class name. The
     * first matching instance is selected through the facade and true is returned. A null or
     * unmatched name returns false, and any exception is logged before returning false.
     */
    public boolean setBluetoothAccessory(String accessoryClass)
    {
        try
        {
            for (BluetoothAccessory accessory : this.accessories)
            {
                if (accessory.getClass().getCanonicalName().equals(accessoryClass))
                {
                    bluetoothTagHelper.setBluetoothAccessory(accessory);
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("Error setting bluetooth accessory", e, "accessoryClass", accessoryClass);
        }

        return false;
    }

    public boolean allowPairing()
    {
        Logger.trace();

        return helperPairing.allowPairing();
    }

    /**
     * Both actions clear the notification state; only BT_NOTIFICATION also switches the client's
     * screen and brings it to the front.
     */
    private void initialiseBluetoothNotificationReceiver()
    {
        Logger.info("Initialising notification receiver");

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ClientIntent.BT_NOTIFICATION);
        filter.addAction(ClientIntent.BT_NOTIFICATION_CLEARED);

        context.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Logger.trace("Received broadcast", "action", intent != null ? intent.getAction() : "null");

                // If the user hit the notification launch the bluetooth screen
                if (ClientIntent.BT_NOTIFICATION.equals(intent.getAction()))
                {
                    clientListener.setScreen(9);
                    clientListener.toFront();
                }

                // Clear the notification state
                notification.notificationCleared();
            }
        }, filter);
    }

    /**
     * Derives the state from the adapter and stored pairing, so this path yields only
     * BLUETOOTH_OFF, NOT_PAIRED or DISCONNECTED, never CONNECTED.
     */
    private void updateConnectionState()
    {
        Logger.trace("Determining Bluetooth connection state");
        updateConnectionState(determineConnectionState());
    }

    private void updateConnectionState(BluetoothTagConnectionState state)
    {
        Logger.trace("Updating Bluetooth connection state", "state", state);
        updateConnectionState(state, null);
    }

    /**
     * A null state returns before anything changes, including the screen. Otherwise the selected
     * accessory's connected flag follows the state, the state is stored, and the screen receives
     * it with the error text, which is null from the shorter overloads.
     */
    private void updateConnectionState(BluetoothTagConnectionState state, String error)
    {
        Logger.trace("Updating Bluetooth connection state", "state", state, "error", error);

        if (state == null)
        {
            return;
        }

        if (accessoryType != null)
        {
            accessoryType.setConnected(state == BluetoothTagConnectionState.CONNECTED);
        }

        // The switch has only a default branch, so every non-null state is stored unchanged.
        switch (state)
        {
            default:
                this.connState = state;
                break;
        }

        this.screenHelper.updateConnectionState(this.connState, error);
    }

    /**
     * Checks run in order, so Bluetooth off wins over pairing: an unpaired tag with the adapter
     * off reports BLUETOOTH_OFF. A null or empty stored address counts as not paired. A non-null
     * adapter is required here.
     */
    private BluetoothTagConnectionState determineConnectionState()
    {
        Logger.trace("Determine Bluetooth connection state");

        if (!bluetoothAdapter.isEnabled())
        {
            Logger.trace("Bluetooth is off");
            return BluetoothTagConnectionState.BLUETOOTH_OFF;
        }
        else if (settings.bluetoothInfo.getPairedTagAddress() == null || settings.bluetoothInfo.getPairedTagAddress().length() == 0)
        {
            Logger.trace("Bluetooth is not paired");
            return BluetoothTagConnectionState.NOT_PAIRED;
        }
        else
        {
            Logger.trace("Bluetooth is disconnected");
            return BluetoothTagConnectionState.DISCONNECTED;
        }
    }

    /**
     * Pushes the stored connection time and paired tag to the screen before computing the state.
     * At construction accessoryType is still null, so the label passed is an empty string.
     */
    private void initialiseConnectionState()
    {
        Logger.info("Initialise Bluetooth connection state");

        screenHelper.updateConnectedTime(settings.bluetoothInfo.getLastTagConnectionTime());
        screenHelper.updatePairedTag(accessoryType != null ? accessoryType.getDeviceLabel() : "", settings.bluetoothInfo.getPairedTagAddress(),
                settings.bluetoothInfo.getPairedTagName());
        updateConnectionState();
    }

    public IBluetoothTagPairing setPairingDeviceUi(IBluetoothTagPairingUi ui)
    {
        Logger.trace();
        return helperPairing.setPairingDeviceListener(ui);
    }

    public IBluetoothDeviceTypeSelection getDeviceSelectionListener()
    {
        Logger.trace();

        return helperPairing.getDeviceSelectionListener();
    }

    /**
     * False before any state update and for every state other than CONNECTED.
     */
    public boolean isConnected()
    {
        Logger.trace("Check if tag is connected");
        return connState != null && connState == BluetoothTagConnectionState.CONNECTED;
    }

    /**
     * Paired means a non-empty stored tag address, independent of the current connection; this is
     * the same rule determineConnectionState uses for NOT_PAIRED.
     */
    public boolean isPaired()
    {
        Logger.trace("Check if tag is paired");
        return settings.bluetoothInfo.getPairedTagAddress() != null && settings.bluetoothInfo.getPairedTagAddress().length() > 0;
    }

    public void showSettings()
    {
        Logger.trace("Show the Bluetooth settings Activity");
        Intent intent = new Intent(context, BluetoothSettingsActivity.class);
        // The new-task flag is what lets startActivity work from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Connection and service-discovery events go to the connector helper. Every other event goes
     * to the selected accessory and is dropped when none is set. The methods read helperConnector
     * when an event fires, so the helper assigned later in the constructor is in place by then.
     */
    private void initialiseGattCallback()
    {
        Logger.debug("Initialise GATT callback");

        btleGattCallback = new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                helperConnector.handleConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                helperConnector.handleServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                try
                {
                    getBluetoothAccessory().onCharacteristicRead(gatt, characteristic, status);
                }
                catch (BluetoothAccessoryNotSetException e)
                {
                    // Not applicable
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
            {
                try
                {
                    getBluetoothAccessory().onCharacteristicChanged(gatt, characteristic);
                }
                catch (BluetoothAccessoryNotSetException e)
                {
                    // Not applicable
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
            {
                try
                {
                    getBluetoothAccessory().onDescriptorWrite(gatt, descriptor, status);
                }
                catch (BluetoothAccessoryNotSetException e)
                {
                    // Not applicable
                }
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
            {
                try
                {
                    getBluetoothAccessory().onReliableWriteCompleted(gatt, status);
                }
                catch (BluetoothAccessoryNotSetException e)
                {
                    // Not applicable
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
            {
                try
                {
                    getBluetoothAccessory().onReadRemoteRssi(gatt, rssi, status);
                }
                catch (BluetoothAccessoryNotSetException e)
                {
                    // Not applicable
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
            {
                try
                {
                    getBluetoothAccessory().onMtuChanged(gatt, mtu, status);
                }
                catch (BluetoothAccessoryNotSetException e)
                {
                    // Not applicable
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
            {
                try
                {
                    getBluetoothAccessory().onDescriptorRead(gatt, descriptor, status);
                }
                catch (BluetoothAccessoryNotSetException e)
                {
                    // Not applicable
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                try
                {
                    getBluetoothAccessory().onCharacteristicWrite(gatt, characteristic, status);
                }
                catch (BluetoothAccessoryNotSetException e)
                {
                    // Not applicable
                }
            }
        };
    }

    /**
     * Checks for null, so on hardware without Bluetooth it returns false instead of reaching
     * determineConnectionState's adapter call.
     */
    public boolean isBluetoothEnabled()
    {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public BluetoothTagConnectionState getConnState()
    {
        return connState;
    }

    public BluetoothAdapter bluetoothAdapter()
    {
        return bluetoothAdapter;
    }

    public void startScanning()
    {
        Logger.trace();

        // Resets the connector's user-requested-disconnect flag before device type selection
        // begins, so a new scan does not start with that flag set.
        helperConnector.setUserRequestedDisconnect(false);
        helperPairing.startDeviceTypeSelection();
    }

    public void turnBluetoothOn()
    {
        Logger.trace();
        helperState.turnBluetoothOn();
    }

    public boolean allowConnect()
    {
        Logger.trace();
        return helperConnector.allowConnect();
    }

    public boolean allowDisconnect()
    {
        Logger.trace();
        return helperConnector.allowDisconnect();
    }

    public void connect()
    {
        Logger.trace();
        // Passes true, unlike the constructor's initial connect and the facade's connect(), which
        // use the no-argument form.
        helperConnector.connect(true);
    }

    public void disconnect()
    {
        Logger.trace();
        helperConnector.disconnect();
    }

    public boolean allowPingTag()
    {
        Logger.trace();
        return helperDialogue.allowPingTag();
    }

    public void pingTag()
    {
        Logger.info("Ping the tag");
        helperDialogue.pingTag();
    }

    public boolean allowForget()
    {
        Logger.trace();
        return helperConnector.allowForget();
    }

    /**
     * Clears every stored tag detail and saves once, then resets the display and disconnects with
     * NOT_PAIRED as the resulting state.
     */
    public void forgetTag()
    {
        Logger.info("Forget the tag");

        settings.bluetoothInfo.setPairedTagType(null);
        settings.bluetoothInfo.setPairedTagAddress(null);
        settings.bluetoothInfo.setPairedTagName(null);
        settings.bluetoothInfo.setLastTagConnectionTime(0);
        settings.bluetoothInfo.setBatteryLevelTimestamp(0);
        settings.bluetoothInfo.setBatteryLevel(0);
        settings.bluetoothInfo.save();

        // -1 lies outside the 0..100 range that handleBatteryLevelUpdate accepts, so it cannot be
        // mistaken for a real reading.
        screenHelper.updateBatteryLevel(-1, 0);
        screenHelper.updateConnectedTime(0);
        screenHelper.updatePairedTag(null, null, null);

        helperConnector.disconnectDevice(BluetoothTagConnectionState.NOT_PAIRED);
    }

    /**
     * Gives the anonymous classes a plain reference to the outer instance, the same object as
     * BluetoothTagHelper.this.
     */
    private BluetoothTagHelper thisObj()
    {
        return this;
    }
}
