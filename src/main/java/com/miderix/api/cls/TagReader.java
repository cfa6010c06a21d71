/*
 * The Bluetooth channel to the reader: a BLE GATT link through RfidBluetoothService (connect type
 * 4) or a classic RFCOMM link through RfcommConnection (any other type). The reader's frames go
 * out on the write characteristic that findServices sets, in packets of the configured size, and
 * come back as notifications, which SourceHandler queues in receivedBytes for read. The handle's
 * own queries go over the characteristics that RfidCommands names: names, versions and battery
 * level are GATT reads, and the rest are command frames built by RfidCommands, written to the
 * handle's command characteristic, whose reply is then read back from it.
 */
package com.miderix.api.cls;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import app.rfid.command.DeviceCallback;
import app.rfid.command.RfidCommands;

import com.drarilor.inf.ReaderChannel;
import com.drarilor.inf.ReaderFault;
import com.honeywell.rfidservice.BtReaderException;
import com.honeywell.rfidservice.TriggerMode;
import com.norrilin.EventDispatcher;
import com.norrilin.SourceEvent;
import localbroadcast.LocalBroadcastManager;
import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TagReader implements ReaderChannel
{
	private static final int BLE = 4;

	private final Context context;
	private final RfidBluetoothService bluetoothService;
	private final RfcommConnection rfcomm;
	private boolean classic = false;
	private String address;

	/**
	 * Filled by SourceHandler under the TagReader.class lock; read drains it under the same lock.
	 */
	List<Byte> receivedBytes = new ArrayList<Byte>();
	/**
	 * A BluetoothProfile state: CONNECTING from connect, then CONNECTED or DISCONNECTED as the
	 * link reports.
	 */
	volatile int state = BluetoothProfile.STATE_DISCONNECTED;
	volatile boolean statusOk = true;
	volatile boolean writeSucceeded = false;
	/**
	 * Status strings of the link other than write acknowledgements are fired here.
	 */
	EventDispatcher eventListener = new EventDispatcher();

	private boolean servicesFound = false;
	/**
	 * Set by the "command_stop_revd" parameter when the reader stops polling, cleared by the next
	 * read.
	 */
	private boolean paused = false;
	private volatile boolean busy = false;
	/**
	 * Set once the handle has answered a status query; only then does setDeviceOption send.
	 */
	private boolean statusRead = false;
	private int packetSize = 20;
	private int writeTimeout = 100;
	private int readTimeout = 3000;
	private final Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * The handle's trigger and mode events become the local broadcasts that RfidService listens
	 * to.
	 */
	private final DeviceCallback triggerCallback = new DeviceCallback()
	{
		@Override
		public void onInventoryStart()
		{
			broadcast(new Intent("com.honeywell.bccrfid.BEGIN_INVENTORY"));
		}

		@Override
		public void onInventoryStop()
		{
			broadcast(new Intent("com.honeywell.bccrfid.STOP_INVENTORY"));
		}

		@Override
		public void onModeSwitch(int mode)
		{
			broadcast(new Intent("com.honeywell.bccrfid.MODE_SWITCH").putExtra("mode", mode));
		}
	};

	/**
	 * Must run on a thread with a Looper: the button events are delivered there.
	 */
	public TagReader(Context context)
	{
		this.context = context;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothService = new RfidBluetoothService(adapter, context);
		bluetoothService.eventSource.addListener(new SourceHandler(bluetoothService));
		bluetoothService.setDeviceCallback(triggerCallback);
		rfcomm = new RfcommConnection(adapter);
	}

	private void broadcast(Intent intent)
	{
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Returns 0 once the link is started: a BLE link comes up later and reports through
	 * SourceHandler, a classic link is up when this returns.
	 */
	public int connect(String address, int type)
	{
		this.address = address;
		classic = type != BLE;
		statusOk = true;
		servicesFound = false;
		statusRead = false;
		flush();
		if (classic)
		{
			int rc = rfcomm.connect2(address);
			state = rc == 0 ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
			return rc;
		}
		state = BluetoothProfile.STATE_CONNECTING;
		int rc = bluetoothService.connect(address, true);
		if (rc != 0)
		{
			state = BluetoothProfile.STATE_DISCONNECTED;
		}
		return rc;
	}

	public int disconnect()
	{
		servicesFound = false;
		int rc = classic ? rfcomm.close() : bluetoothService.disconnect();
		state = BluetoothProfile.STATE_DISCONNECTED;
		return rc;
	}

	/**
	 * Each service with its characteristics' UUIDs and properties; null when discovery did not
	 * finish within maxMillis.
	 */
	public List<RfidBluetoothService.ServiceGroup> discoverServices(int maxMillis)
	{
		List<BluetoothGattService> services = bluetoothService.discoverServices(maxMillis);
		if (services == null)
		{
			return null;
		}
		List<RfidBluetoothService.ServiceGroup> groups = new ArrayList<RfidBluetoothService.ServiceGroup>();
		for (BluetoothGattService service : services)
		{
			List<RfidBluetoothService.NamedValue> characteristics = new ArrayList<RfidBluetoothService.NamedValue>();
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
			{
				characteristics.add(bluetoothService.new NamedValue(characteristic.getUuid().toString(),
						String.valueOf(characteristic.getProperties())));
			}
			groups.add(bluetoothService.new ServiceGroup(service.getUuid().toString(), characteristics));
		}
		return groups;
	}

	/**
	 * Finds the reader's service with its notify and write characteristics among the discovered
	 * ones, makes them the link's data path and turns on their notifications and the handle's.
	 */
	public boolean findServices(String serviceUuid, String notifyUuid, String writeUuid)
	{
		UUID service = UUID.fromString(serviceUuid);
		BluetoothGattCharacteristic notify = findCharacteristic(service, UUID.fromString(notifyUuid));
		BluetoothGattCharacteristic write = findCharacteristic(service, UUID.fromString(writeUuid));
		if (notify == null || write == null)
		{
			return false;
		}
		RfidBluetoothService.SERVICE_UUID = service;
		RfidBluetoothService.NOTIFY_UUID = notify.getUuid();
		RfidBluetoothService.WRITE_UUID = write.getUuid();
		bluetoothService.setNotification(notify, true);
		for (UUID uuid : RfidCommands.pairedCharacteristics)
		{
			BluetoothGattCharacteristic handle = findCharacteristic(RfidCommands.HANDSHAKE_TARGET, uuid);
			if (handle != null)
			{
				bluetoothService.setNotification(handle, true);
			}
		}
		servicesFound = true;
		return true;
	}

	private BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID uuid)
	{
		List<BluetoothGattService> services = bluetoothService.getServices();
		if (services != null)
		{
			for (BluetoothGattService service : services)
			{
				if (service.getUuid().equals(serviceUuid))
				{
					return service.getCharacteristic(uuid);
				}
			}
		}
		return null;
	}

	/**
	 * packetSize bytes go in one characteristic write, and each waits up to writeTimeout ms for
	 * its acknowledgement.
	 */
	public void configure(int packetSize, int writeTimeout)
	{
		this.packetSize = packetSize;
		this.writeTimeout = writeTimeout;
	}

	public boolean isReady()
	{
		return state == BluetoothProfile.STATE_CONNECTED && (classic || servicesFound) && statusOk;
	}

	public boolean isInventoryReady()
	{
		return isReady() && !paused;
	}

	public boolean isBusy()
	{
		return busy;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public int getState()
	{
		return state;
	}

	private Byte[] readCharacteristic(UUID serviceUuid, UUID uuid)
	{
		return bluetoothService.readData(serviceUuid, uuid).toArray(new Byte[0]);
	}

	public String getHardwareName()
	{
		return RfidCommands.bytesToString(readCharacteristic(RfidCommands.deviceInfoService, RfidCommands.firmwareRevision));
	}

	public String getSoftwareName()
	{
		return RfidCommands.bytesToString(readCharacteristic(RfidCommands.deviceInfoService, RfidCommands.hardwareRevision));
	}

	public String getDeviceName()
	{
		return RfidCommands.bytesToString(readCharacteristic(RfidCommands.deviceInfoService, RfidCommands.softwareRevision));
	}

	public String getReaderModel()
	{
		return RfidCommands.bytesToString(readCharacteristic(RfidCommands.HANDSHAKE_TARGET, RfidCommands.serviceUuidF));
	}

	/**
	 * The battery level in percent, or "" without an answer.
	 */
	public String getDeviceId()
	{
		Byte[] level = readCharacteristic(RfidCommands.batteryService, RfidCommands.batteryLevel);
		return level.length == 0 ? "" : String.valueOf(level[0] & 0xff);
	}

	/**
	 * The region and frequency block that sendBytes stored: 55 AA, then the bytes sent.
	 */
	public byte[] readRawData()
	{
		Byte[] data = readCharacteristic(RfidCommands.HANDSHAKE_TARGET, RfidCommands.serviceUuidJ);
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
		{
			result[i] = data[i];
		}
		return result;
	}

	/**
	 * Writes one command frame to the handle and reads its reply frame back: AA, the payload
	 * length less one, the payload, which starts with the command's own byte, and the checksum.
	 * Returns the reply's payload, or an empty array without a valid reply.
	 */
	private byte[] exchange(byte[] command)
	{
		busy = true;
		try
		{
			if (!sendCommand(RfidCommands.buildFrame(command), RfidCommands.HANDSHAKE_TARGET, RfidCommands.HANDSHAKE_OPTION))
			{
				return new byte[0];
			}
			Byte[] reply = readCharacteristic(RfidCommands.HANDSHAKE_TARGET, RfidCommands.HANDSHAKE_OPTION);
			int size = reply.length;
			if (size < 4 || reply[0] != (byte) 0xAA || (reply[1] & 0xff) + 4 != size || reply[2] != command[0])
			{
				return new byte[0];
			}
			byte[] frame = new byte[size];
			for (int i = 0; i < size; i++)
			{
				frame[i] = reply[i];
			}
			if (RfidCommands.checksum(frame, 0, size - 2) != frame[size - 1])
			{
				return new byte[0];
			}
			return Arrays.copyOfRange(frame, 2, size - 1);
		}
		finally
		{
			busy = false;
		}
	}

	/**
	 * The status reply is 05, the trigger mode (1 RFID), the trigger switch (1 on) and the
	 * battery's charge cycles.
	 */
	public String getSignalStrength()
	{
		byte[] status = exchange(RfidCommands.buildStatusCommand());
		return status.length < 4 ? "" : String.valueOf(status[3] & 0xff);
	}

	public TriggerMode getTriggerMode()
	{
		byte[] status = exchange(RfidCommands.buildStatusCommand());
		return status.length < 2 || status[1] == 1 ? TriggerMode.RFID : TriggerMode.BARCODE;
	}

	/**
	 * The trigger switch; a handle that does not answer the status query has firmware without it.
	 */
	public boolean isFirmwareSupported() throws BtReaderException
	{
		byte[] status = exchange(RfidCommands.buildStatusCommand());
		if (status.length < 3)
		{
			throw new BtReaderException("No status from the handle");
		}
		statusRead = true;
		return status[2] == 1;
	}

	public void setDeviceOption(boolean on) throws BtReaderException
	{
		if (!statusRead)
		{
			throw new BtReaderException("Trigger switch status not read");
		}
		exchange(RfidCommands.buildSettingCommand((byte) (on ? 1 : 0)));
	}

	/**
	 * The handle's battery temperature in degrees; the reply is 03 and a signed byte.
	 */
	public String getPowerLevel()
	{
		byte[] reply = exchange(RfidCommands.buildPowerCommand());
		return reply.length < 2 ? "" : String.valueOf(reply[1]);
	}

	/**
	 * The handle reports the new mode on its button characteristic.
	 */
	public void setTriggerMode(TriggerMode mode)
	{
		exchange(RfidCommands.buildModeCommand((byte) (mode == TriggerMode.RFID ? 1 : 0)));
	}

	public boolean setTriggerEnabled(byte enabled)
	{
		return exchange(RfidCommands.buildAntennaCommand(enabled)).length > 0;
	}

	/**
	 * Sent without waiting for a reply; both times are clamped to 1..10.
	 */
	public void setBeep(byte onOff, byte onTime, byte offTime)
	{
		sendCommand(RfidCommands.buildFrame(RfidCommands.buildPowerLevelCommand(onOff, onTime, offTime)),
				RfidCommands.HANDSHAKE_TARGET, RfidCommands.HANDSHAKE_OPTION);
	}

	/**
	 * Stores up to 32 bytes in the handle, read back by readRawData; longer data is not sent.
	 */
	public void sendBytes(byte[] bytes)
	{
		byte[] frame = RfidCommands.buildDataFrame(bytes);
		if (frame != null)
		{
			sendCommand(frame, RfidCommands.HANDSHAKE_TARGET, RfidCommands.HANDSHAKE_OPTION);
		}
	}

	public boolean sendCommand(byte[] data, UUID serviceUuid, UUID uuid)
	{
		return bluetoothService.writeData(data, serviceUuid, uuid);
	}

	@Override
	public void close()
	{
		disconnect();
	}

	@Override
	public Object getHandle()
	{
		return classic ? rfcomm : bluetoothService;
	}

	@Override
	public String getPortName()
	{
		return address;
	}

	@Override
	public void flush()
	{
		synchronized (TagReader.class)
		{
			receivedBytes.clear();
		}
	}

	@Override
	public boolean setParam(String name, Object value) throws ReaderFault
	{
		if ("command_stop_revd".equals(name))
		{
			paused = true;
			flush();
		}
		params.put(name, value);
		return true;
	}

	@Override
	public Object getParam(String name)
	{
		return params.get(name);
	}

	@Override
	public int getStatus()
	{
		return state;
	}

	@Override
	public int getAvailable()
	{
		synchronized (TagReader.class)
		{
			return receivedBytes.size();
		}
	}

	/**
	 * The bytes waiting to be read.
	 */
	@Override
	public int getVersion()
	{
		return getAvailable();
	}

	@Override
	public boolean isConnected()
	{
		return state == BluetoothProfile.STATE_CONNECTED;
	}

	@Override
	public boolean hasData() throws ReaderFault
	{
		return getAvailable() > 0;
	}

	/**
	 * Length 0 takes what is waiting at once; otherwise it waits up to the read timeout for length
	 * bytes and takes what has come. Capped by the room after offset.
	 */
	@Override
	public int read(byte[] buffer, int offset, int length) throws ReaderFault
	{
		paused = false;
		if (classic)
		{
			return rfcomm.read(buffer, offset, length);
		}
		long start = System.currentTimeMillis();
		while (length > 0 && getAvailable() < length && System.currentTimeMillis() - start < readTimeout && !Thread.currentThread().isInterrupted())
		{
			sleep(5);
		}
		synchronized (TagReader.class)
		{
			int count = Math.min(receivedBytes.size(), buffer.length - offset);
			if (length > 0)
			{
				count = Math.min(count, length);
			}
			List<Byte> head = receivedBytes.subList(0, count);
			for (int i = 0; i < count; i++)
			{
				buffer[offset + i] = head.get(i);
			}
			head.clear();
			return count;
		}
	}

	/**
	 * Returns 0 when every packet was acknowledged and -1 otherwise.
	 */
	@Override
	public int write(byte[] buffer, int offset, int length) throws ReaderFault
	{
		if (classic)
		{
			return rfcomm.write(buffer, offset, length) == 0 ? 0 : -1;
		}
		for (int sent = 0; sent < length; sent += packetSize)
		{
			byte[] packet = Arrays.copyOfRange(buffer, offset + sent, offset + Math.min(length, sent + packetSize));
			writeSucceeded = false;
			if (!bluetoothService.writeData(packet, RfidBluetoothService.SERVICE_UUID, RfidBluetoothService.WRITE_UUID))
			{
				return -1;
			}
			long start = System.currentTimeMillis();
			while (!writeSucceeded)
			{
				if (System.currentTimeMillis() - start > writeTimeout)
				{
					return -1;
				}
				sleep(2);
			}
		}
		return 0;
	}

	@Override
	public void setFlags(int flags) throws ReaderFault
	{
	}

	@Override
	public void setTimeout(int millis) throws ReaderFault
	{
		readTimeout = millis;
	}

	@Override
	public void setMode(int mode) throws ReaderFault
	{
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** 来源事件 */
	class SourceHandler extends RfidBluetoothService.RfidEventListener
	{

		@Override
		public void onRfidEvent(RfidBluetoothService.RfidEvent event)
		{
			// Raw bytes are queued one at a time under the TagReader.class lock, so any code
			// draining receivedBytes must hold the same lock.
			if (event.getSource().getClass() == byte[].class) {
				synchronized (TagReader.class) {
					byte[] b = (byte[]) event.getSource();
					for (int i = 0; i < b.length; i++) {
						receivedBytes.add(b[i]);
					}
				}
			}
			else if (event.getSource().getClass() == String.class) //反馈事件
			{
				if (((String) event.getSource()).endsWith(
						RfidBluetoothService.CONNECT_STATE)) {
					state = 2;
				}
				else if (((String) event.getSource()).endsWith(
						RfidBluetoothService.DISCONNECT_STATE)) {
					state = 0;
				}
				else if (((String) event.getSource()).endsWith(
						"status not right")) {
					Logger.log("honRfid", "status not right");
					statusOk = false;
				}
				// A write acknowledgement only sets the flag and is not forwarded; every other
				// string, including connect and disconnect notices, reaches eventListener.
				if (((String) event.getSource()).endsWith(
						RfidBluetoothService.WRITE_SUCCESS_STATE)) {
					writeSucceeded = true;
					return;
				}
				// 传递数据
				SourceEvent sourceEvent = new SourceEvent(event.getSource());
				eventListener.fireEvent(sourceEvent);
			}
		}

		SourceHandler(RfidBluetoothService bluetoothService)
		{
			// RfidEventListener is an inner class of RfidBluetoothService, so its constructor
			// needs an enclosing instance.
			bluetoothService.super();
		}
	}
}
