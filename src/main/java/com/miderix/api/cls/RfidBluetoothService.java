/*
 * Drives one BLE GATT connection to an RFID device and turns its traffic into callbacks,
 * broadcasts and events. connect starts the link. The gattCallback then records the connection
 * state, starts service discovery and reads RSSI, while discoverServices, writeData, readData and
 * writeDescriptor poll fields that the callback sets. Every GATT request first takes a single busy
 * slot through acquireGatt, and the matching completion callback gives it back through
 * releaseGatt, so only one request is outstanding at a time. Button notifications go through a
 * Handler to the DeviceCallback, and characteristic data and status strings go to listeners
 * registered on eventSource.
 */
package com.miderix.api.cls;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.rfid.command.DeviceCallback;
import app.rfid.command.RfidCommands;
import logging.Logger;
import localbroadcast.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class RfidBluetoothService extends Service
{

    /**
     * These UUIDs start null. dispatchCharacteristic and writeData test FAST_DATA_UUID,
     * NOTIFY_UUID and WRITE_UUID for null before comparing. The gattCallback calls equals on the
     * incoming UUID, where a null argument simply gives false.
     */
    public static UUID SERVICE_UUID = null;
    public static UUID FAST_DATA_UUID = null;
    public static UUID WRITE_UUID = null;
    public static UUID NOTIFY_UUID = null;
    public static UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * setNotification looks up this descriptor and writes ENABLE_NOTIFICATION_VALUE or
     * DISABLE_NOTIFICATION_VALUE to it; a
     * characteristic without it gets only the local setCharacteristicNotification call.
     */
    public static String CLIENT_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    
    private String deviceAddress;
    private BluetoothGatt mGatt;
    private DeviceCallback mCallback;
    
    /**
     * onServicesDiscovered sets this flag, and a disconnect or the start of discoverServices
     * clears it; discoverServices polls it to learn that discovery finished.
     */
    boolean servicesDiscovered;
    /**
     * Set to true whenever a connection state change arrives with a nonzero status.
     */
    boolean connectionError;
    
    private int commandTimeout = 3000;
    private int writeTimeout = 3000;
    
    /**
     * A value of 1 routes button press and release to the primary callbacks and 0 routes them to
     * the alternate ones; the device's 0x02 and 0x03 notifications and setMode change it.
     */
    private int mode = 1;
    
    /**
     * gattState holds the single busy slot and the gatt that took it; every read or write of it
     * happens inside synchronized(gattLock).
     */
    private final GattState gattState = new GattState();
    private final Object gattLock = new Object();
    
	public static String CONNECT_STATE="STATE_CONNECT";
	public static String DISCONNECT_STATE="STATE_DISCONNECT";
	public static String WRITE_SUCCESS_STATE="WRITESUS";
	
    
    private static final String TAG = "a";
    
    /**
     * Holds bytes from successful reads of device-info characteristics, appended by
     * onCharacteristicRead and drained by readData. Both sides also synchronize on the list
     * itself, so a drain and an append never interleave.
     */
    List<Byte> readBuffer= Collections.synchronizedList(new ArrayList<Byte>());
    private boolean fastMode = false;
    
    private long totalBytes = 0;
    private long changeCount = 0;
    /**
     * Holds the last raw first byte of a button notification. connect resets it to -1, so the
     * first press or release after connecting is always reported.
     */
    private int lastButtonState = -1;
    String connectionState = "";
    /**
     * acquireGatt waits at most BUSY_TIMEOUT ms for the busy slot; readData waits at most
     * READ_TIMEOUT ms for data to arrive in readBuffer.
     */
    private static long BUSY_TIMEOUT = 2000;
    private static long READ_TIMEOUT = 2000;
    
    /**
     * The Bluetooth stack invokes these callbacks, not the thread that called connect, so the
     * fields they set are read by polling loops in the request methods.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            RfidCommands.logBytes(characteristic.getValue(), "onCharacteristicChanged:");
            // Notifications from ignoredCharacteristicUuid are logged and dropped. Button
            // notifications are decoded by their first byte, fast-data ones are broadcast or
            // dispatched, and anything else is offered to dispatchCharacteristic.
            if (!characteristic.getUuid().equals(RfidCommands.ignoredCharacteristicUuid))
            {
                if (characteristic.getUuid().equals(RfidCommands.buttonCharacteristicUuid))
                {
                    byte buf[] = characteristic.getValue();
                    RfidCommands.logBytes(buf, "UUID_HANDLER_BTN:");
                    // 0xF0 and 0xF1 send 6 and 7 (state flag off and on). 0x00 and 0x01 send
                    // release and press, as 0 and 1 in mode 1 or as 2 and 3 in mode 0. 0x02 and
                    // 0x03 send 4 and 5, which switch mode to 1 and 0. Other values send nothing
                    // but still update lastButtonState.
                    switch (buf[0])
                    {
                        case (byte) 0xF0:
                            handler.sendEmptyMessage(6);
                            break;
                        case (byte) 0xF1:
                            handler.sendEmptyMessage(7);
                            break;
                        case (byte) 0x00:
                        {
                            // A repeated state is suppressed: a 0x00 following a 0x00 sends
                            // nothing, so only a change reaches the callback.
                            if (lastButtonState != 0)
                            {
                                if (mode == 1)
                                {
                                    handler.sendEmptyMessage(0);
                                } else if (mode == 0)
                                {
                                    handler.sendEmptyMessage(2);
                                }
                            }
                            break;
                        }
                        case (byte) 0x01:
                        {
                            if (lastButtonState != 1)
                            {
                                if (mode == 1)
                                {
                                    handler.sendEmptyMessage(1);
                                } else if (mode == 0)
                                {
                                    handler.sendEmptyMessage(3);
                                }
                            }
                            break;
                        }
                        case (byte) 0x02:
                        {
                            handler.sendEmptyMessage(4);
                            break;
                        }
                        case (byte) 0x03:
                            handler.sendEmptyMessage(5);
                            break;
                    }
                    // The value is stored as a signed byte, so 0xF0 becomes -16 and 0xF1 becomes
                    // -15. These never equal 0 or 1, so a release or press that follows a state
                    // flag is reported.
                    lastButtonState = buf[0];
                } else if (characteristic.getUuid().equals(FAST_DATA_UUID))
                {
                    // In fast mode each notification is broadcast with its raw bytes and counted;
                    // writeData resets totalBytes and changeCount whenever it targets WRITE_UUID.
                    // Otherwise the notification goes to listeners as a byte[] event.
                    if (fastMode)
                    {
                        Intent intent = new Intent("com.example.rfid.FASTMODEDATA");
                        intent.putExtra("com.example.rfid.FAST_DATA", characteristic.getValue());
                        changeCount++;
                        totalBytes += characteristic.getValue().length;
                        
                        Logger.warn("honRfid", "mTotalBytes:" + totalBytes + "\tsingle bytes count:" + characteristic.getValue().length
                                + "\tmCharacterChangedCount:" + changeCount);
                        // With a null context the counters still advance, but nothing is
                        // broadcast.
                        if (context != null)
                        {
                            context.sendBroadcast(intent);
                        }
                    } else
                    {
	                        dispatchCharacteristic("READDATA", characteristic);
                    }
                } else
                {
                	dispatchCharacteristic("READDATA", characteristic);
               
                }
            }
            
        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            RfidCommands.logBytes(characteristic.getValue(), "onCharacteristicRead:");
            
            int i;
            byte buf[];

            // Only successful reads of characteristics listed in deviceInfoCharacteristics feed
            // readBuffer. Other reads free the slot without giving readData any bytes, so readData
            // waits out READ_TIMEOUT and returns an empty list.
            if ((status == BluetoothGatt.GATT_SUCCESS) && (RfidCommands.deviceInfoCharacteristics.contains(characteristic.getUuid())))
            {
                synchronized (readBuffer)
                {
                    buf = characteristic.getValue();
                    for (i = 0; i < buf.length; i++)
                    {
                        readBuffer.add(buf[i]);
                    }
                }
            }

            // This completes the read that readData started and frees the busy slot whatever the
            // status.
            releaseGatt(gatt);
           
            
            // if not fast mode, forward the data to the listeners
            if (fastMode == false && status == BluetoothGatt.GATT_SUCCESS)
            {
                if (characteristic.getUuid().equals(FAST_DATA_UUID))
                {
                	 dispatchCharacteristic("", characteristic);
                    
                }
            }
        }
        
        @Override
        public void onCharacteristicWrite(	BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
        	 // The slot is freed before the status is checked, so a failed write still lets the
        	 // next request proceed.
        	 releaseGatt(gatt);
        	 RfidCommands.logBytes(characteristic.getValue(), "onCharacteristicWrite:");
        	 Logger.debug("honRfid", "status:"+status);
        	
            //！！！这里只处理掉了写操作的返回，只有写成功了，下面的if语句才会是true，而后把消息发出去
        	// 写成功了 才发送消息 否则什么都不干
            if (fastMode == false && status == BluetoothGatt.GATT_SUCCESS)
            {
                // Only a successful write to WRITE_UUID outside fast mode produces the "WRITESUS"
                // status event; writes to other characteristics report nothing.
                if (characteristic.getUuid().equals(WRITE_UUID))
                {
                    dispatchStatus("WRITESUS");
                }
            }
        }
        
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Logger.info("honRfid", "onConnectionStateChange()" + "    gatt=" + gatt + "    status=" + status + "    newState=" + newState);
            // A change of link state ends any request in flight, so the busy slot is freed here.
            releaseGatt(gatt);
            
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                connectionError = true;
            }
            
            // The connecting and disconnecting states fall through to the log-only branch.
            if (newState == BluetoothGatt.STATE_CONNECTED)
            {
                Intent intent = new Intent("HON_RFID_DEV_CONNECTED");
                intent.putExtra("mac", gatt.getDevice().getAddress());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                
                connectionState = CONNECT_STATE;
                log(" Bt4 Connected state:" + String.valueOf(status) + " nstate:" + String.valueOf(newState));
            	dispatchStatus(connectionState);
            		
            	// Discovery starts right away on connect, and its result arrives in
            	// onServicesDiscovered, which sets servicesDiscovered.
            	Logger.info("honRfid", "Attempting to start service discovery:" + mGatt.discoverServices());
    
                if (!gatt.readRemoteRssi())
                {
                    Logger.warn(TAG, "Failed to start to read remote rssi for " + gatt.getDevice());
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED)
            {
                Intent intent = new Intent("HON_RFID_DEV_DISCONNECTED");
                intent.putExtra("mac", gatt.getDevice().getAddress());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                
                connectionState = DISCONNECT_STATE;
                log(" Bt4 DisConnected state:" + String.valueOf(status) + " nstate:" + String.valueOf(newState));
                // The gatt is closed on every disconnect, so mGatt refers to a closed object until
                // close() or connect replaces it.
                gatt.close();
                
                servicesDiscovered = false;
                dispatchStatus(connectionState);
                // An abnormal disconnect sends a second status event, with fixed text, after
                // DISCONNECT_STATE.
                if (status != BluetoothGatt.GATT_SUCCESS)
                {
                	dispatchStatus("status not right");
                   
                }
            } else
            {
            	 log(" Bt4 state:" + String.valueOf(status) + " nstate:" + String.valueOf(newState));
            }

        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            releaseGatt(gatt);
        }
        
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            // A successful RSSI read is passed with the device and the value as a local broadcast;
            // a failed one is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Intent intent = new Intent("HON_RFID_READ_REMOTE_RSSI");
                
                intent.putExtra("device", gatt.getDevice());
                intent.putExtra("rssi", rssi);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else
            {
                Logger.warn(TAG, "Failed to read remote rssi for " + gatt.getDevice() + " status: " + status);
            }
        }
        
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
            // abortReliableWrite is called on mGatt, not on the gatt passed to this callback.
            mGatt.abortReliableWrite();
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
   
            Logger.warn("honRfid", "onServicesDiscovered Service status:" + String.valueOf(status));
            log("Service status "+String.valueOf(status));
    
            // Only GATT_SUCCESS sets the flag; on any other status discoverServices keeps waiting
            // until its timeout.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
              
                servicesDiscovered = true;
            } else
            {
            	 servicesDiscovered = false;
            }

        }
    };
    
    /**
     * busy marks a request in flight, and gatt records which connection took it. A releaseGatt
     * call from an older connection's callback therefore does not free a slot taken on the current
     * one.
     */
    private static class GattState
    {
        boolean busy = false;
        BluetoothGatt gatt = null;
        
        public GattState()
        {
        }
    }
    
    boolean	busy		= false;
    long	lastTimestamp	= 0;
	private BluetoothAdapter adapter;
	private Handler handler;
	private Context context;
	public  List<UUID> readableUuids;
	
   
    
    /**
     * onBind returns this Binder; it exposes no methods.
     */
    public class LocalBinder extends Binder
    {
 
    }
    

    
    private final IBinder binder = new LocalBinder();
	
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return binder;
	}

    /**
     * Unbinding closes and drops the GATT connection before the default handling runs.
     */
    public boolean onUnbind(Intent intent)
    {
        close();
        
        return super.onUnbind(intent);
    }
    
    private void resetCounters()
    {
        totalBytes = 0;
        changeCount = 0;
    }

    public void resetTimer()
    {
        lastTimestamp = 0;
    }
    
 
    

	List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	
    /**
     * Returns null before connect or after close. Otherwise it refreshes the cached list from
     * mGatt, which stays empty until discovery has finished.
     */
    public List<BluetoothGattService> getServices()
    {
    	if(mGatt==null)
    	{
    		return null;
    	}
    	services = mGatt.getServices();
        return this.services;
    }
    
   
    
	/**
	 * The adapter and context are passed in and stored rather than taken from the service itself.
	 * The no-argument Handler binds to the constructing thread's Looper, so the constructor must
	 * run on a thread that has one, and button messages are delivered there.
	 */
	public RfidBluetoothService(BluetoothAdapter adapter,
			Context context) {
		super();

		this.adapter = adapter;
		
		readableUuids = new ArrayList<UUID>();
		this.context = context;
		
		// Message codes come from the button decoding in onCharacteristicChanged. mCallback is
		// used without a null check, so setDeviceCallback must run before any button notification
		// arrives. Codes 4 and 5 also update mode on this thread before notifying.
		handler = new Handler()
		{
		    public void handleMessage(Message msg)
		    {
		        switch (msg.what)
		        {
		            case 0:
		                mCallback.onInventoryStop();
		                break;
		            case 1:
		                mCallback.onInventoryStart();
		                break;
		            case 2:
		                mCallback.onScanKeyUp();
		                break;
		            case 3:
		                mCallback.onScanKeyDown();
		                break;
		            case 4:
		            {
		                mode = 1;
		                mCallback.onModeSwitch(1);
		                break;
		            }
		            case 5:
		            {
		                mode = 0;
		                mCallback.onModeSwitch(0);
		                break;
		            }
		            case 6:
		                mCallback.onStateChanged(false);
		                break;
		            case 7:
		                mCallback.onStateChanged(true);
		                break;
		        }
		    }
		}; 
		
	}


    /**
     * Any value other than 1 is reported to the callback as mode 0, but the button decoding
     * matches only 1 and 0. After setMode(5) the callback hears onModeSwitch(0), while presses
     * and releases send no message.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
        if(mCallback!=null)
        {
        	if (this.mode == 1)
            {
                mCallback.onModeSwitch(1);
            }
            else
            {
                mCallback.onModeSwitch(0);
            }
        }
    }


    /**
     * Listeners receive the status string itself as the event source, on the calling thread.
     */
    private void dispatchStatus(String status)
    {
        RfidEvent event = new RfidEvent(status);
        eventSource.fireEvent(event);
    }
    
    public void setDeviceCallback(DeviceCallback callback)
    {
        this.mCallback = callback;
    }


    private void log(String msg)
    {
        Logger.debug("MYINFO", msg);
    }

    /**
     * The id argument does not affect the result. Data is delivered only for FAST_DATA_UUID,
     * NOTIFY_UUID or a UUID in readableUuids, and only when the value is non-null and non-empty;
     * listeners get the byte[] as the event source.
     */
    private void dispatchCharacteristic(String id, BluetoothGattCharacteristic characteristic)
    {
    	if ((FAST_DATA_UUID != null && FAST_DATA_UUID.equals(characteristic.getUuid())) ||
    			readableUuids.contains(characteristic.getUuid()) ||
    			(NOTIFY_UUID != null && NOTIFY_UUID.equals(characteristic.getUuid())))
    	{
    		byte[] data = characteristic.getValue();
	       
	    	if (data != null && data.length > 0)
	    	{
		        RfidEvent event = new RfidEvent(data);
		        eventSource.fireEvent(event);
		       
	    	}
        }

    }



    /**
     * Blocks the caller for up to one second while it waits for the callback to report
     * DISCONNECT_STATE, then closes the gatt either way. It always returns 0, including when there
     * is no adapter or connection.
     */
    public int disconnect()
    {
        
        Logger.debug("honRfid", "DisconnectBth");
        // This compares references, so it holds only while connectionState is the DISCONNECT_STATE
        // object assigned by the callback. An earlier disconnect state is kept, and anything else
        // is cleared before waiting.
        if (connectionState != DISCONNECT_STATE)
        {
            connectionState = "";
        }
        
        if ((adapter == null) || (mGatt == null))
        {
            return 0;
        }
        
        // The slot is freed first, because no completion callback arrives for a request cut off by
        // the disconnect.
        releaseGatt(mGatt);
        mGatt.disconnect(); 
        Logger.debug("honRfid", "havefind:" + servicesDiscovered);
        long startTimer = System.currentTimeMillis();
        // Polls every 10 ms. A callback arriving after 120 ms ends the wait after about 12 sleeps;
        // if no callback comes, the wait lasts the full 1000 ms.
        while (System.currentTimeMillis() - startTimer < 1000)
        {
            if (connectionState == DISCONNECT_STATE)
            {
                Logger.warn("honRfid", "time:" + (System.currentTimeMillis() - startTimer));
                close();
                return 0;
            }
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        
        Logger.debug("MYINFO", "Bt4..dispose");
        close();
        return 0;
    }
    
    /**
     * Sets local delivery for the characteristic, then writes ENABLE_NOTIFICATION_VALUE or
     * DISABLE_NOTIFICATION_VALUE, matching enable, to its
     * configuration descriptor through writeDescriptor, which takes the busy slot. That write
     * completes in onDescriptorWrite.
     */
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enable)
    {
        if ((adapter == null) || (mGatt == null))
        {
            return;
        }
        
        mGatt.setCharacteristicNotification(characteristic, enable);
        UUID uuid = characteristic.getUuid();
        BluetoothGattDescriptor descriptor =   characteristic.getDescriptor(UUID.fromString(CLIENT_CONFIG_DESCRIPTOR));
        if ((descriptor == null))
        {
            return;
        }
        
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        writeDescriptor(descriptor);

    }


	
	/**
	 * Returns -1 without an adapter or address, 2 if no device object is obtained, and 0 once
	 * connectGatt has started. The link comes up later in onConnectionStateChange; with
	 * autoConnect false the stack makes a direct attempt over LE transport.
	 */
	public int connect(String addr, boolean iscon4) 
	{
		// Reset so that the first button notification after reconnecting is always passed on.
		lastButtonState = -1;
        if (adapter == null || addr == null)
        {
            return -1;
        }
        
        connectionState = "";
        
 
        Logger.debug("MYINFO", "Bt4..1");
        BluetoothDevice device = adapter.getRemoteDevice(addr);
        if (device == null)
        {
            
            return 2;
        }
        
        Logger.debug("MYINFO", "Bt4..2");
        releaseGatt(mGatt);
        close();
        mGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        deviceAddress = addr;
        
        Logger.debug("MYINFO", "Bt4..3");
        
        return 0;
	}


	
	/**
	 * Closes and drops the current gatt; later calls see mGatt as null and return 0 early.
	 */
	public int close() 
	{
        if (mGatt == null)
        {
            return 0;
        }

        mGatt.close();
        mGatt = null;
        
  
        return 0;
	}
	
	/**
	 * Waits up to maxMillis for CONNECT_STATE, issues one discovery request, then waits up to
	 * another maxMillis for onServicesDiscovered, so the worst case is about twice maxMillis.
	 * Returns null on a busy slot, a refused request or a timeout, and otherwise the gatt's
	 * service list.
	 */
	public List<BluetoothGattService> discoverServices(int maxMillis)
    {
		
        servicesDiscovered = false;
        // keep a local reference, disconnect() below clears mGatt
        BluetoothGatt gatt = mGatt;
        if (gatt == null)
        {
            return null;
        }
        
        long startTime = System.currentTimeMillis();
        boolean discovered = false;
        
        // The slot is held only while the request is issued and is released right after, not kept
        // until onServicesDiscovered.
        if (acquireGatt(System.currentTimeMillis()) == false)
        {
            return null;
        }
        
        // Until the state is CONNECT_STATE the loop sleeps 100 ms and retries. If that state never
        // arrives, discovered stays false and the method returns null.
        while (System.currentTimeMillis() - startTime < maxMillis)
        {

            if (CONNECT_STATE.equals(connectionState) == false)
            {
                try
                {
                    Thread.sleep(100);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                continue;
            }
            
            discovered = gatt.discoverServices();
            
            if (discovered)
            {
                log("discoverService sucessful");
            } else
            {
                log("discoverService failed");
            }
            break;
            
        }
        releaseGatt(gatt);
        
        if (discovered)
        {
            startTime = System.currentTimeMillis();
            // The flag is checked after each 100 ms sleep, so success is noticed up to 100 ms
            // late; with maxMillis 3000 the loop runs about 30 times at most.
            while (System.currentTimeMillis() - startTime < maxMillis)
            {
                try
                {
                    Thread.sleep(100);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (servicesDiscovered)
                {
                    break;
                }
            }
            
            if (servicesDiscovered == false)
            {
                return null;
            } else
            {
                // A null or empty service list disconnects the device, but that list is still
                // returned to the caller.
                if (gatt.getServices() == null)
                {
                    Logger.warn("honRfid", "onServicesDiscovered mBluetoothGatt.getServices() == null");
                    disconnect();
                } else if (gatt.getServices().size() == 0)
                {
                    Logger.warn("honRfid", "onServicesDiscovered mBluetoothGatt.getServices().size() == 0");
                    disconnect();
                }
                
                return gatt.getServices();
               
            }
        } else
        {
            return null;
        }
        

    }
    

    
    /**
     * Spins until timestamp plus BUSY_TIMEOUT, checking every 10 ms, and takes the slot only while
     * it is free and a gatt exists. Whoever takes it must later have releaseGatt called with that
     * same gatt, normally from a completion callback. Callers pass the current time, so each waits
     * up to 2000 ms.
     */
    private boolean acquireGatt(long timestamp)
    {
    	
        boolean acquired = false;
        
        while (System.currentTimeMillis() - timestamp < BUSY_TIMEOUT)
        {
            synchronized (gattLock)
            {
                if (gattState.busy == false && mGatt != null)
                {
                    gattState.busy = true;
                    gattState.gatt = mGatt;
                    acquired = true;
                    break;
                }
            }
            try
            {
                Thread.sleep(10); // 当busy时 sleep一会儿
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        
        if (acquired == false)
        {
            Logger.warn(TAG, "Device Busy");
        }
        
        return acquired;
    }
	
	/**
	 * The slot is freed only when gatt is the object that took it; any other gatt leaves it as it
	 * is.
	 */
	private void releaseGatt(BluetoothGatt gatt)
	{
        synchronized (this.gattLock)
        {
            if (gatt == this.gattState.gatt)
            {
                gattState.busy = false;
                gattState.gatt = null;
            }
            
        }
    }
    
    /**
     * The method is synchronized on the service, so concurrent writeData and readData calls queue
     * here before competing for the slot. It returns true only when the write was handed to the
     * stack; onCharacteristicWrite confirms the result later and frees the slot.
     */
    public synchronized boolean writeData(byte[] data, UUID serviceUuid, UUID uuid)
    {
    
        if (mGatt == null)
        {
            return (false);
        }
        
        boolean status = false;
        boolean failed = false;

        // reset counters
        if (WRITE_UUID != null && uuid.toString().equals(WRITE_UUID.toString()))
        {
            // A write to WRITE_UUID starts a new byte and notification count for fast-mode data;
            // the UUIDs are compared by their string form.
            resetCounters();
        }

        if (acquireGatt(System.currentTimeMillis()) == false)
        {
            return false;
        }
        
        status = true;
        try
        {
            // A missing service counts as a failure. An exception from the lookup or the write is
            // caught and reported as false.
            BluetoothGattService fsc = mGatt.getService(serviceUuid);
            if (fsc != null)
            {
                BluetoothGattCharacteristic fsdata = fsc.getCharacteristic(uuid);
                
                fsdata.setValue(data);
                RfidCommands.logBytes(data, "Example writeCharacteristic:");
                status = mGatt.writeCharacteristic(fsdata);
                
                Logger.debug("honRfid", "writeCharacteristic status:" + status);
                if (!status)
                {
                    failed = true;
                }
            } else
            {
                failed = true;
                status = false;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            releaseGatt(mGatt);
            failed = true;
            status = false;
        }
        
        // If the request never reached the stack, no callback will free the slot, so it is
        // released here.
        if (failed)
        {
            releaseGatt(mGatt);
        }
        return status;

    }
    
    /**
     * Returns what onCharacteristicRead appended, in arrival order. The result is an empty list
     * when there is no connection, the slot is busy, the service is missing, the request fails or
     * the wait times out. The whole readBuffer is drained, so bytes left over from an earlier read
     * also end up in this result.
     */
    public synchronized List<Byte> readData(UUID serviceUuid, UUID uuid)
    {
        List<Byte> output = new ArrayList<Byte>();
        
        if (mGatt == null)
        {
            return (output);
        }
        
        boolean status = false;
        long startTime;

        if (acquireGatt(System.currentTimeMillis()) == false)
        {
            return output;
        }
        
        try
        {
            BluetoothGattService fsc = mGatt.getService(serviceUuid);
            if (fsc != null)
            {
                BluetoothGattCharacteristic fsdata = fsc.getCharacteristic(uuid);
                status = mGatt.readCharacteristic(fsdata);
                Logger.warn("honRfid", "readCharacteristic status:" + status);
                if (status)
                {
                    // the read callback releases the gatt and fills readBuffer
                    startTime = System.currentTimeMillis();
                    while (System.currentTimeMillis() - startTime < READ_TIMEOUT)
                    {
                        synchronized (readBuffer)
                        {
                            int length = readBuffer.size();
                            if (length > 0)
                            {
                                output.addAll(readBuffer);
                                readBuffer.clear();
                                return output;
                            }
                        }
                        try
                        {
                            Thread.sleep(10);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    return output;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            releaseGatt(mGatt);
        }
        
        // This point is reached when the service is missing or the read request was refused; no
        // callback will follow, so the slot is freed here.
        releaseGatt(mGatt);

        return output;
    }
    
    /**
     * Copies length bytes from start and writes them to the characteristic under SERVICE_UUID
     * through writeData. With 20 bytes of data, start 4 and length 8, it sends bytes 4 to 11.
     */
    public boolean sendData(BluetoothGattCharacteristic characteristic, byte[] data, int start, int length)
    {
        byte[] fsdata;

        if (characteristic == null)
        {
            return false;
        }
       
        if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0)
        {
            fsdata = new byte[length];
            System.arraycopy(data, start, fsdata, 0, length);
            Logger.debug("honRfid", "SendData----fsdata.toString():" + RfidCommands.toHexString(fsdata));
            
            boolean result = writeData(fsdata, SERVICE_UUID, characteristic.getUuid());
            Logger.debug("honRfid", "SendDataResult:" + result);
            return result;
        }
        
        return false;
    }
    
    /**
     * Uses the same slot protocol as writeData. The slot is taken before the request and freed
     * here only if the request was refused or threw; otherwise onDescriptorWrite frees it.
     */
    private boolean writeDescriptor(BluetoothGattDescriptor descriptor)
    {
        boolean status = false;
        boolean failed = false;
        
        if (mGatt == null)
        {
            return false;
        }
        
        if (acquireGatt(System.currentTimeMillis()))
        {
            status = true;
        } else
        {
            return false;
        }

        try
        {   
            status = mGatt.writeDescriptor(descriptor);
            Logger.debug("honRfid", "writeDescriptor status:" + status);
            if (!status)
            {
                failed = true;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            releaseGatt(mGatt);
            failed = true;
            status = false;
        }
        
        if (failed)
        {
            releaseGatt(mGatt);
        }
        
        return status;
    }

    /**
     * Listeners are kept in a HashSet, so adding the same listener twice registers it once, and
     * delivery order is unspecified.
     */
    public class EventDispatcher {

        public void addListener(RfidEventListener listener) {
            listeners.add(listener);
        }
        public void removeListener(RfidEventListener listener){
            listeners.remove(listener);
        }

        /**
         * Calls each listener synchronously on the caller's thread; for data and status events
         * that is the thread running the GATT callback.
         */
        protected void fireEvent(RfidEvent event) {

			for(RfidEventListener l : new ArrayList<RfidEventListener>(listeners))
			{
				l.onRfidEvent(event);	
			}
		}

        private String name = "defaultname";

        private Set< RfidEventListener> listeners = Collections.synchronizedSet(new HashSet<RfidEventListener>());
    }

    /**
     * The source is either a status string or a characteristic's byte[]; it is kept in its own
     * field and returned by getSource.
     */
    public class RfidEvent extends EventObject {
		private Object source;

		public RfidEvent(Object arg0) {
			super(arg0);
			source=arg0;
		}


		@Override
		public Object getSource() {
			return source;
		}

	}
    /**
     * EventDispatcher holds listeners of this type and calls onRfidEvent on each one for every
     * fired event.
     */
    public class RfidEventListener implements EventListener
    {
    	public void onRfidEvent(RfidEvent evt)
    	{
    		Object src=evt.getSource();
    	
    	}
    }
	
	/**
	 * One shared dispatcher carries all status and data events of this service; listeners are
	 * registered here.
	 */
	public EventDispatcher eventSource = new EventDispatcher();
	
	
	/**
	 * Holds a name and the list of NamedValue pairs passed in.
	 */
	public class ServiceGroup
    {
        String name;
        List<NamedValue> characteristics;
        
        public ServiceGroup(String name, List<NamedValue> group)
        {
            this.name = name;
            this.characteristics = group;
        }
        
    }

    /**
     * A plain pair of strings, kept as first and second.
     */
    public class NamedValue
    {
        String first;
        String second;
        
        public NamedValue(String first, String second)
        {
            this.first = first;
            this.second = second;
        }
        
    }
    
}
