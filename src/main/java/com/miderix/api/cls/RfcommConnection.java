/*
 * Wraps a classic Bluetooth RFCOMM client socket to a device given by MAC address. connect2 must
 * succeed first, because it opens the socket and fetches the streams that write and read use;
 * close then shuts the streams and the socket. Methods return status codes and keep the last
 * exception text in lastError instead of throwing.
 */
package com.miderix.api.cls;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class RfcommConnection 
{
	/**
	 * Service-record UUID used by connect2 to create the client socket.
	 */
	private static final UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	BluetoothSocket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	BluetoothServerSocket serverSocket = null;
	BluetoothDevice device;
	BluetoothAdapter adapter;
	private int connectTimeout=3000;
	private int readTimeout=3000;
	private String lastError;

    public RfcommConnection(BluetoothAdapter adapter)
    {
    	this.adapter = adapter;
		device = null;
		socket = null;
    }

	/**
	 * Blocks in socket.connect until the link is up or fails. Any IOException returns -1 with its
	 * message in lastError; success returns 0.
	 */
	public int connect2(String mac) 
	{
		try
		{
			Logger.debug("MYINFO", "Bt2..1");
			device = null;
			device = adapter.getRemoteDevice(mac);
			Logger.debug("MYINFO", "Bt2..2");
			close();
			socket = null;
			socket = device.createRfcommSocketToServiceRecord(RFCOMM_UUID);
			socket.connect();
			Logger.debug("MYINFO", "Bt2..3");
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
		}
	
		catch(IOException e)
		{
			lastError = e.getMessage();
			return -1;
		}
		return 0;
	}

	/**
	 * Copies length bytes from offset and writes them. Returns -1 before connect2, 2 on an I/O
	 * error, 1 on other errors such as an out-of-range slice, and 0 on success.
	 */
	public int write(byte[] buf, int offset, int length) 
	{
		try
		{
			byte[] fsdata;

			if (outputStream == null)
			{
				return -1;
			}

			fsdata = new byte[length];
			System.arraycopy(buf, offset, fsdata, 0, length);
			outputStream.write(fsdata);

		} 
		catch (IOException e) 
		{
			lastError = e.getMessage();
			return 2;
		}
		catch (Exception e)
		{
			lastError = e.getMessage();
			return 1;
		}

		return 0;
	}

	public int close() 
	{
		if (outputStream != null)
		{
			try
			{
				outputStream.close();
			} catch (IOException e)
			{
			}
		}

		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			} catch (IOException e)
			{
			}
		}

		if (socket != null)
		{
			try
			{
				socket.close();
			} catch (IOException e)
			{
			}
		}

		return 0;
	}

	/**
	 * With length 0, reads only what is already available, capped at buffer.length, and returns at
	 * once; with 50 bytes available and a 32-byte buffer, it requests 32. Otherwise it polls every
	 * 5 ms for up to connectTimeout ms until length bytes arrive and returns the count gathered,
	 * which is less than length on timeout.
	 */
	public int read(byte[] buffer, int offset, int length) 
	{
		int count = 0;
		
		try
		{
			if (inputStream == null)
			{
				return -1;
			}

			if (length == 0)
			{
				count = inputStream.available();
				if (count > 0)
				{

					if (count > buffer.length - offset)
					{
						count = buffer.length - offset;
					}
					count = inputStream.read(buffer, offset, count);
		
				} else
				{
					count = 0;
				}
			} else
			{
				long startTimer = System.currentTimeMillis();

				while (System.currentTimeMillis() - startTimer < connectTimeout)
				{
					if (count >= length)
						break;

					if (inputStream.available() > 0)
					{
						count += inputStream.read(buffer, count + offset, length - count);
					}
					try 
					{
						Thread.sleep(5);
					} 
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			lastError = "bt_c_251:" + e.getMessage();
			return -1;
		}

		return count;
	}
	
	
}
