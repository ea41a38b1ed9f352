package org.zaldetia.alertclient.android.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessory;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessoryCCBand;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessoryNotSetException;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessoryZonithIdBadge;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothTagConnectionState;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.persistence.AndroidPersistence;
import org.zaldetia.alertclient.android.screen.bluetoothtag.IBluetoothTagScreenListener;

/**
 * Runs BluetoothTagHelper against Robolectric's Bluetooth shadows: the paired tag type picks the
 * accessory, the tag connects through the accessory's request queue, then key notifications and
 * queued requests travel the same GATT callback the app uses.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothAccessoryTest
{
	/**
	 * Standard Bluetooth Battery Service and Battery Level UUIDs; the request test's battery read
	 * is answered from these.
	 */
	private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	/**
	 * The characteristic bluetoothMessage writes to; connect() offers it inside the key service.
	 */
	private static final UUID BAND_MESSAGE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

	private Application app;
	/**
	 * Filled by the screen stub from whichever thread reports the level, while the test thread
	 * polls it.
	 */
	private final List<Integer> batteryLevels = new CopyOnWriteArrayList<>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Both must hold before a helper is built, since its constructor starts connecting at
		// once.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@Test
	public void keyNotificationsFromEachDeviceTypeBecomeAlertBroadcasts() throws Exception
	{
		final List<String> alerts = new CopyOnWriteArrayList<>();
		IntentFilter filter = new IntentFilter(ClientIntent.BT_SOS_ALERT);
		filter.addAction(ClientIntent.BT_AMBER_ALERT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				alerts.add(intent.getAction());
			}
		}, filter);

		// Badge bits: 4 panic, 8 double tap; band bits: 1 panic, 2 second key. A held key alerts once.
		List<String> expected = Arrays.asList(ClientIntent.BT_SOS_ALERT, ClientIntent.BT_AMBER_ALERT);
		// Each tag gets its own address, so connect() finds only that helper's GATT.
		assertEquals(expected, pressKeys(BluetoothAccessoryZonithIdBadge.class, "00:11:22:33:44:01", alerts, 0x04, 0x04, 0x00, 0x08));
		// The receiver stays registered, so the band's run must start from an empty list.
		alerts.clear();
		assertEquals(expected, pressKeys(BluetoothAccessoryCCBand.class, "00:11:22:33:44:02", alerts, 0x01, 0x01, 0x00, 0x02));
	}

	@Test
	public void requestsRunOneAtATimeInTheOrderQueued() throws Exception
	{
		BluetoothTagHelper helper = helper(BluetoothAccessoryCCBand.class.getCanonicalName(), "00:11:22:33:44:03");
		final BluetoothGatt gatt = connect(helper, "00:11:22:33:44:03");

		// Connected means initialise() queued the key notification request and its descriptor write came back
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		// Record what the tag answers, holding back the reply to the message write
		final BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
		final List<String> answered = new CopyOnWriteArrayList<>();
		final List<BluetoothGattCharacteristic> heldWrite = new CopyOnWriteArrayList<>();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback()
		{
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
			{
				answered.add("write " + new String(c.getValue(), StandardCharsets.US_ASCII));
				// Kept so the test can hand this reply to the app's callback later, which releases
				// the queue.
				heldWrite.add(c);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
			{
				answered.add("read " + c.getValue()[0]);
				// Reads still go on to the app, so the level reaches the screen stub.
				appCallback.onCharacteristicRead(g, c, status);
			}
		});

		// Queue a message, then a battery read as the battery alarm set on connection does
		helper.getBluetoothAccessory().bluetoothMessage("RED", "OK");
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		// The battery alarm repeats every 60 s; the broadcast below stands in for it firing.
		assertEquals(60000, alarms.peekNextScheduledAlarm().interval);
		app.sendBroadcast(new Intent(ClientIntent.BT_TAG_BATT_CHECK));
		// Delivers the broadcast to the app's receiver.
		shadowOf(Looper.getMainLooper()).idle();

		waitFor(() -> answered.size() > 0);
		// Longer than the queue's 1 s spacing: the read must still wait for the write's reply
		Thread.sleep(2000);
		assertEquals(Arrays.asList("write RED\nOK"), answered);

		// Only this reply lets the queue move on to the battery read.
		appCallback.onCharacteristicWrite(gatt, heldWrite.get(0), BluetoothGatt.GATT_SUCCESS);
		// 87 is the level connect() stored on the battery characteristic.
		waitFor(() -> batteryLevels.contains(87));
		assertEquals(Arrays.asList("write RED\nOK", "read 87"), answered);
	}

	@Test
	public void anUnknownTagTypeLeavesNoAccessoryAndNoConnection() throws Exception
	{
		// This type names no accessory class, so the helper gets no accessory to connect with.
		BluetoothTagHelper helper = helper("org.example.UnknownTag", "00:11:22:33:44:04");

		try
		{
			helper.getBluetoothAccessory();
			fail("no accessory expected");
		}
		catch (BluetoothAccessoryNotSetException expected)
		{
			// connect() found no accessory for the paired type
		}
		assertEquals(BluetoothTagConnectionState.DISCONNECTED, helper.getConnState());
		// No GATT was ever opened for the address.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:04")).getBluetoothGatts().isEmpty());
	}

	/**
	 * Connects a tag of the given type and sends each value as a key notification; returns the
	 * alert broadcasts received.
	 */
	private List<String> pressKeys(Class<?> type, String address, List<String> alerts, int... values) throws Exception
	{
		BluetoothTagHelper helper = helper(type.getCanonicalName(), address);
		BluetoothGatt gatt = connect(helper, address);
		BluetoothAccessory accessory = helper.getBluetoothAccessory();
		assertTrue(type.isInstance(accessory));

		BluetoothGattCharacteristic key = gatt.getService(accessory.getSimpleKeyService())
				.getCharacteristic(accessory.getSimpleKeyCharacteristic());
		for (int value : values)
		{
			// One byte per notification, holding the key bits.
			byte[] bytes = new byte[] { (byte) value };
			key.setValue(bytes);
			// Calls the app's callback directly, as the stack would for a notification.
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key, bytes);
		}
		// Alerts are broadcasts, so they arrive only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();

		// A copy, so the caller clearing the shared list leaves this result intact.
		return Arrays.asList(alerts.toArray(new String[0]));
	}

	/**
	 * A helper whose settings pair it with a tag of the given type at the given address; the
	 * constructor starts connecting.
	 */
	private BluetoothTagHelper helper(String accessoryClass, String address) throws Exception
	{
		final Settings settings = new Settings(new AndroidPersistence(app));
		settings.appInfo.setServerCheckPassed(true);
		settings.accountInfo.setRedButtonEnabled(true);
		// The helper's constructor reads the paired address and type, so they are stored before it
		// runs.
		settings.bluetoothInfo.setPairedTagAddress(address);
		settings.bluetoothInfo.setPairedTagType(accessoryClass);

		// Any other method gets null, which stub() turns into the zero value for primitive
		// returns.
		IClientListener client = stub(IClientListener.class, (proxy, method, args) ->
				method.getName().equals("getSettings") ? settings : method.getName().equals("context") ? app : null);
		IBluetoothTagScreenListener screen = stub(IBluetoothTagScreenListener.class, (proxy, method, args) ->
		{
			if (method.getName().equals("updateBatteryLevel"))
			{
				batteryLevels.add((Integer) args[0]);
			}
			return null;
		});

		return new BluetoothTagHelper(app, client, screen);
	}

	/**
	 * Offers the key service (with the band's message characteristic) and the battery service on
	 * the GATT the helper opened, reports the link up and waits until the accessory has brought
	 * the tag to CONNECTED.
	 */
	private BluetoothGatt connect(final BluetoothTagHelper helper, String address) throws Exception
	{
		final ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		// The helper opens its GATT asynchronously; with one address per test, the first GATT on
		// the device is the helper's.
		waitFor(() -> !device.getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = device.getBluetoothGatts().get(0);
		// Service and characteristic UUIDs come from the accessory, so one setup serves both tag
		// types.
		BluetoothAccessory accessory = helper.getBluetoothAccessory();

		BluetoothGattService keys = new BluetoothGattService(accessory.getSimpleKeyService(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(accessory.getSimpleKeyCharacteristic(),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// initialise() writes ENABLE_NOTIFICATION_VALUE to this descriptor; the request test
		// checks that write.
		key.addDescriptor(new BluetoothGattDescriptor(accessory.getSimpleKeyDescriptor(), BluetoothGattDescriptor.PERMISSION_WRITE));
		keys.addCharacteristic(key);
		// Offered for both types; the request test's bluetoothMessage writes here.
		keys.addCharacteristic(new BluetoothGattCharacteristic(BAND_MESSAGE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

		BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		// The level the request test waits to see reported.
		level.setValue(new byte[] { 87 });
		battery.addCharacteristic(level);

		shadowOf(gatt).addDiscoverableService(keys);
		shadowOf(gatt).addDiscoverableService(battery);
		// Lets the shadow accept enabling notifications on the key characteristic.
		shadowOf(gatt).allowCharacteristicNotification(key);
		// Reported last, once both services are in place for the accessory to find.
		shadowOf(gatt).notifyConnection(address);

		waitFor(() -> helper.getConnState() == BluetoothTagConnectionState.CONNECTED);
		return gatt;
	}

	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, final InvocationHandler handler)
	{
		// equals and hashCode pass through the handler too, and so answer false and 0.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
		{
			Object result = handler.invoke(proxy, method, args);
			// A primitive result defaults to its zero value (false, 0)
			if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class)
			{
				// A new one-element array of a primitive type holds its zero, so this returns e.g.
				// false or 0; void is kept out because no void array can be made.
				return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
			}
			return result;
		});
	}

	/** Polls the condition for up to 10 seconds, running main looper work between polls */
	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// 10 seconds in nanoseconds; nanoTime does not jump with the wall clock.
		long end = System.nanoTime() + 10000000000L;
		while (!condition.call())
		{
			if (System.nanoTime() > end)
			{
				fail("timed out waiting");
			}
			// Runs posted main-looper work; the sleep gives the helper's own threads time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
