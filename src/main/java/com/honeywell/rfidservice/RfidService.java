/*
 * Bound Android service that owns one RFID reader, reached over a serial port, a USB channel or
 * Bluetooth, and exposes its operations to clients through RfidBinder. A broadcast receiver tracks
 * connect and disconnect events, USB attach and detach, and adapter state. It updates the
 * connection flags and passes each event to the registered EventListeners under the listeners
 * monitor. After a connection, resetReader builds a reader implementation on a worker thread,
 * installs it behind the shared facade with setRawReader, reloads region and frequency flags from
 * the device and reports through onReaderCreated. A ReconnectDaemon redials lost Bluetooth links,
 * a beep thread and handler thread sound the tag beeper, and firmware updates are handed to
 * UpdateService by binding to it.
 */
package com.honeywell.rfidservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import com.miderix.api.cls.RfidBluetoothService.ServiceGroup;
import com.miderix.api.cls.TagReader;
import com.honeywell.UpdateService.FirmwareController;
import com.honeywell.UpdateService.UpdateService;
import com.honeywell.rfidservice.rfid.AbstractRfidReader;
import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.BaseReader;
import com.honeywell.rfidservice.rfid.BeepListener;
import com.honeywell.rfidservice.rfid.Beeper;
import com.honeywell.rfidservice.rfid.BleReader;
import com.honeywell.rfidservice.rfid.HonSerialReader;
import com.honeywell.rfidservice.rfid.ReadTagListener;
import com.honeywell.rfidservice.rfid.ReaderController;
import com.honeywell.rfidservice.rfid.ReaderDispatcher;
import com.honeywell.rfidservice.rfid.RegionConfig;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.honeywell.rfidservice.rfid.RfidReaderException;
import com.honeywell.rfidservice.rfid.RfidReaderImpl;
import com.honeywell.rfidservice.rfid.SilionSerialReader;
import com.norrilin.ModuleDetector;
import com.norrilin.ReaderException;
import com.norrilin.ReaderModuleType;
import com.norrilin.ReaderPaths;
import com.norrilin.RfidReaderBase;
import com.uhf.api.cls.Reader;
import com.peltanex.UnsupportedFirmwareException;
import com.peltanex.UsbFirmwareUpdateListener;
import com.peltanex.UsbPort;
import com.drarilor.inf.ReaderFault;
import scanner.ReaderStateException;
import scanner.UsbReader;
import app.firmware.check.FirmwareChecker;
import com.honeywell.rfidservice.rfid.ReaderModel;
import firmware.FirmwareManager;
import localbroadcast.LocalBroadcastManager;
import logging.Logger;
import logging.VolumeSettings;
import regulatory.RegionRegulatory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Rfid Service class.
 * 
 * This is the class that provides interface between Rfid function and the application
 *            level. This class defines all the function services that supported by
 *   this rfid API, like connect or disconnect to Bluetooth, set
 *   Bluetooth trigger states, load initial antenna power, initial region, locate tag and also
 *   receives broadcasts about the connected device. In the Application level, the developer
 *   binds this service in order to call those services
 */

public class RfidService extends Service {

	private static final String TAG = "RfidService";

	// the instance of TagReader, which can be handled by other classes in
	// current package
	public TagReader btReader;
	/**
	 * Channel used whenever DeviceConfig reports the USB device type; UsbUpdateController also
	 * calls it directly during a firmware update.
	 */
	public UsbReader usbReader;

	// local broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * Facade returned to clients by getReader. setRawReader swaps the implementation behind it,
	 * while resetReader(true) and the create paths replace the object itself, and readerHelper is
	 * rebuilt with it each time.
	 */
	RfidReader reader = new RfidReader();
	private ReaderController readerHelper = new ReaderController(reader);

	/**
	 * Last implementation passed to setRawReader, or null after a disconnect; setFrequencyHopTable
	 * does nothing while it is null.
	 */
	private Object rawReader;

	// Save the current connection state
	private ConnectionState connectionState;
	private RfidBinder binder = new RfidBinder();
	/**
	 * Created while the service is constructed, so it posts to the main looper; it runs the
	 * delayed region read, reconnect attempts and the listener callbacks from onReaderCreated.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Registered client listeners. Every add, remove and iteration holds this set's monitor, so
	 * listener callbacks run while that lock is held.
	 */
	private final Set<EventListener> listeners = new HashSet<EventListener>();
	/**
	 * Changed through RfidBinder.setAutoReconnect and cleared when a USB attach interrupts a
	 * Bluetooth link; onReaderCreated reads it under the RfidService monitor to decide whether to
	 * start a daemon.
	 */
	private boolean autoReconnect = false;
	// Enable/Disable the reconnection daemon
	private boolean daemonRunning = false;

	// Tag beeper state
	private volatile boolean beepPending;
	/**
	 * On and off durations for the next beep, carried as arg1 and arg2 of the beep-on message;
	 * computed from the tag beeper volume.
	 */
	private int beepOnCount;
	private int beepOffCount;

	/**
	 * Counted down by the beep handler after the off message. A CountDownLatch cannot be reset, so
	 * the beep thread installs a fresh one after every cycle.
	 */
	private CountDownLatch beepLatch = new CountDownLatch(1);

	/**
	 * Non-null only while daemonRunning is true; both are changed together under the RfidService
	 * monitor.
	 */
	private ReconnectDaemon reconnectDaemon;

	/**
	 * Address of the last successful Bluetooth connect; a ReconnectDaemon is built with it and
	 * redials it.
	 */
	private String bluetoothAddress;
	// Save the Bluetooth status
	private boolean btConnected;
	/**
	 * Set after a reader is created on that channel, null after a failure; used only in
	 * UnsupportedFirmwareException messages.
	 */
	private String btFirmwareVersion;
	private String usbFirmwareVersion;

	// Guards the Bluetooth service discovery
	 private final Object btLock = new Object();

	// Save the USB status
	boolean deviceConnected;
	/**
	 * Incremented by each createBleReaderAsync call. A worker that later sees a different value
	 * gives up, so only the newest request installs a reader.
	 */
	private int readerRequestId = 0;
	/**
	 * Reader used by the firmware update. initSilionReader or initBtReader sets it either to a raw
	 * reader built over the channel or to the facade itself.
	 */
	Object updateReader;
	private enum ConnectionType {
		NONE, SERIAL, USB, BLUETOOTH
	}
	/**
	 * Set by connectDevice and reset to NONE whenever a connect attempt fails.
	 */
	private ConnectionType connectionType = ConnectionType.NONE;

	// for region and power
	private RegionRegulatory regulatoryHelper = null;

	// Device connection, trigger and adapter state receiver
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		// One receiver serves two registrations made in initService: the custom actions come
		// through the local broadcast manager, and the USB and Bluetooth adapter actions come
		// through the context.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Device connected: mark the link up, schedule a region read and re-send the current
			// trigger mode before notifying listeners.
			if ("HON_RFID_DEV_CONNECTED".equals(action)) {
				// Cleared here because a USB disconnect sets it, and while it is set the beep
				// handler drops beep-on messages.
				userDisconnecting = false;
				setConnectionState(ConnectionState.STATE_CONNECTED);
				RfidService.this.scheduleRegionRead();
				RfidService.this.updateTriggerMode();
				// In USB mode only the USB flag is set and listeners receive the device extra; the
				// Bluetooth steps below are skipped.
				if(RfidService.this.isUsbMode()){
					deviceConnected = true;
					String address = intent.getStringExtra("device");
					//dispatch event
					synchronized (listeners) {
						if(!listeners.isEmpty()){
							for (EventListener listener : listeners) {
								listener.onDeviceConnected(address);
							}
						}
					}
					return;
				}
				// A non-USB connect forces the BLE device type, so later isUsbMode checks take the
				// Bluetooth paths.
				DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_BLE);
				RfidService.this.btConnected = true;
				String mac = intent.getStringExtra("mac");

				// dispatch event
				synchronized (listeners) {
					if (!listeners.isEmpty()) {
						for (EventListener listener : listeners) {
							listener.onDeviceConnected(mac);
						}
					}
				}

				// While a reconnect daemon runs, a connect leads straight to resetReader(false),
				// which rebuilds the reader without replacing the facade.
				synchronized (RfidService.this) {
					if (daemonRunning) {
						reconnectDaemon.attemptCreateReader();
					}
				}

				// Background service discovery: up to 8 attempts, each discovering with 200 as the
				// argument under btLock, so it cannot overlap the other discovery callers. The
				// loop ends at the first attempt that returns groups and finds all three services;
				// exceptions are printed and the next attempt runs.
				new Thread(new Runnable() {
					@Override
					public void run() {
						int retryCount = 8, restTime = 200;
						for (int i = 0; i < retryCount; i++) {
							try {
								synchronized (btLock) {
									List<ServiceGroup> res = btReader
											.discoverServices(restTime);
									if (null != res
											&& res.size() > 0
											&& btReader
													.findServices(
															"e093f3b5-00a3-a9e5-9eca-40016e0edc24",
															"e093f3b5-00a3-a9e5-9eca-40026e0edc24",
															"e093f3b5-00a3-a9e5-9eca-40036e0edc24")) {
										return;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				}).start();

			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// Attaching a supported USB device switches the device type to USB, first dropping
				// any Bluetooth link.
				UsbDevice device = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (!isSupportedUsbDevice(device)) {
					return;
				}
				// autoReconnect is cleared before disconnect so a later successful onReaderCreated
				// does not start a new daemon for the dropped Bluetooth device.
				if (btConnected) {
					autoReconnect = false;
					disconnect();
				}
				DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_USB);

				synchronized (RfidService.this.listeners) {
					if (listeners.size() > 0) {
						for (EventListener listener : listeners) {
							listener.onUsbDeviceAttached(getUsbPort());
						}
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (!isSupportedUsbDevice(device)) {
					return;
				}
				// The USB connection is reset only while the type is still USB. detectDeviceType
				// then re-derives the type, which falls back to BLE unless the build is a serial
				// device or usbReader still reports reading.
				if (isUsbMode()) {
					usbReader.resetConnection();
				}
				detectDeviceType();
				synchronized (RfidService.this.listeners) {
					if (listeners.size() > 0) {
						for (EventListener listener : listeners) {
							listener.onUsbDeviceDetached(getUsbPort());
						}
					}
				}
			} else if ("HON_RFID_DEV_DISCONNECTED".equals(action)) {
				// Device disconnected: the state and reader are cleared and the type re-detected
				// first, so the USB or Bluetooth branch below follows the new type. Dropping the
				// reader also detaches the tag listener.
				setConnectionState(ConnectionState.STATE_DISCONNECTED);
				RfidService.this.setRawReader(null);
				detectDeviceType();

				if (isUsbMode()) {
					deviceConnected = false;
					String address = intent.getStringExtra("device");
					Logger.i(TAG, "Device disconnected: " + address  + " listener.size=" + listeners.size() );
					synchronized (RfidService.this.listeners) {
						if (listeners.size() > 0) {
							for (EventListener listener : listeners) {
								listener.onDeviceDisconnected(address);
							}
						}
					}
				} else {
					RfidService.this.btConnected = false;
					String mac = intent.getStringExtra("mac");
					Logger.i(TAG, "Device disconnected: " + mac  + "    listener.size=" + listeners.size() );
					synchronized (RfidService.this.listeners) {
						if (listeners.size() > 0) {
							for (EventListener listener : listeners) {
								listener.onDeviceDisconnected(mac);
							}
						}
					}

					// In Bluetooth mode a running daemon schedules a redial 3 s later.
					synchronized (RfidService.this) {
						if (daemonRunning) {
							reconnectDaemon.retryConnect();
						}
					}
				}
			} else if ("com.honeywell.bccrfid.BEGIN_INVENTORY".equals(action)) {
				dispatchTrigger(true);
			} else if ("com.honeywell.bccrfid.STOP_INVENTORY".equals(action)) {
				dispatchTrigger(false);
			} else if ("com.honeywell.bccrfid.MODE_SWITCH".equals(action)) {
				// Mode 0, which is also the default when the extra is missing, maps to BARCODE;
				// every other value maps to RFID.
				final int mode = intent.getIntExtra("mode", 0);
				synchronized (RfidService.this.listeners) {
					if (listeners.size() > 0) {
						for (EventListener listener : listeners) {
							listener.onTriggerModeSwitched((mode == 0) ? TriggerMode.BARCODE : TriggerMode.RFID);
						}
					}
				}
			} else if ("HON_RFID_READ_REMOTE_RSSI".equals(action)) {
				synchronized (RfidService.this.listeners) {
					if (listeners.size() > 0) {
						for (EventListener listener : listeners) {
							// rssi is 0 when the extra is absent.
							listener.onReadRemoteRssi(
									(BluetoothDevice)intent.getParcelableExtra("device"),
									 intent.getIntExtra("rssi", 0));
						}
					}
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// The adapter event is ignored whenever isBleAvailable or isUsbAvailable is true;
				// otherwise the adapter turning off disconnects the reader.
				if (isBleAvailable() || isUsbAvailable()) {
					return;
				}
				int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				if (BluetoothAdapter.STATE_TURNING_OFF == btState) {
					disconnect();
				}				
			}
		}
	};
	
	// handle the tag even what includes inventory action and locate tag
	// callback
	private ReadTagListener tagListener = new ReadTagListener() {
		// Only arms a beep; the beep thread performs it. A volume ordinal of 0 means silence. For
		// example, ordinal 2 gives 5 on and 3 off in USB mode (2*2-1), and 3 on and 3 off over
		// Bluetooth (2^2-1).
		@Override
		public void onInventoryTag() {

			ReaderVolume volume = VolumeSettings.getInstance(RfidService.this).getTagBeeper();
			int volumeVal = volume.ordinal();
			if (volumeVal > 0) {
				if (isUsbMode()){
					RfidService.this.beepOnCount = 5;
					RfidService.this.beepOffCount = volumeVal * 2 - 1;
				} else{
					RfidService.this.beepOnCount = (int) Math.pow(2, volumeVal) - 1;
					RfidService.this.beepOffCount = RfidService.this.beepOnCount;
				}
				RfidService.this.beepPending = true;
			}
		}

		// Listeners get the rssi first, then the locate beeper adjusts its rate from the same
		// value.
		@Override
		public void onLocateTagRead(int rssi) {
			// dispatch event
			synchronized (RfidService.this.listeners) {
				if (listeners.size() > 0) {
					for (EventListener listener : listeners) {
						listener.onReceivedFindingTag(rssi);
					}
				}
			}
			Beeper.requestBeep(rssi);
		}

		@Override
		public void onStartLocateTag() {
			// Locate beeps bypass the beep thread: Beeper calls locateListener, which calls
			// setBeep directly.
			Beeper.start2(locateListener);
		}

		@Override
		public void onStopLocateTag() {
			Beeper.stop();
		}

	};

	/**
	 * Polls beepPending until interrupted, every 10 ms while idle. Each cycle turns the beeper on at once,
	 * turns it off 50 ms later, and waits on beepLatch until the off message has been handled.
	 */
	private final Runnable beepRunnable = new Runnable() {
		@Override
		public void run() {
			while (true) {
				// The off message follows the on message after 50 ms. When userDisconnecting is
				// set, the handler drops the on message, but the off message still releases the
				// latch.
				if (beepPending) {
					
					Message msg = Message.obtain();
					msg.arg1 = beepOnCount;
					msg.arg2 = beepOffCount;
					msg.what = 0;
					beepHandler.sendMessage(msg);

					msg = Message.obtain();					
					msg.what = 1;
					beepHandler.sendMessageDelayed(msg, 50);

					try {
						beepLatch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt from onDestroy ends the thread here or in the idle sleep
						// below.
						return;
					}

					// Tags inventoried during a cycle set beepPending again, but it is cleared
					// here, so they add no extra beep.
					beepPending = false;
					beepLatch = new CountDownLatch(1);

				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}
	};

	private BeepListener locateListener = new BeepListener() {
		@Override
		public void onBeep(boolean beeping, int onTime, int offTime) {
			// turn on/off the beeper
			setBeep(beeping, onTime, offTime);
		}
	};

	/**
	 * the user call this method to return an instance the RfidBinder which can
	 * then be used to call those available services below.
	 * 
	 * @param intent
	 *            the intent used to bind this service
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder instance, so all clients share one reader and one
		// listener set.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initService(); // init Rfid service
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The receiver is unregistered from both places because initService registered it with
			// both; a failure on either side is only printed.
			broadcastManager.unregisterReceiver(connectionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(connectionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The interrupt ends the beep thread's wait or sleep; quitting the looper discards any
		// pending beep messages.
		beepThread.interrupt();
		beepHandlerThread.quit();
	}

	/**
	 * Asks the channel for the current device type and turns its failure exception into
	 * UnsupportedFirmwareException carrying the last recorded firmware string, which is "null"
	 * before any reader was created.
	 */
	private boolean isFirmwareSupported() throws UnsupportedFirmwareException {

		try {
			if (isUsbMode()) {
				return usbReader.readFirmwareStatus();
			} else {
				return btReader.isFirmwareSupported();
			}
		} catch (ReaderStateException e) {
			throw new UnsupportedFirmwareException(
					"Unsupported USB Firmware Version: " + usbFirmwareVersion);
		} catch (BtReaderException e) {
			throw new UnsupportedFirmwareException(
					"Unsupported BT Firmware Version: " + btFirmwareVersion);
		}
	}

	/**
	 * Must complete before any binder call. It creates btReader and usbReader, which
	 * detectDeviceType and most methods dereference, and it starts the beep machinery.
	 */
	private void initService() {

		Logger.i(TAG, "RfidService    init()    " + Build.DEVICE);
		setConnectionState(ConnectionState.STATE_DISCONNECTED);
		// Initialize a new intent filter
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter broadcastFilter = new IntentFilter();
		// reconnect state filter

		broadcastFilter.addAction("HON_RFID_DEV_CONNECTED");
		broadcastFilter.addAction("HON_RFID_DEV_DISCONNECTED");
		broadcastFilter.addAction("HON_RFID_READ_REMOTE_RSSI");
		// barcode and rfid trigger filter
		broadcastFilter.addAction("com.honeywell.bccrfid.BEGIN_INVENTORY");
		broadcastFilter.addAction("com.honeywell.bccrfid.STOP_INVENTORY");
		// bt and barcode switch mode filter
		broadcastFilter.addAction("com.honeywell.bccrfid.MODE_SWITCH");
		// The custom actions are registered with the in-process local broadcast manager.
		broadcastManager.registerReceiver(connectionReceiver, broadcastFilter);

		IntentFilter filter = new IntentFilter();

		// USB connection state filter
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Bluetooth adapter state filter
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// System USB and adapter broadcasts need a context registration.
		registerReceiver(connectionReceiver, filter);

		btReader = new TagReader(this);
		usbReader = new UsbReader(this);
		// Detection reads usbReader, so it has to follow the readers' creation.
		detectDeviceType();

		// Beeper mechanism
		beepThread = new Thread(beepRunnable);
		beepThread.start();
		// Beep messages run on their own looper thread, so the 50 ms off delay does not depend on
		// the main thread.
		HandlerThread thread = new HandlerThread("BeeperHandlerThread");
		beepHandlerThread = thread;
		thread.start();
		beepHandler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (null == msg) {
					return;
				}
				switch (msg.what) {
				// what 0 turns the beeper on with arg1 and arg2 as the durations.
				case 0:
					int onTime = msg.arg1;
					int offTime = msg.arg2;
					if (userDisconnecting) {
						return;
					}
					setBeep(true, onTime, offTime);
					break;
				case 1:
					// The beeper is always switched off and the waiting beep thread is always
					// released.
					setBeep(false, 1, 1);
					beepLatch.countDown();
					if (userDisconnecting) {
						return;
					}
					break;
				default:
					break;
				}

			}

		};

	}

	private Handler beepHandler;
	private Thread beepThread;
	private HandlerThread beepHandlerThread;

	/**
	 * Picks the flag the receiver maintains for the current device type.
	 */
	private boolean isDeviceConnected() {
		if (isUsbMode()) {
			return deviceConnected;
		}
		return btConnected;
	}
	private boolean isSerialMode() {
		return ConnectionType.SERIAL == connectionType;
	}
	/**
	 * USB mode depends only on DeviceConfig's device type, not on whether a USB device is
	 * currently connected.
	 */
	private boolean isUsbMode() {
		return isUsbAvailable();
	}

	private boolean isBleAvailable() {
		return DeviceConfig.isSerialType();
	}

	private boolean isUsbAvailable() {
		return DeviceConfig.isUsbType();
	}

	/**
	 * Set by a USB disconnect() and cleared by the next connect broadcast; while it is set, the
	 * beep handler drops beep-on messages.
	 */
	private boolean userDisconnecting;

	/**
	 * Arms one beep immediately, using the same volume-to-duration mapping as onInventoryTag.
	 */
	private void applyBeepVolume() {
		ReaderVolume volume = VolumeSettings.getInstance(RfidService.this).getTagBeeper();
		int volumeVal = volume.ordinal();
		if (volumeVal > 0) {
			if (isUsbMode()){
				RfidService.this.beepOnCount = 5;
				RfidService.this.beepOffCount = volumeVal * 2 - 1;
			} else{
				RfidService.this.beepOnCount = (int) Math.pow(2, volumeVal) - 1;
				RfidService.this.beepOffCount = RfidService.this.beepOnCount;
			}
			RfidService.this.beepPending = true;
		}
	}

	/**
	 * Region data is read only when a reader is already available.
	 */
	private void scheduleRegionRead() {
		if (null != reader && reader.available()) {
			readRegionDelayed();
		}
	}

	/**
	 * Clears the loaded state at once, so applyFrequencyHopTable skips until the read finishes. A
	 * flags value of -1 marks the region unknown. The read starts after 1 s on a new thread, so
	 * its retries never block the main handler.
	 */
	private void readRegionDelayed() {
		frequencyLoaded = false;
		final int DELAY_MS = 1000;

		DeviceConfig.flags = -1;
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						readRegionFrequencies();
					}

				}).start();

			}
		}, DELAY_MS);

	}

	/**
	 * Polls the raw data up to 5 times, 10 ms after a busy query and 100 ms between attempts. It
	 * accepts only a 34-byte frame whose first two bytes are 0x55 and 0xaa. Byte 2 becomes the
	 * Region index, and the following bytes give one enable bit per frequency, least significant
	 * bit first.
	 */
	private void readRegionFrequencies() {
		byte[] freqArry = null;
		int retryCount = 5;
		boolean succ = false;
		for (int i = 0; i < retryCount; i++) {

			isBtBusy();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			freqArry = readBtRawData();
			Logger.d(TAG, freqArry);
			if (34 == freqArry.length && ((freqArry[0] & 0xff) == 0x55)
					&& ((freqArry[1] & 0xff) == 0xaa)) {
				succ = true;
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (succ) {

			// An index outside Region.values() leaves frequencyLoaded false, so no hop table is
			// applied.
			DeviceConfig.flags = (freqArry[2] & 0xff);

			if (DeviceConfig.flags >= Region.values().length) {
				Logger.e(TAG, "Invalid region id: " + DeviceConfig.flags);
				return;
			}

			frequencyEnabled = new ArrayList<Boolean>();

			// The count has to come from the same table that applyFrequencyHopTable uses, because
			// that method looks up frequencyEnabled by the table's indices.
			int frequencyCount = 0;
			if(reader.isHonReader())
				frequencyCount = AbstractRfidReader.getFreqHopTableFor(readerHelper.getReaderType()).length;
			else 
				frequencyCount = RegionConfig.frequencyTable.length;

			// one bit per frequency, starting at byte 3
			int required = 0 == frequencyCount % 8 ? frequencyCount / 8 : frequencyCount / 8 + 1;
			// For example, 50 frequencies need 7 bytes (bytes 3 to 9), producing 56 flags, of
			// which the last 6 are never read. A byte of 0x05 enables the first and third entry of
			// its group of eight. required must stay at or below 31 to remain inside the 34-byte
			// frame.
			int count = 0, index = 0;
			for (int i = 0; i < required; i += 1) {
				int raw = freqArry[i + 3] & 0xff;
				for (int j = 0; j < 8; j += 1) {
					int state = raw >> j & 0x01;
					frequencyEnabled.add(index, state == 1);
					count += state;
					index += 1;
				}
			}

			Logger.i(TAG, "Common.regionId = " + DeviceConfig.flags
					+ "    Frequencies count = " + count);
			frequencyLoaded = true;
		}
	}

	/**
	 * Synchronous version used by the reader builders; it blocks the worker thread for the retries
	 * before listeners are told.
	 */
	private void refreshRegionFrequencies() {
		if (null != reader && reader.available()) {

			frequencyLoaded = false;
			DeviceConfig.flags = -1;
			readRegionFrequencies();

		}

	}

	private boolean isReaderAvailable() {
		return reader != null && reader.available();
	}

	/**
	 * Order of checks: two fixed Build.DEVICE names, or the vendor system property set to "yes",
	 * mean a serial device. Otherwise the type is USB if usbReader reports reading, else BLE.
	 */
	private void detectDeviceType() {

		String device = Build.DEVICE;
		if (device.equalsIgnoreCase("EDA51K-0R")
				|| device.equalsIgnoreCase("EDA51K-1R")) {
			DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_SERIAL);
			return;
		}
		String hasFEA = SystemProperties.get("ro.vendor.hon.rfid", "no");
		if ("yes".equals(hasFEA)) {
			DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_SERIAL);
			return;
		}
		
		if (usbReader.isReading()) {
			DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_USB);
		} else {
			DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_BLE);
		}
	}

	private void releaseReader() {
		if (reader != null) {
			reader.release();
		}
	}

	/**
	 * Both channels need the connection flag first; USB readiness then comes from
	 * usbReader.isSupported and Bluetooth readiness from btReader.isReady.
	 */
	private boolean isReaderReady() {
		if (!isDeviceConnected()) {
			return false;
		}
		if(isUsbMode()){
			return  usbReader.isSupported() ;
		}
		return btReader.isReady();
	}

	/**
	 * Re-applies the region and the enabled subset of the hop table to the raw reader. Nothing
	 * happens until readRegionFrequencies sets frequencyLoaded, which also guarantees that
	 * DeviceConfig.flags is a valid Region index for setFrequencyHopTable. For example, table
	 * {a,b,c} with flags true, false, true yields [a,c].
	 */
	private void applyFrequencyHopTable() {
		Logger.d(TAG, "resetRegionFreq()    mHasReadFlash="
				+ frequencyLoaded);

		if (null == reader || !reader.available() || !frequencyLoaded) {
			return;
		}
		try {
			int[] freqTab = RegionConfig.frequencyTable;
			if (reader.isHonReader()) {
				freqTab = AbstractRfidReader
						.getFreqHopTableFor(readerHelper.getReaderType());
			}
			if (freqTab.length < 1
					|| frequencyEnabled.size() < 1) {
				return;
			}
			
			ArrayList<Integer> availableFreq = new ArrayList<Integer>();
			
			for (int i = 0; i < freqTab.length; i++) {
				
				// frequencyEnabled holds at least freqTab.length entries because both were sized
				// from the same table.
				if (frequencyEnabled.get(i) ) {
					Logger.d(TAG, "available freq " + i + " : " + freqTab[i]);
					availableFreq.add(freqTab[i]);
				}

			}
			// If every frequency is disabled, the reader's current hop table is left unchanged.
			if (availableFreq.size() > 0) {
				Logger.d(TAG, "Set freq hop table,    size=" + availableFreq.size());
				setFrequencyHopTable(availableFreq, true);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(
					TAG,
					"resetRegionFreq() Exception: "
							+ e.getMessage());
		}

	}

	private boolean isBtBusy() {
		
		return btReader.isBusy();
	}

	/**
	 * Both fields are cleared under the RfidService monitor, the same lock the receiver takes
	 * before using the daemon. stopReconnect also removes any pending redial.
	 */
	private void stopReconnectDaemon(){
		Logger.i(TAG, "stopConnectionDaemon()");
		synchronized (this) {
			daemonRunning = false;
			if (reconnectDaemon != null) {
				reconnectDaemon.stopReconnect();
				reconnectDaemon = null;
			}
		}
	}

	
    private boolean isBtReaderPaused(){
    	if(!isUsbMode()){
    		return btReader.isPaused();
    	}
    	return false;
    }
    private boolean frequencyLoaded;
    private List<Boolean>frequencyEnabled;
    /**
     * Reads the trigger mode from the current channel and writes it back, so the device is sent
     * the mode it reports after a new connection.
     */
    private void updateTriggerMode(){
    	this.setTriggerMode(this.getTriggerMode());
    }
	private String getBtDeviceName() {
		if(!isUsbMode()){
			return btReader.getDeviceName();
		}
		return "";
	}
	
	/**
	 * In USB mode the value comes from usbReader.readCount; over Bluetooth, a string that is not
	 * an integer becomes 0.
	 */
	private int getBtSignalStrength(){
		if(isUsbMode()){
			return usbReader.readCount();		
		}
		String sgnlStrength = btReader.getSignalStrength();
		try {
			return Integer.parseInt(sgnlStrength);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	private String getBtDeviceId(){
		if(isUsbMode()){
			return usbReader.readStatusSum();
		}
		return btReader.getDeviceId();
	}
	
	/**
	 * Both channels give a string; anything that does not parse as a float becomes 0.
	 */
	private float getBtPowerLevel() {
		String strValue = isUsbMode() ? usbReader.readStatusSum() : btReader.getPowerLevel();			
		try {
			return Float.parseFloat(strValue);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0f;
		}
	}
	
	/**
	 * USB uses only deviceConnected. For Bluetooth, a profile state of CONNECTED is reported as
	 * CONNECTING until the connect broadcast has set btConnected, and any unrecognised code counts
	 * as disconnected.
	 */
	private ConnectionState getConnectionState() {
		if(isUsbMode()){
			return deviceConnected ? ConnectionState.STATE_CONNECTED : ConnectionState.STATE_DISCONNECTED;
		}
		int stateCode = btReader.getState();

		if (stateCode == BluetoothProfile.STATE_CONNECTED) {
			if(btConnected){
				return ConnectionState.STATE_CONNECTED;
			}
			return ConnectionState.STATE_CONNECTING;
		} else if (stateCode == BluetoothProfile.STATE_CONNECTING) {
			return ConnectionState.STATE_CONNECTING;
		} else if (stateCode == BluetoothProfile.STATE_DISCONNECTED) {
			return ConnectionState.STATE_DISCONNECTED;
		} else {
			return ConnectionState.STATE_DISCONNECTED;
		}
		
	}

	private byte[] readBtRawData(){
		return btReader.readRawData();
	}
	private String getLocateEpc() {
		return reader.getLocateEPC();
	}

	/**
	 * get the hardware version of reader module
	 * 
	 * @return the current hardware version
	 */
	private String getHardwareVersion() {
		// A reader failure is returned as an empty string.
		try {
			return reader.getHardwareVersion();
		} catch (RfidReaderException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * get the software version of reader module
	 * 
	 * @return the current software version
	 */
	private String getSoftwareVersion(){
		try {
			return reader.getSoftwareVersion();
		} catch (RfidReaderException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * get the Temperature of module.
	 */
	private float getTemperature() {
		// A reader failure is returned as 0, which cannot be told apart from a real 0 reading.
		try {
			return reader.getTemperature();
		} catch (RfidReaderException e) {
			e.printStackTrace();
			return 0f;
		}
	}

	/**
	 * get the Reader object to operate reader directly.
	 * @return the Reader object
	 */
	private RfidReader getReader() {
		return reader;
	}

	/**
	 * get the current reader volume
	 * @return the reader volume
	 */
	private ReaderVolume getReaderVolume() {
		return VolumeSettings.getInstance(RfidService.this).getTagBeeper();
	}
	
	private String getReaderModel(){
		return isUsbMode()? usbReader.readField7() : btReader.getReaderModel();
	}
	
	private AntennaPower[] loadAntennaPowers() {
		// Stored as ';'-separated groups of three '-'-separated integers; a missing key gives
		// null, which createReader treats as nothing to apply.
		String value = PreferenceManager.getDefaultSharedPreferences(this).getString("__ant_powers", null);
		return parseAntennaPowers(value);
	}
	
	private TriggerMode getTriggerMode() {
		if(isUsbMode()){
			return usbReader.readTriggerMode();
		}
		return btReader.getTriggerMode();
	}

	/**
	 * USB needs deviceConnected plus usbReader.isConnected; Bluetooth needs btConnected plus
	 * btReader.isInventoryReady.
	 */
	public boolean isInventoryReady() {
		if (!isDeviceConnected()) {
			return false;
		}
		if(isUsbMode()){
			return usbReader.isConnected() ;
		}
		return btReader.isInventoryReady();
	}

	/**
	 * Builds a reader on a worker thread and waits at most 2 s. The old facade chooses the path:
	 * type 1 (isHonReader) creates a HonSerialReader, type 0 connects a Reader on the serial port,
	 * and type -1 (nothing available) probes the module model first. The worker and the timeout
	 * race for the stopped flag under the RfidService monitor, and whichever sets it first wins,
	 * so a worker that finishes after the timeout never installs its reader.
	 */
	private void createReader() {

		final ConditionVariable lock = new ConditionVariable();
		// One-element arrays let the anonymous worker publish results that the waiting thread
		// reads.
		final boolean[] stopped = { false };
		final boolean[] succ = { false };
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				String errMsg = "";
				int mType = -1;
				BaseReader tRdr = null;
				boolean success = false;

				long st = System.currentTimeMillis();
				if (reader != null) {
					if (reader.available()){
						
						mType = reader.isHonReader() ? 1 : 0;
					}
					// The old implementation is released before a new one is built, whatever the
					// outcome.
					reader.release();
				}
				
				if (null == reader) {
					reader = new RfidReader();
					readerHelper = new ReaderController(reader);
				}
				if (mType > 0) {
					AbstractRfidReader r = HonSerialReader.create(getApplication());
					if (!r.isReady()) {
						errMsg = "Failed to initialize reader";
					} else {
						success = true;
						tRdr = r;
					}
				} else if (0 == mType) {
					Reader r = new Reader();
					Reader.p_2 result = r.connect(DeviceConfig.getSerialPort(), 1);
					Logger.i(
							TAG,
							"Connect serial port, ret is: "
									+ result.toString()
									+ "    spend time: "
									+ (System.currentTimeMillis() - st)
									+ " address=" + DeviceConfig.getSerialPort());
					// Any result other than MT_OK_ERR is a failure, and its name becomes the error
					// message.
					if (result != Reader.p_2.MT_OK_ERR) {
						Logger.e(TAG, "Failed to connected: " + result.toString());
						errMsg = result.toString();
						success = false;
					} else {
						tRdr = new SilionSerialReader(r, getApplication());
						success = true;
					}
				} else {
					AbstractRfidReader r = HonSerialReader.create(getApplication());
					// Type -1: an UNKNOWN model fails; SILION releases the probe and reconnects
					// through Reader on the serial port; any other model keeps the probe if it is
					// ready.
					ReaderModel status = r.getStatus();
					if(ReaderModel.UNKNOWN == status){
						errMsg = "Failed to detect module type";
						success = false;
						r.release();
					} else if(ReaderModel.SILION == status){
						r.release();
						Reader mr = new Reader();
						Reader.p_2 result = mr.connect(
								DeviceConfig.getSerialPort(), 1);
						Logger.i(
								TAG,
								"Connect serial port, ret is: "
										+ result.toString()
										+ "    spend time: "
										+ (System.currentTimeMillis() - st)
										+ " address=" + DeviceConfig.getSerialPort());
						if (result != Reader.p_2.MT_OK_ERR) {
							Logger.e(TAG,
									"Failed to connected: " + result.toString());
							errMsg = result.toString();
							success = false;
						} else {
							tRdr = new SilionSerialReader(mr, getApplication());
							success = true;
						}
					} else if (!r.isReady()) {// HON
						errMsg = "Failed to initialize reader";
					} else {
						success = true;
						tRdr = r;
					}
				}

				synchronized (RfidService.this) {
					if (!stopped[0]) {
						if (success) {
							setRawReader(tRdr);
							succ[0] = true;
						} else {
							Logger.e(TAG,
									"Failed to create reader for reason: "
											+ errMsg);
						}
						lock.open();
						stopped[0] = true;
					}
				}
			}
		});
		thread.start();
		boolean ret;
		// block returns true when the worker opened the condition within 2000 ms.
		if (lock.block(2000)) {
			ret = succ[0];
		} else {
			// On timeout, the worker may already have finished; if it set stopped first, its
			// result is used instead of a failure.
			synchronized (RfidService.this) {
				if (!stopped[0]) {
					stopped[0] = true;
					ret = false;
				} else {
					ret = succ[0];
				}
			}
		}

		if (!ret) {
			onReaderCreated(false, null);
			return;
		}

		// Saved antenna powers and the hop table are applied before listeners hear of success; a
		// power failure is only printed.
		AntennaPower[] antennaPowers = loadAntennaPowers();
		if(null != antennaPowers){
			try {
				setAntennaPowers(antennaPowers);
			} catch (RfidReaderException e) {
				e.printStackTrace();
			}
		}
		applyFrequencyHopTable();

		onReaderCreated(true, reader);

	}

	/**
	 * Returns true only when a link was made, and records its type. If isBleAvailable is true and
	 * the parameter is not a String, nothing is tried. In USB mode success means
	 * usbReader.hasData. For Bluetooth the parameter must be a String address: any existing link
	 * is dropped, then btReader.connect must return 0. For example, connectDevice(null) can only
	 * succeed through the hasData branch.
	 */
	boolean connectDevice(Object parameter) {
		String address;
		boolean success = false;
		if(isBleAvailable() && !(parameter instanceof String)){
			connectionType = ConnectionType.NONE;
		}else if(isUsbAvailable()){
			try {
				success = usbReader.hasData();
				if (success) {
					connectionType = ConnectionType.USB;
				}
			} catch (ReaderFault e) {
				// A ReaderFault leaves success false, so the type falls back to NONE below.
				e.printStackTrace();
			}
		}else if (!(parameter instanceof String)){
			Logger.e(TAG, "Parameter should be a String object.");
		}else{
			address = (String) parameter;
			if (ConnectionState.STATE_DISCONNECTED != getConnectionState()) {
				btReader.disconnect();
			}
			Logger.i(TAG, "connect(" + address + ")");
			String msg = "";
			int retval = btReader.connect(address, 4);
			if (retval != 0) {
				msg = "connect()    rc = " + retval;
				Logger.e(TAG, msg);
			} else {
				success = true;
				// The address is kept so a ReconnectDaemon can redial it later.
				bluetoothAddress = address;
				connectionType = ConnectionType.BLUETOOTH;
			}
		}
		if(!success){
			connectionType = ConnectionType.NONE;
		}
		return success;
	}

	/**
	 * Prepares updateReader over the USB channel. It sets the communication mode and module params
	 * for up to 3 rounds, and a failed set starts the next round. It then builds a raw reader with
	 * up to 3 creation attempts, or uses the facade itself when its implementation answers
	 * isHonReader. Any other exception returns false at once.
	 */
	private boolean initSilionReader() {
		int retryCount = 3, maxRetry = 3;
		while (maxRetry-- > 0) {
			try {
				if (!usbReader.setParam(ReaderPaths.commMode,
						Integer.valueOf(2))) {
					Logger.e(TAG, "Failed to set param -- communication mode");
					continue;
				}
				if (!usbReader.setParam(ReaderPaths.commModule,
						ModuleDetector.ModuleType.MODOULE_SLR5300)) {
					Logger.e(TAG, "Failed to set param -- communication module");
					continue;
				}

				if (maxRetry < 0) {
					return false;
				}

				if (!reader.isHonReader()) {

					ReaderModuleType moduleType = ReaderModuleType.valueOf(1);
					RfidReaderBase readerRaw = null;
					while (retryCount-- > 0) {
						try {
							readerRaw = RfidReaderBase.createReader(moduleType,
									usbReader);
							break;
						} catch (ReaderException e) {
							e.printStackTrace();
						}
					}
					// retryCount ends at -1 only after all three attempts threw; a success on the
					// third attempt leaves it at 0.
					if (retryCount < 0 || null == readerRaw){
						Logger.e(TAG, "Failed to create reader for update");
						return false;
					}

					updateReader = readerRaw;
				} else {
					updateReader = reader;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * USB counterpart of createBleReaderAsync. The old facade is released, and its type chooses a
	 * BleReader over usbReader (1), a raw reader wrapped in RfidReaderImpl (0), or model probing
	 * (-1). Up to 3 attempts run on a new thread, with commMode set to 0 first. Success refreshes
	 * region data, records the firmware string and reports the facade; failure reports null and
	 * resets the USB connection.
	 */
	private void initUsbReaderAsync() {
		int mType = -1;
		if (reader != null) {
			if (reader.available()) {
				mType = reader.isHonReader() ? 1 : 0;
			}
			reader.release();
		}
		if (null == reader) {
			reader = new RfidReader();
			readerHelper = new ReaderController(reader);
		}
		// Copied into a final local so the worker sees the type captured before the release.
		final int fType = mType;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean succ = false;

				int maxCount = 3;
				int retryCount = maxCount;
				while (retryCount-- > 0) {
					// Set to disabled mode while connecting
					try {
						usbReader.setParam(ReaderPaths.commMode,
								Integer.valueOf(0));
						if (fType > 0) {
							AbstractRfidReader r = new BleReader.Builder()
									.setContext(getApplication())
									.setChannel(usbReader).build();
							if (!r.isReady()) {
								Logger.e(TAG, "Init failure");
								continue;
							} else {
								setRawReader(r);
							}

						} else if (0 == fType) {
							RfidReaderBase readerRaw = null;
							ReaderModuleType moduleType = ReaderModuleType.valueOf(1);
							try {
								readerRaw = RfidReaderBase.createReader(
										moduleType, usbReader);
							} catch (ReaderException e) {
								e.printStackTrace();
								continue;
							}
							RfidReaderImpl r = new RfidReaderImpl(
									readerRaw, getApplication());
							setRawReader(r);
						} else {
							AbstractRfidReader r = new BleReader.Builder()
									.setContext(getApplication())
									.setChannel(usbReader).build();
							ReaderModel mdl = r.getStatus();
							if(ReaderModel.UNKNOWN == mdl){
								Logger.e(TAG, "Failed to detect module type.");
								r.release();
								continue;
							} else if(ReaderModel.SILION == mdl){
								r.release();
								RfidReaderBase readerRaw = null;
								ReaderModuleType moduleType = ReaderModuleType.valueOf(1);
								try {
									readerRaw = RfidReaderBase.createReader(
											moduleType, usbReader);
								} catch (ReaderException e) {
									e.printStackTrace();
									continue;
								}
								RfidReaderImpl rr = new RfidReaderImpl(
										readerRaw, getApplication());
								setRawReader(rr);
							} else if (!r.isReady()) {
								Logger.e(TAG, "Init failure");
								continue;
							} else {
								setRawReader(r);
							}
							succ = true;
							break;
						}
						succ = true;
						break;
					} catch (ReaderException e) {
						e.printStackTrace();
						succ = false;						
					}
				}

				// Region flags are refreshed synchronously on this worker, so listeners hear of
				// the reader only after the flags are loaded.
				if (succ) {
					refreshRegionFrequencies();					
					usbFirmwareVersion = usbReader.readField17();
					onReaderCreated(succ, reader);
				} else {
					onReaderCreated(succ, null);
					usbFirmwareVersion = null;
					usbReader.resetConnection();
				}

			}
		});
		thread.start();
	}

	private UsbPort getUsbPort() {
		return usbReader.getUsbPort();
	}

	private String getBtHardwareName() {
		return isUsbMode() ? "" : btReader.getHardwareName();
	}

	private String getBtSoftwareName() {
		return isUsbMode() ? "" : btReader.getSoftwareName();
	}

	/**
	 * USB reports usbReader.readField17; otherwise the facade's software version, or an empty
	 * string on failure.
	 */
	private String getFirmwareVersion() {
		if (isUsbMode()) {
			return usbReader.readField17();
		}
		try {
			return reader.getSoftwareVersion();
		} catch (RfidReaderException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * USB: marks a user disconnect, which mutes beep-on messages, resets the connection and drops
	 * the reader, without touching deviceConnected. Bluetooth: clears btConnected, stops the
	 * reconnect daemon so this drop is not redialed, drops the reader, and reports whether
	 * btReader.disconnect returned 0.
	 */
	public boolean disconnect() {
		if(isUsbMode()){
			userDisconnecting = true;
			usbReader.resetConnection();	
			setRawReader(null);	
			setConnectionState(ConnectionState.STATE_DISCONNECTED);
			return true;
		}
		
		btConnected = false;
		
		stopReconnectDaemon();
		setRawReader(null);
		return btReader.disconnect() == 0;

	}

	/**
	 * Returns false in USB mode without contacting the device.
	 */
	private boolean setBtTriggerEnabled(boolean enabled) {
		if(isUsbMode()){
			return false;
		}
		return btReader.setTriggerEnabled(
				enabled ? (byte) 1 : (byte) 0);
	}
	
	/**
	 * Prepares updateReader for a firmware update once a device is connected: serial mode needs no
	 * preparation, USB uses initSilionReader and Bluetooth uses initBtReader.
	 */
	private boolean initConnectedReader() {

	    if(!isDeviceConnected()){
			Logger.e(TAG, "Not connected");
			return false;
		}
		//Serial
		if(isSerialMode()){
			return true;
		}
		return isUsbMode() ? initSilionReader() : initBtReader();
	}

	private void dispatchTrigger(boolean pressed) {
		synchronized (listeners) {
			if (listeners.size() > 0) {
				for (EventListener listener : listeners) {
					listener.onRfidTriggered(pressed);
				}
			}
		}
	}

	private void setLocateEpc(String epc) {
		if (reader != null) {
			reader.setLocateEPC(epc);
		}
	}

	/**
	 * ReaderDispatcher attaches raw, or null, to the facade. The tag listener is attached along
	 * with a reader and detached without one, so inventory beeps stop after a disconnect.
	 */
	private void setRawReader(Object raw) {
		Logger.d(TAG, "setRawReader(" + raw + ")");
		new ReaderDispatcher(reader).dispatch(raw);
		rawReader = raw;
		if (raw != null) {
			reader.setTagReadListener(tagListener);
			return;
		}
		reader.removeTagReadListener(tagListener);
	}

	/**
	 * Bluetooth counterpart of initSilionReader with an extra first step. Service discovery under
	 * btLock must find all three services; then the params are set, and configure(20, 100) runs
	 * before updateReader is chosen.
	 */
	private boolean initBtReader() {
		int retryCount = 3, maxRetry = 3;

		while (maxRetry-- > 0) {
			try {
				synchronized (btLock) {
					btReader.discoverServices(2000);
					if (!btReader
									.findServices(
											"e093f3b5-00a3-a9e5-9eca-40016e0edc24",
											"e093f3b5-00a3-a9e5-9eca-40026e0edc24",
											"e093f3b5-00a3-a9e5-9eca-40036e0edc24")) {
						Logger.e(TAG, "Failed to find services");
						continue;
					}
				}
				if (!btReader.setParam(ReaderPaths.commMode,
						Integer.valueOf(2))) {
					Logger.e(TAG, "Failed to set param -- communication mode");
					continue;
				}
				if (!btReader.setParam(ReaderPaths.commModule,
						ModuleDetector.ModuleType.MODOULE_SLR5300)) {
					Logger.e(TAG, "Failed to set param -- communication module");
					continue;
				}
				if (maxRetry < 0) {
					return false;
				}

				btReader.configure(20, 100);

				if (!reader.isHonReader()) {

					ReaderModuleType moduleType = ReaderModuleType.valueOf(1);
					RfidReaderBase readerRaw = null;
					while (retryCount-- > 0) {
						try {
							readerRaw = RfidReaderBase.createReader(moduleType,
									btReader);
							break;
						} catch (ReaderException e) {
							e.printStackTrace();
						}
					}
					if (retryCount < 0 || null == readerRaw){
						Logger.e(TAG, "Failed to create reader for update");
						return false;
					}

					updateReader = readerRaw;
				} else {
					updateReader = reader;
				}
				return true;

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}

		return false;
	}

	private void setConnectionState(ConnectionState connectionState) {
		this.connectionState = connectionState;

	}

	/**
	 * Accepts only one vendor and product id pair; a null device is rejected.
	 */
	private boolean isSupportedUsbDevice(UsbDevice device) {
		if (device == null) {
			return false;
		}
		return device.getVendorId() == 3118 && device.getProductId() == 4330;
	}

	/**
	 * Reconnects to the Bluetooth device after the connection was lost.
	 */
	private class ReconnectDaemon {
		private String address;

		private Handler handler;

		/**
		 * Read by the redial runnable and written by stopReconnect, which can run on another
		 * thread.
		 */
		private volatile boolean running;

		/**
		 * Each attempt drops any half-open link and dials the saved address again. A failed dial
		 * schedules the next attempt 3 s later; after a successful dial, the connect broadcast
		 * calls attemptCreateReader. Nothing is dialed in USB mode.
		 */
		private Runnable reconnectRunnable = new Runnable() {
			@Override
			public void run() {
				if (!running) {
					return;
				}
				Logger.i(TAG, "======== Attempt to reconnect ========");
				if (isUsbMode()) {
					return;
				}
				btReader.disconnect();
				boolean retval = getService().connectDevice(address);
				if (!retval) {
					scheduleReconnect();
				}
			}
		};

		/**
		 * A null address is rejected with IllegalArgumentException, so a daemon always has an
		 * address to dial.
		 */
		private ReconnectDaemon(String address, Handler handler) {
			if (address == null) {
				throw new IllegalArgumentException("The MAC cannot be null!");
			}
			running = true;
			this.address = address;
			this.handler = handler;

		}

		private void attemptCreateReader() {
			if (running) {
				Logger.i(TAG, "== Attempt to create reader ==");
				// false keeps the current facade object instead of replacing it.
				resetReader(false);
			}

		}

		private void retryConnect() {
			if (running) {
				scheduleReconnect();
			}

		}

		/**
		 * Removing the pending callback first keeps at most one redial queued.
		 */
		private void scheduleReconnect() {
			cancelReconnect();
			handler.postDelayed(reconnectRunnable, 3000);
		}

		private void stopReconnect() {
			running = false;
			cancelReconnect();
		}

		private void cancelReconnect() {
			handler.removeCallbacks(reconnectRunnable);
		}

		final RfidService getService() {
			return RfidService.this;
		}
	}

	/**
	 * This class provides access to the connected reader's functions. The user
	 * application can call methods of this class in order to use this
	 * rfid api and update the firmware.
	 */
	public class RfidBinder extends Binder {
		
		public boolean isFirmwareSupported() throws UnsupportedFirmwareException{
			return RfidService.this.isFirmwareSupported();
		}
		
		public boolean isDeviceConnected() {
			return RfidService.this.isDeviceConnected();
		}
		public boolean isSerialMode(){
			return RfidService.this.isSerialMode();
		}

		public boolean isUsbMode() {
			return RfidService.this.isUsbMode();
		}

		public boolean isBleAvailable(){
			return RfidService.this.isBleAvailable();
		}
		
		public boolean isUsbAvailable() {
			return RfidService.this.isUsbAvailable();
		}
		
		public void applyBeepVolume() {
			RfidService.this.applyBeepVolume();
		}

		/**
		 * check the reader availablity
		 * 
		 * @return true if the rifd reader is avaliable, otherwise return false
		 */
		public boolean isReaderAvailable() {
			return RfidService.this.isReaderAvailable();
		}

		/**
		 * set up the reader to uninitialized status which can be initiated
		 * later
		 */
		public void releaseReader() {
			RfidService.this.releaseReader();
		}

		/**
		 * check the Inventory state, if it functions now, then return true,
		 * otherwise return false
		 * 
		 * @return true if the inventory works, otherwise return false
		 */
		public boolean isInventoryReady() {
			return RfidService.this.isInventoryReady();
		}

		/**
		 * check the current Reader status
		 * 
		 * @return true if the reader works, otherwise return false
		 */
		public boolean isReaderReady() {
			return RfidService.this.isReaderReady();
		}

		public boolean isBtReaderPaused() {
			return RfidService.this.isBtReaderPaused();
		}

		/**
		 * reset RFID reader
		 */
		public void resetReader() {
			// Passing true makes resetReader release and replace the facade, so a reader obtained
			// earlier from getReader is not the one rebuilt.
			RfidService.this.resetReader(true);
		}

		/**
		 * Start bluetooth update job.
		 * 
		 * @param context
		 *            The context object which use this service.
		 * @param uri
		 *            The uri of the bluetooth module firmware.
		 * @param listener
		 *            The update result callback.
		 * @return false if the reader could not be prepared for the update.
		 */
		public boolean updateBtFirmware(Context context,
		                                Uri uri,
		                                RfidFirmwareUpdateListener listener) {
			return RfidService.this.updateBtFirmware(context, uri, listener);
		}

		/**
		 * add the rfid service connection state listener
		 * 
		 * @param listener
		 *            the instance of register listener
		 */
		public void addListener(EventListener listener) {
			// The set ignores duplicates, and an add during a dispatch waits for the listeners
			// monitor.
			synchronized (listeners) {
				listeners.add(listener);
			}
		}

		/**
		 * connect the bluetooth module with an address which used for
		 * determining what reader will be initiated.
		 * 
		 * @param parameter
		 *            the address of reader which will be initiated
		 * @return true if connection succefull, otherwise return false
		 */
		public boolean connectDevice(Object parameter) {
			return RfidService.this.connectDevice(parameter);
		}

		public boolean disconnect() {
			return RfidService.this.disconnect();
		}

		/**
		 * set the tag beeper volume
		 * 
		 * @param volume
		 *            the volume which will be set up
		 */
		public void setReaderVolume(ReaderVolume volume) {
			RfidService.this.setReaderVolume(volume);
		}

		/**
		 * return the Regulatory instances of the region
		 *
		 * @param region the region that you want to query
		 * @return the regulatories of the region
		 */
		public Regulatory[] getRegulatory(Region region) {
			return RfidService.this.getRegulatory(region);
		}

		/**
		 * return a Regulatory instance which provides min and max power represents
		 * the power range of current region
		 *
		 * @param region the region that you want to query
		 * @param frequency the frequency in the region
		 * @return the regulatory of the region
		 */
		public Regulatory getRegulatoryAt(Region region, int frequency) {
			return RfidService.this.getRegulatoryAt(region, frequency);
		}

		/**
		 * return the Regulatory instances of the region
		 * 
		 * @param region
		 *            the region that you want to query
		 * @return the regulatories of the region
		 */
		public Regulatory[] getRegulatory(RegulatoryRegion region) {
			return RfidService.this.getRegulatory(region);
		}

		/**
		 * return a Regulatory instance which provides min and max power represents
		 * the power range of current region
		 *
		 * @param region the RegulatoryRegion instance that you want to query
		 * @return the regulatory of the region
		 */
		public Regulatory getRegulatoryAt(RegulatoryRegion region, int frequency) {
			return RfidService.this.getRegulatoryAt(region, frequency);
		}

		/**
		 * set the epc of the tag to be located
		 * 
		 * @param epc
		 *            the specific epc label
		 */
		public void setLocateEpc(String epc) {
			RfidService.this.setLocateEpc(epc);
		}

		/**
		 * Starts the firmware update from a file.
		 * 
		 * @param file
		 *            the path of binary update file
		 * @return true if the update was started
		 */
		public boolean updateFirmwareFromFile(String file,
		                                      RfidFirmwareUpdateListener listener) {
			return RfidService.this.updateFirmwareFromFile(file, listener);
		}

		/**
		 * Sets the trigger mode of reader.
		 * 
		 * @param mode
		 *            the trigger mode enum
		 */
		public void setTriggerMode(TriggerMode mode) {
			RfidService.this.setTriggerMode(mode);
		}

		/**
		 * Validates the firmware file.
		 * 
		 * @param uri
		 *            the path of binary update file
		 * @return VALID_FILE if the file contains updatable firmware,
		 *         otherwise INVALID_FILE.
		 */
		public BTFirmwareErrorCode validateFirmwareFile(Uri uri) {
			return RfidService.this.validateFirmwareFile(uri);
		}

		/**
		 * Reads and check the bluetooth firmware files.
		 * 
		 * @param mainFw
		 *            The URI for main firmware file.
		 * @param rfidFw
		 *            The RFID firmware file.
		 */

		public BTFirmwareErrorCode checkFirmwareFile(Uri mainFw, String rfidFw) {
			return RfidService.this.checkFirmwareFile(mainFw, rfidFw);
		}

		/**
		 * Starts update procedure for USB firmware.
		 * @param uri
		 *            the path of binary update file
		 * @param listener
		 *            The progress and result callback.
		 * @return @code{true} if update task started successfully.
		 */
		public boolean updateUsbFirmware(Uri uri,
		                                 UsbFirmwareUpdateListener listener) {
			return RfidService.this.updateUsbFirmware(uri, listener);
		}

		/**
		 * Sets whether try to reconnect USB/Bluetooth, if the USB/Bluetooth connection were lost.
		 * 
		 * @param auto
		 *            true if need to reconnect
		 */
		public void setAutoReconnect(boolean auto) {
			// Turning this on starts a daemon only if a reader is available and none is running;
			// otherwise onReaderCreated starts one on the next success. A null bluetoothAddress
			// makes the ReconnectDaemon constructor throw IllegalArgumentException to the caller.
			Logger.i(TAG, "setAutoReconnect(" + auto + ")");
			synchronized (RfidService.this) {
				autoReconnect = auto;
				if (auto) {
					if (reader.available() && !daemonRunning) {
						Logger.i(TAG, "Create connection daemon.");
						daemonRunning = true;
						reconnectDaemon = new ReconnectDaemon(
								bluetoothAddress, mainHandler);
					}
				} else {
					stopReconnectDaemon();
				}
			}
		}

		/**
		 * remove the rfid service connection state listener
		 * 
		 * @param listener
		 *            the instance of register listener
		 */
		public void removeListener(EventListener listener) {
			synchronized (listeners) {
				listeners.remove(listener);
			}
		}

		/**
		 * get the usb com port being used or null;
		 */
		public UsbPort getUsbPort() {
			return RfidService.this.getUsbPort();
		}

		/**
		 * Send trigger pulled or released event.
		 * 
		 * @param pressed
		 */
		public boolean setBtTriggerEnabled(boolean pressed) {
			return RfidService.this.setBtTriggerEnabled(pressed);
		}

		public Regulatory[] findRegulatory(RegulatoryRegion region) {
			return RfidService.this.findRegulatory(region);
		}
		
		public Regulatory[] findRegulatory(Region region) {
			return RfidService.this.findRegulatory(region);
		}

		public Regulatory[] findAllRegulatories(RegulatoryRegion region, int frequency){
			return RfidService.this.findAllRegulatories(region, frequency);
		}
		
		public Regulatory[] findAllRegulatories(Region region, int frequency){
			return RfidService.this.findAllRegulatories(region, frequency);
		}
		
		public void setDeviceOption(boolean obj) throws UnsupportedFirmwareException {
			RfidService.this.setDeviceOption(obj);
		}

		public String getBtHardwareName() {
			return RfidService.this.getBtHardwareName();
		}

		public String getBtSoftwareName() {
			return RfidService.this.getBtSoftwareName();
		}

		public String getBtDeviceName() {
			return RfidService.this.getBtDeviceName();
		}

		public int getBtSignalStrength() {
			return RfidService.this.getBtSignalStrength();
		}

		public String getBtDeviceId() {
			return RfidService.this.getBtDeviceId();
		}
		
		public float getBtPowerLevel() {
			return RfidService.this.getBtPowerLevel();
		}

		public ConnectionState getConnectionState() {
			return RfidService.this.getConnectionState();
		}

		/**
		 * get the epc of the tag to be located
		 * 
		 * @return the setted epc
		 */
		public String getLocateEpc() {
			return RfidService.this.getLocateEpc();
		}

		/**
		 * get the firmware version
		 * 
		 * @return the current version
		 */
		public String getFirmwareVersion() {
			return RfidService.this.getFirmwareVersion();
		}

		/**
		 * get the hardware version of reader module
		 * 
		 * @return the current hardware version
		 */
		public String getHardwareVersion() {
			return RfidService.this.getHardwareVersion();
		}

		/**
		 * get the software version of reader module
		 * 
		 * @return the current software version
		 */
		public String getSoftwareVersion() {
			return RfidService.this.getSoftwareVersion();
		}
		
		/**
		 * get the Temperature of module.
		 */
		public float getTemperature() {
			return RfidService.this.getTemperature();
		}

		/**
		 * get the Reader object
		 * order to operate reader directly
		 * @return the reader instance
		 */
		public RfidReader getReader() {
			return RfidService.this.getReader();
		}

		/**
		 * get the current reader volume
		 * 
		 * @return the reader volume
		 */
		public ReaderVolume getReaderVolume() {
			return RfidService.this.getReaderVolume();
		}

		public String getReaderModel() {
			return RfidService.this.getReaderModel();
		}

		public TriggerMode getTriggerMode() {
			return RfidService.this.getTriggerMode();
		}

	}

	/**
	 * On success any old daemon is replaced by a new one if autoReconnect is set and a Bluetooth
	 * address is known. On failure while
	 * a daemon runs, disconnect() also stops the daemon. Listeners are called on the main thread.
	 */
	private void onReaderCreated(final boolean success, final RfidReader reader) {
		Logger.i(TAG, "onReaderCreated()    succ=" + success + "    reader=" + reader);
		synchronized (RfidService.this) {
			if (success) {
				stopReconnectDaemon();
				if (autoReconnect && bluetoothAddress != null) {
					Logger.i(TAG, "Create connection daemon.");
					daemonRunning = true;
					reconnectDaemon = new ReconnectDaemon(
							bluetoothAddress, mainHandler);
				}
			} else if (daemonRunning) {
				disconnect();
			}
		}
		// Runs on the calling worker thread before listeners are notified, and re-applies the hop
		// table if region data is loaded.
		applyFrequencyHopTable();
		// Listeners receive the facade on success and null on failure.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					for (EventListener listener : listeners) {
						listener.onReaderCreated(success, reader);
					}
				}
			}
		});
	}

	/**
	 * Sets the tag beeper volume
	 * 
	 * @param volume
	 *            The volume which will be set up
	 */

	private void setReaderVolume(ReaderVolume volume) {
		VolumeSettings.getInstance(RfidService.this).setTagBeeper(volume);
	}

	/**
	 * Bluetooth receives both durations cast to byte, and the result is true whatever the device
	 * did.
	 */
	private boolean setBeep(boolean onOff, int onTime, int offTime) {
		if(isUsbMode()){
			usbReader.sendConfig(onOff, onTime, offTime);
		}else{
			btReader.setBeep((byte) (onOff ? 1 : 0), (byte) onTime,
				(byte) offTime);
		}
		
		return true;
	}

	/**
	 * A missing or unreadable file returns false without binding; otherwise the result is
	 * updateBtFirmware's.
	 */
	private boolean updateFirmwareFromFile(String file,
	                                       RfidFirmwareUpdateListener listener) {
		File firmwareFile = new File(file);
		boolean hasFile = firmwareFile.exists() && firmwareFile.canRead();
		return hasFile && updateBtFirmware(getApplicationContext(), Uri.fromFile(firmwareFile), listener);
	}

	/**
	 * Outside serial mode the connected reader must first be prepared, or false is returned
	 * without binding. The one-element array lets BluetoothUpdateConnection and its callback reach
	 * their own ServiceConnection to unbind it. True only means the bind was requested, not that
	 * the update succeeded.
	 */
	private boolean updateBtFirmware(Context context,
	                                 Uri uri,
	                                 RfidFirmwareUpdateListener listener) {
		
		final ServiceConnection[] serviceConnections  = new ServiceConnection[1];
		if(!isSerialMode() && !initConnectedReader()){
			return false;
		}
		FirmwareController firmwareController = new FirmwareController() {
			@Override
			public ControllerAction decideAction(FirmwareManager.FirmwareType currentType) {
				ControllerAction action = ControllerAction.ACTION_CONTINUE;
				if (isUsbMode() && FirmwareManager.FirmwareType.SILION_RFID == currentType) {
					action = ControllerAction.ACTION_SKIP;
				}
				return action;
			}
		};
		
		serviceConnections[0] = new BluetoothUpdateConnection( this,serviceConnections, context, uri, listener , firmwareController);
		Intent intent = new Intent(this, UpdateService.class);
		this.bindService(intent, serviceConnections[0], Context.BIND_AUTO_CREATE);
		return true;
	}
	
	/**
	 * Binds the update service and starts the USB firmware update.
	 */
	private boolean updateUsbFirmware(Uri uri, UsbFirmwareUpdateListener listener) {
		// Bind to the local service, then start the update.
		final ServiceConnection[] serviceConnection  = new ServiceConnection[1];
		// The connection keeps this array so UsbUpdateCallback can unbind it after the result; the
		// method returns true once the bind is requested.
		serviceConnection[0] = new UsbUpdateConnection(this,listener,serviceConnection,uri);
		Intent intent = new Intent(this, UpdateService.class);
		this.bindService(intent, serviceConnection[0], Context.BIND_AUTO_CREATE);
		return true;
	}

	/**
	 * INVALID_FILE covers an unopenable URI, a null stream, an IO error and content without
	 * updatable firmware; the stream is closed whenever it was opened.
	 */
	private BTFirmwareErrorCode validateFirmwareFile(Uri firmwareUri) {
		InputStream firmwareStream = null;
		try {
			firmwareStream = getContentResolver().openInputStream(firmwareUri);
			if (firmwareStream != null) {
				return FirmwareChecker
						.containsUpdatableFirmware(firmwareStream) ? BTFirmwareErrorCode.VALID_FILE
						: BTFirmwareErrorCode.INVALID_FILE;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (firmwareStream != null) {
				try {
					firmwareStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return BTFirmwareErrorCode.INVALID_FILE;
	}

	private BTFirmwareErrorCode checkFirmwareFile(Uri firmwareUri,
	                                              String rfidFw) {
		return UpdateService.prepareFirmware(getApplicationContext(),
				firmwareUri, rfidFw);
	}

	/**
	 * DeviceConfig.flags indexes Region.values(), so this is reached only after a valid region was
	 * read. The region is set before the frequencies, and a reader failure is only printed.
	 */
	private void setFrequencyHopTable(ArrayList<Integer> frequencies,
			boolean enable) {

		if (null == rawReader) {
			Logger.e(TAG, "Raw reader not exist!");
			return;
		}

		Region region = Region.values()[DeviceConfig.flags];
		try {
			readerHelper.setRegion(rawReader, region);
			readerHelper.setFrequencies(rawReader, frequencies, enable);
			
		} catch (RfidReaderException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each ';'-separated group must be three '-'-separated integers, passed to AntennaPower in
	 * order, and one malformed group voids the whole list. For example, "1-30-30;2-25-25" yields
	 * two entries, while "1-30" returns null.
	 */
	private AntennaPower[] parseAntennaPowers(String str) {
		if (str == null) {
			return null;
		}
		String[] antStrs = str.split(";");
		AntennaPower[] antPowers = new AntennaPower[antStrs.length];
		for (int i = 0; i < antPowers.length; i++) {
			String[] powerStr = antStrs[i].split("-");
			if (powerStr.length != 3) {
				return null;
			}
			try {
				antPowers[i] = new AntennaPower(Integer.parseInt(powerStr[0]),
						Integer.parseInt(powerStr[1]),
						Integer.parseInt(powerStr[2]));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return null;
			}
		}
		return antPowers;
	}

	private void setAntennaPowers(final AntennaPower[] antennaPowers)
			throws RfidReaderException {
		if(null == reader){
			return;
		}
		
		reader.setAntennaPower(antennaPowers);
	}
	/**
	 * The regulatory helper is created lazily on first use and then shared by all lookups. Lookups
	 * that pass the reader return null unless it is available, while getRegulatory needs only a
	 * region.
	 */
	private Regulatory getRegulatoryAt(RegulatoryRegion region, int frequency) {
		if (region == null) {
			Logger.e(TAG, "Invalid region parameter.");
			return null;
		}
		if(reader == null || !reader.available()){
			Logger.e(TAG, "Reader not available");
			return null;
		}
		if (null == regulatoryHelper) {
			regulatoryHelper = new RegionRegulatory(this);
		}
		return regulatoryHelper.findRegulatory(reader, region, frequency);
	}
	private Regulatory[] getRegulatory(RegulatoryRegion region) {
		if (region == null) {
			Logger.e(TAG, "Invalid region parameter.");
			return null;
		}
		if (null == regulatoryHelper) {
			regulatoryHelper = new RegionRegulatory(this);
		}
		return regulatoryHelper.getRegulatories(region);
	}
	
	private Regulatory getRegulatoryAt(Region region, int frequency) {
		if (region == null) {
			Logger.e(TAG, "Invalid region parameter.");
			return null;
		}
		
		if(reader == null || !reader.available()){
			Logger.e(TAG, "Reader not available");
			return null;
		}
				
		if (null == regulatoryHelper) {
			regulatoryHelper = new RegionRegulatory(this);
		}
		return regulatoryHelper.findRegulatory(reader, region, frequency);
		
	}
	private Regulatory[] getRegulatory(Region region) {
		if (region == null) {
			Logger.e(TAG, "Invalid region parameter.");
			return null;
		}
		if (null == regulatoryHelper) {
			regulatoryHelper = new RegionRegulatory(this);
		}
		return regulatoryHelper.getRegulatories(region);
		
	}
	
	/**
	 * Unlike getRegulatory, these variants require an available reader and pass it to the helper.
	 */
	private Regulatory[] findRegulatory(RegulatoryRegion region) {
		if (region == null) {
			Logger.e(TAG, "Invalid region parameter.");
			return null;
		}
		if (reader == null || !reader.available()) {
			Logger.e(TAG, "Reader not available");
			return null;
		}
		if (null == regulatoryHelper) {
			regulatoryHelper = new RegionRegulatory(this);
		}
		return regulatoryHelper.getRegulatories(reader, region);
	}

	private Regulatory[] findRegulatory(Region region) {
		if (region == null) {
			Logger.e(TAG, "Invalid region parameter.");
			return null;
		}
		if (reader == null || !reader.available()) {
			Logger.e(TAG, "Reader not available");
			return null;
		}
		if (null == regulatoryHelper) {
			regulatoryHelper = new RegionRegulatory(this);
		}
		return regulatoryHelper.getRegulatories(reader, region);
	}

	/**
	 * The helper-creation branch falls through to the lookup below, so the first call still
	 * returns a result.
	 */
	private Regulatory[] findAllRegulatories(RegulatoryRegion region , int frequency) {
		if (region == null) {
			Logger.e(TAG, "Invalid region parameter.");
			return null;
		}else if (reader == null || !reader.available()) {
			Logger.e(TAG, "Reader not available");
			return null;
		}else if (null == regulatoryHelper) {
			regulatoryHelper = new RegionRegulatory(this);
		}
		return regulatoryHelper.findAllRegulatories(reader, region,frequency);
	}

	private Regulatory[] findAllRegulatories(Region region , int frequency) {
		if (region == null) {
			Logger.e(TAG, "Invalid region parameter.");
			return null;		
		}else if (reader == null || !reader.available()) {
			Logger.e(TAG, "Reader not available");
			return null;
		}else  if (null == regulatoryHelper) {
			regulatoryHelper = new RegionRegulatory(this);
		}
		return regulatoryHelper.findAllRegulatories(reader, region,frequency);
	}
	
	/**
	 * A channel failure becomes UnsupportedFirmwareException with the firmware string recorded for
	 * that channel.
	 */
	private void setDeviceOption(boolean obj) throws UnsupportedFirmwareException {
		try {
			if(isUsbMode()){
				usbReader.setOption(obj);
			}else{
				btReader.setDeviceOption(obj);
			}
		} catch (BtReaderException e) {
			throw new UnsupportedFirmwareException(
					"Unsupported BT Firmware Version: " + btFirmwareVersion);
		} catch (ReaderStateException e) {
			throw new UnsupportedFirmwareException(
					"Unsupported USB Firmware Version: " + usbFirmwareVersion);
		}
	}
	
	private void setTriggerMode(TriggerMode mode){
		if(isUsbMode()){
			usbReader.setTriggerMode(mode);
		}else {
			btReader.setTriggerMode(mode);
		}
	}
	
	/**
	 * Does nothing without a connection. In serial mode createReader runs synchronously for up to
	 * 2 s, and the branch below then still starts initUsbReaderAsync or createBleReaderAsync,
	 * chosen only by the USB device type.
	 */
	private void resetReader(boolean resetCache) {
		if (!isDeviceConnected()) {
			return;
		}
		if (resetCache) {
			if (reader != null) {
				reader.release();
			}
			reader = new RfidReader();
			readerHelper = new ReaderController(reader);
		}
		if (isSerialMode()) {
			createReader();
		}
		if (isUsbMode()) {
			initUsbReaderAsync();
		} else {
			createBleReaderAsync();
		}
	}
	
	/**
	 * Makes the same type-based choice as the other builders, over btReader. Each attempt first
	 * checks the request id, then rediscovers services under btLock and sets commMode to 0 and
	 * configure(20, 100) before building a reader; an attempt without the services uses up a
	 * retry. For example, two quick calls take ids 4 and 5, and the worker for 4 returns without
	 * reporting at its next check.
	 */
	private void createBleReaderAsync() {
		int mType = -1;
		if (null != reader) {
			if (reader.available()) {
				mType = reader.isHonReader() ? 1 : 0;
			}
			reader.release();
		}
		if (null == reader) {
			reader = new RfidReader();
			readerHelper = new ReaderController(reader);
		}

		final int fType;
		final int requestId;
		synchronized (RfidService.this) {
			// The id is taken under the monitor, together with the increment, so concurrent calls
			// get distinct ids.
			requestId = ++readerRequestId;
			fType = mType;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {

				boolean succ = false;
				int retryCount = 3;
				while (retryCount-- > 0) {
					synchronized (RfidService.this) {
						if (RfidService.this.readerRequestId != requestId) {
							Logger.w(
									TAG,
									"A new create reader request is processing, ignore this request.");
							return;
						}
					}

					try {
						boolean serviceFound = false;
						synchronized (btLock) {
							btReader.discoverServices(2000);
							serviceFound = btReader
									.findServices(
											"e093f3b5-00a3-a9e5-9eca-40016e0edc24",
											"e093f3b5-00a3-a9e5-9eca-40026e0edc24",
											"e093f3b5-00a3-a9e5-9eca-40036e0edc24");
						}
						if (serviceFound) {
							// Set to disabled mode while connecting
							btReader.setParam(ReaderPaths.commMode,
									Integer.valueOf(0));

							btReader.configure(20, 100);
							if (fType > 0) {
								AbstractRfidReader r = new BleReader.Builder()
										.setContext(getApplication())
										.setChannel(btReader).build();
								if (!r.isReady()) {
									Logger.e(TAG, "Init failure");
									continue;
								} else {
									setRawReader(r);
									succ = true;
									break;
								}

							} else if (0 == fType) {
								RfidReaderBase readerRaw = null;
								ReaderModuleType moduleType = ReaderModuleType.valueOf(1);
								try {
									readerRaw = RfidReaderBase.createReader(
											moduleType, btReader);
								} catch (ReaderException e) {
									e.printStackTrace();
									continue;
								}
								RfidReaderImpl r = new RfidReaderImpl(
										readerRaw, getApplication());
								setRawReader(r);
								succ = true;
								break;
							} else {
								AbstractRfidReader r = new BleReader.Builder()
										.setContext(getApplication())
										.setChannel(btReader).build();
									ReaderModel sts = r.getStatus();
									if(ReaderModel.UNKNOWN == sts){
										Logger.e(TAG, "Failed to detect module type.");
										r.release();
										continue;
									}else if (ReaderModel.SILION == sts) {							
										r.release();
										RfidReaderBase readerRaw = null;
										ReaderModuleType moduleType = ReaderModuleType.valueOf(1);
										try {
											readerRaw = RfidReaderBase.createReader(
													moduleType, btReader);
										} catch (ReaderException e) {
											e.printStackTrace();
											continue;
										}
										RfidReaderImpl rr = new RfidReaderImpl(
												readerRaw, getApplication());
										setRawReader(rr);
									} else if (!r.isReady()) {
										Logger.e(TAG, "Init failure");
										continue;
									} else {
										setRawReader(r);
									}
								succ = true;
								break;
							}
						}
					} catch (Exception e) {

						Logger.e(TAG, "Exception on create ble reader: " + e.toString());
						e.printStackTrace();
						succ = false;
					}
				}

				if (succ) {
					refreshRegionFrequencies();
					
					// The Bluetooth firmware string recorded for error messages is the device's
					// hardware name.
					btFirmwareVersion = btReader.getHardwareName();
					onReaderCreated(succ, reader);
				} else {
					btFirmwareVersion = null;
					onReaderCreated(succ, null);
				}

			}
		}).start();
	}
}
