/*
 * Runs a multi-connection Bluetooth LE UART service that keeps one UARTManager for each manager
 * the base class asks for, sends text or bytes to the manager whose MAC matches, and republishes
 * received data and connection events as local broadcasts. Each event goes out under the
 * nrftoolbox action names and also under "com.eldefen.control." names for the older screens. Older
 * callers drive a single device through connect(String), writeData, disconnect and close, which
 * all share mCurrentDevice. onCreate stores the instance in Global.gService and registers two
 * local receivers, and onDestroy unregisters them.
 */
package com.eldefen.control.library.profile;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.eldefen.control.library.profile.multiconnect.BleMulticonnectProfileService;
import com.eldefen.control.models.Global;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.ble.BleManager;

public class UARTService extends BleMulticonnectProfileService implements UARTManagerCallbacks {
	private static final int DISCONNECT_REQ = 97; // just a number
	private static final String TAG = "UARTService";

	/**
	 * Built once as a UARTBinder, so the casts in writeData always succeed and getBinder always
	 * returns this same object.
	 */
	private final BleMulticonnectProfileService.LocalBinder mBinder = new UARTBinder();

	public final static String BROADCAST_UART_RX = "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX";

	public final static String BROADCAST_UART_TX = "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_TX";
	public final static String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.uart.EXTRA_DATA";

	private final static String ACTION_RECEIVE = "no.nordicsemi.android.nrftoolbox.uart.ACTION_RECEIVE";

	public final static String ACTION_SEND = "no.nordicsemi.android.nrftoolbox.uart.ACTION_SEND";

	public final static String EXTRA_SOURCE = "no.nordicsemi.android.nrftoolbox.uart.EXTRA_SOURCE"; // possible
																									// values:
																									// SOURCE_NOTIFICATION,
																									// SOURCE_WEARABLE,
																									// SOURCE_3RD_PARTY

	public final static int SOURCE_NOTIFICATION = 0;
	public final static int SOURCE_WEARABLE = 1;
	public final static int SOURCE_3RD_PARTY = 2;

	/**
	 * Every manager handed out by initializeManager is added here, and both send overloads search
	 * this list to find a target device.
	 */
	private List<UARTManager> mManagers = new ArrayList<>();

	/**
	 * Action send when user press the DISCONNECT button on the notification.
	 */
	public final static String ACTION_DISCONNECT = "no.nordicsemi.android.nrftoolbox.uart.ACTION_DISCONNECT";

	private static final int OPEN_ACTIVITY_REQ = 67; // just a number

	private static final int NOTIFICATION_ID = 349; // just a number

	@Override
	public boolean shouldEnableBatteryLevelNotifications(
			final BluetoothDevice device) {
		/*
		 * By returning false here we will skip reading and enabling Battery
		 * Level notifications
		 */
		return false;
	}

	/**
	 * Both send overloads choose the target by MAC address rather than by BluetoothDevice, which
	 * lets writeData pass mCurrentDevice.getAddress().
	 */
	public class UARTBinder extends BleMulticonnectProfileService.LocalBinder implements
			UARTInterface {

		@Override
		public void send(String text, String mac) {
			if (mac != null) {
				// Picks the first manager that is not STATE_DISCONNECTED and whose MAC equals mac
				// exactly, using case-sensitive String.equals, then returns, so at most one
				// manager sends; with a null mac or no match the text is dropped without notice.
				for (UARTManager manager : mManagers) {
					if (manager.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED
							&& manager.getMAC().equals(mac)) {
						manager.send(text);
						return;
					}
				}
			}
		}

		@Override
		public void send(byte[] data, String mac) {
			if (mac != null) {
				// Same lookup as the text overload: first manager not disconnected with an exactly
				// equal MAC, and the bytes are dropped if none matches.
				for (UARTManager manager : mManagers) {
					if (manager.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED
							&& manager.getMAC().equals(mac)) {
						manager.send(data);
						return;
					}
				}
			}
		}
	}

	@Override
	protected BleMulticonnectProfileService.LocalBinder getBinder() {
		return mBinder;
	}

	@Override
	protected BleManager initializeManager() {
		// Guards the list so a call that comes before field initialization is done still finds a
		// list to add to.
		if (mManagers == null)
			mManagers = new ArrayList<>();
		// Builds a new manager on each call, passing this service as its constructor argument, and
		// returns that same instance to the base class.
		final UARTManager manager = new UARTManager(this);
		if (!mManagers.contains(manager))
			mManagers.add(manager);
		return manager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set on create so other code can reach this running instance through Global.
		Global.gService = this;

		// LocalBroadcastManager delivers only intents sent within this app process; both
		// registrations are undone in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mDisconnectActionBroadcastReceiver,
				new IntentFilter(ACTION_DISCONNECT));
		LocalBroadcastManager.getInstance(this).registerReceiver(mIntentBroadcastReceiver, new IntentFilter(ACTION_SEND));
	}

	/** The device of the older callers' connect(String), writeData, disconnect and close. */
	private BluetoothDevice mCurrentDevice;

	public boolean connect(final String address) {
		// getRemoteDevice throws IllegalArgumentException for a malformed address; the true result
		// does not mean connected, because the outcome arrives later as an ACTION_GATT_*
		// broadcast.
		mCurrentDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		mBinder.connect(mCurrentDevice);
		return true;
	}

	public void writeData(final String text) {
		// Does nothing until connect has been called, and nothing again after close.
		if (mCurrentDevice != null)
			((UARTBinder) mBinder).send(text, mCurrentDevice.getAddress());
	}

	public void writeData(final byte[] data) {
		if (mCurrentDevice != null)
			((UARTBinder) mBinder).send(data, mCurrentDevice.getAddress());
	}

	public void disconnect() {
		if (mCurrentDevice != null)
			mBinder.disconnect(mCurrentDevice);
	}

	public void close() {
		// Disconnects before clearing the device, because disconnect needs mCurrentDevice;
		// afterwards writeData and disconnect do nothing until the next connect.
		disconnect();
		mCurrentDevice = null;
	}

	/** The older screens' broadcasts: com.eldefen.control.ACTION_GATT_CONNECTED etc. */
	private void sendOlderBroadcast(final String action, final BluetoothDevice device, final byte[] data) {
		// The action is appended to the prefix, so "ACTION_GATT_CONNECTED" becomes
		// "com.eldefen.control.ACTION_GATT_CONNECTED"; data is null for every state event.
		final Intent broadcast = new Intent("com.eldefen.control." + action);
		broadcast.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		broadcast.putExtra("com.eldefen.control.EXTRA_DATA", data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceReady(final BluetoothDevice device) {
		// The base class handles the event first, and only then do the older screens get their
		// broadcast.
		super.onDeviceReady(device);
		sendOlderBroadcast("ACTION_GATT_CONNECTED", device, null);
	}

	@Override
	public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
		super.onServicesDiscovered(device, optionalServicesFound);
		sendOlderBroadcast("ACTION_GATT_SERVICES_DISCOVERED", device, null);
	}

	@Override
	public void onDeviceNotSupported(final BluetoothDevice device) {
		super.onDeviceNotSupported(device);
		sendOlderBroadcast("DEVICE_DOES_NOT_SUPPORT_UART", device, null);
	}

	@Override
	public void onDestroy() {
		cancelNotification();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDisconnectActionBroadcastReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mIntentBroadcastReceiver);

		super.onDestroy();
	}

	@Override
	protected void onRebind() {
		cancelNotification();
	}

	@Override
	protected void onUnbind() {
		Log.i(TAG, "onUnbind: ");
	}

	@Override
	public void onDeviceConnected(final BluetoothDevice device) {
		super.onDeviceConnected(device);
		Log.i(TAG, "onDeviceConnected: " + device.getAddress());
	}

	@Override
	public void onDeviceDisconnected(final BluetoothDevice device) {
		super.onDeviceDisconnected(device);
		Log.i(TAG, "onDeviceDisconnected: " + device.getAddress());
		sendOlderBroadcast("ACTION_GATT_DISCONNECTED", device, null);
	}

	@Override
	public void onLinklossOccur(final BluetoothDevice device) {
		super.onLinklossOccur(device);
		Log.i(TAG, "onLinklossOccur: " + device.getAddress());
	}

	private String notNull(String str) {
		return !TextUtils.isEmpty(str) ? str : "not_available";
	}

	@Override
	public void onDataReceived(BluetoothDevice device, byte[] data) {
		// Received bytes go out twice: as BROADCAST_UART_RX and as the older
		// ACTION_EXTREMELINEDEVICE_STATUS_RECEIVE, both carrying the raw array.
		final Intent broadcast = new Intent(BROADCAST_UART_RX);
		broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", device);
		broadcast.putExtra(EXTRA_DATA, data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		sendOlderBroadcast("ACTION_EXTREMELINEDEVICE_STATUS_RECEIVE", device, data);
	}

	@Override
	public void onDataSent(BluetoothDevice device, String text) {
		final Intent broadcast = new Intent(BROADCAST_UART_TX);
		broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", device);
		// EXTRA_DATA holds a String here but a byte[] in the RX broadcast, so a receiver has to
		// read it according to the action.
		broadcast.putExtra(EXTRA_DATA, text);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void createNotification(final int messageId, final int filtersOrNone) {
		Log.d(TAG, "createNotification: " + messageId);
	}

	private void cancelNotification() {
		final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels by the shared NOTIFICATION_ID; it is called from both onDestroy and onRebind.
		nm.cancel(NOTIFICATION_ID);
	}

	private final BroadcastReceiver mDisconnectActionBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The source only chooses a log line; a missing extra counts as SOURCE_NOTIFICATION,
			// and SOURCE_3RD_PARTY logs nothing.
			final int source = intent.getIntExtra(EXTRA_SOURCE,
					SOURCE_NOTIFICATION);
			switch (source) {
			case SOURCE_NOTIFICATION:
				Log.i(TAG,
						"mDisconnectActionBroadcastReceiver onReceive: [Notification] Disconnect action pressed");
				break;
			case SOURCE_WEARABLE:
				Log.i(TAG,
						"mDisconnectActionBroadcastReceiver onReceive: Constants.ACTION_DISCONNECT message received");
				break;
			}
			// Reads the device from the EXTRA_DATA parcelable. If that device is not connected,
			// the whole service stops; otherwise only that device is disconnected.
			if (!isConnected((BluetoothDevice) intent.getExtras()
					.getParcelable(EXTRA_DATA)))
				stopSelf();
			else
				getBinder().disconnect((BluetoothDevice) intent.getExtras()
						.getParcelable(EXTRA_DATA));
		}
	};

	private BroadcastReceiver mIntentBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// EXTRA_TEXT is accepted as a String or an int. For example, an int 42 becomes "42",
			// while an int equal to Integer.MIN_VALUE is treated as missing because it is the
			// sentinel.
			final boolean hasExtraText = intent.hasExtra(Intent.EXTRA_TEXT);
			if (hasExtraText) {
				String text = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (text == null) {
					int value = intent.getIntExtra(Intent.EXTRA_TEXT,
							Integer.MIN_VALUE);
					if (value != Integer.MIN_VALUE)
						text = String.valueOf(value);
				}

				if (text != null) {
					// A missing source defaults to SOURCE_3RD_PARTY here, unlike the disconnect
					// receiver.
					final int source = intent.getIntExtra(
							UARTService.EXTRA_SOURCE,
							UARTService.SOURCE_3RD_PARTY);
					switch (source) {
					case SOURCE_WEARABLE:
						Log.i(TAG,
								"mIntentBroadcastReceiver onReceive: [WEAR] Constants.UART.COMMAND message received with data: \""
										+ text + "\"");
						break;
					default:
						Log.i(TAG,
								"mIntentBroadcastReceiver onReceive: [Broadcast] no.nordicsemi.android.nrftoolbox.uart.ACTION_SEND broadcast received with data: \""
										+ text + "\"");
						break;
					}
					// The text is only logged; this receiver never passes it to a manager.
					return;
				}
			}
			// Reached when there is no EXTRA_TEXT, or when it has a type other than String or int
			// (for example a boolean), which leaves text null.
			if (!hasExtraText) {
				Log.i(TAG,
						"mIntentBroadcastReceiver onReceive: [Broadcast] no.nordicsemi.android.nrftoolbox.uart.ACTION_SEND broadcast received no data.");
			} else {
				Log.i(TAG,
						"mIntentBroadcastReceiver onReceive: [Broadcast] no.nordicsemi.android.nrftoolbox.uart.ACTION_SEND"
								+ "broadcast received incompatible data type. Only String and int are supported.");
			}
		}
	};
}
