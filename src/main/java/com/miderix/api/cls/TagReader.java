package com.miderix.api.cls;

import com.norrilin.SourceEvent;
import logging.Logger;

class TagReader
{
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
				eventListener.onSourceEvent(sourceEvent);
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
