/*
 * Probes a reader channel to find which radio module sits behind it. Both detect methods set the
 * channel's timeout, flags and baud mode, then try 115200 and then 9600 baud. At each rate they
 * send the trymodule probe and read a 5-byte header. When that works they read the rest of the
 * frame, reject an all-zero sum, and map byte 9 to a ModuleType. detectModule opens the channel
 * itself, sends a setup frame first and closes most channels when done. detectModuleQuick expects
 * an open channel and leaves it open.
 */
package com.norrilin;

import com.miderix.api.cls.TagReader;
import com.drarilor.inf.ReaderChannel;
import scanner.UsbReader;

public class ModuleDetector {
	 // 模块类型枚举
    public enum ModuleType {
        MODOULE_NONE,        // 无模块
        MODOULE_R902_M1S,    // R902_M1S模块
        MODOULE_R902_M2S,    // R902_M2S模块
        MODOULE_M5E,         // M5E模块
        MODOULE_M5E_C,       // M5E-C模块
        MODOULE_M6E,         // M6E模块
        MODOULE_PR9000,      // PR9000模块
        MODOULE_M5E_PRC,     // M5E-PRC模块
        MODOULE_M6E_PRC,     // M6E-PRC模块
        MODOULE_R2000,       // R2000模块
        MODOULE_M6E_MICRO,   // M6E Micro模块
        MODOULE_SLR1100,     // SLR1100模块
        MODOULE_SLR1200,     // SLR1200模块
        MODOULE_SLR1300,     // SLR1300模块
        MODOULE_SLR3000,     // SLR3000模块
        MODOULE_SLR5100,     // SLR5100模块
        MODOULE_SLR5200,     // SLR5200模块
        MODOULE_SLR3100,     // SLR3100模块
        MODOULE_SLR3200,     // SLR3200模块
        MODOULE_SLR5300      // SLR5300模块
    }
    /**
     * Detection in this class only ever sets MAINBOARD_NONE at the start and MAINBOARD_SERIAL once
     * probing begins.
     */
    public enum MainboardType
    {
    	MAINBOARD_NONE,	 //0x00 无主板
    	MAINBOARD_ARM7,	 //0x01 ARM7主板
    	MAINBOARD_SERIAL,//0x02 串口转换主板
    	MAINBOARD_WIFI,	 //0x03 wifi转换主板
    };
	/**
	 * Probe frame that both detect methods send on every attempt at every baud rate; a reply
	 * header of 5 bytes is expected.
	 */
	final static byte[] trymodule = { (byte) 0xFF, 0x00, 0x03, 0x1D, (byte) 0x0C };// 通讯方式检测模块
	/**
	 * Result of detection. The detect methods fill in only mainboard and module, so enabled,
	 * timeout and settings keep their Java defaults here.
	 */
	public static class ReaderInfo{
    public boolean enabled;
     public int timeout;
     public MainboardType mainboard;  //通信模供信息
     public ModuleType module;    //模供
     public AntennaLayout settings;
  }

  // 模块检测方法
  static ReaderInfo detectModule(ReaderChannel channel) throws ReaderException  {
	  // 设置 报头
		final byte[] setbytes = { (byte) 0xFF, 0x0e ,(byte) 0xAA ,0x4d ,0x6f ,0x64 ,0x75 ,0x6c ,0x65 ,0x74 ,0x65 ,0x63 ,0x68 ,(byte) 0xAA ,0x49 ,(byte) 0xF3 ,(byte) 0xBB ,0x03 ,(byte) 0x91};
		// 检测失败后发送, 用于确认 M1S 模块
		final byte[] m1scheck = { (byte) 0xAA, 0x00, 0x45, 0x1D, 0x4A };
		// Turned into a String and used as the setParam key under which a 27-byte response is
		// stored.
		final byte[] otherseting = {0x56,0x45,0x52,0x53,0x49,0x4F,0x4E};
		
        // Holds the whole reply frame. Its 40 bytes cap the payload length byte at 33, which
        // checkResponseLength enforces.
        byte[] buffer = new byte[40];
        int retval, timeout;
        int[] bps={115200,9600};
        boolean inited=false;
        
        ReaderInfo readerinfo = new ReaderInfo();
        readerinfo.mainboard = MainboardType.MAINBOARD_NONE;
        readerinfo.module = ModuleType.MODOULE_NONE;
        
        int temp=0;
        int baud=115200;
        
	    // The channel is opened here, and the finally block below decides whether to close it.
	    channel.open();
	    try {
	    channel.flush();
	    channel.setTimeout(3000);
	    channel.setFlags(3000);
	    channel.setMode(baud);
	    // Set before any reply arrives, so the result reports a serial mainboard even when no
	    // module answers.
	    readerinfo.mainboard = MainboardType.MAINBOARD_SERIAL;
	    channel.write(setbytes, 0, setbytes.length);// 发送设置数据
	    {
	         // Tries 115200 baud first. The loop ends early on an M1S match or once a long enough
	         // frame has been typed; otherwise it falls through to 9600.
	         for (int j = 0; j < bps.length; ++j)   //逐波特率进行发送和读取操作
			 {
				 baud = bps[j];
			     channel.setMode(baud);
				 timeout = 2;
				 try {
					 try {
						// Waits 100 ms after each baud change before probing; an interrupt is
						// printed and otherwise ignored.
						Thread.sleep(100);
					 } catch (InterruptedException e) {
						e.printStackTrace();
					 }
			         // Stale input is flushed only before the very first probe, not on the later
			         // baud rate.
			         if (inited == false){	//首次检测前先清空
			        	 channel.flush();
			        	 inited = true;
					 }
				     // Sends up to three probes (timeout 2, 1, 0). A read that throws goes to the
				     // catch below; three empty reads without an exception fall through to the
				     // frame checks.
				     do {
						  channel.write(trymodule, 0, trymodule.length);

					 	 temp=channel.read(buffer, 0, 5);
					 	 if(temp>0)
					 		 break;//成功通信,结束检测
				     } while ((--timeout) >= 0);
				 }
				 catch (ReaderException e) {
					 //模块不支持此通信
					 channel.write(m1scheck, 0, m1scheck.length);
					 try {
						 // The 7-byte read is the M1S test: if it returns without throwing, the
						 // module is M1S and the baud loop ends with no frame parsing.
						 channel.read(buffer, 0, 7);	//以此方式确认是否 为M1S模块
						 readerinfo.module = ModuleType.MODOULE_R902_M1S;
						 break;
					 } catch (ReaderException e1) {
						 // The M1S check also failed, so the next baud rate is tried; after 9600
						 // the loop ends and module stays MODOULE_NONE.
						 continue;
					 }
				 }
				 // 读取 配置数据
				 checkResponseLength(buffer);
				 // Byte 1 is the payload length. Reading buffer[1]+2 more bytes at offset 5
				 // completes the frame; for example, buffer[1]=20 reads 22 bytes and fills indices
				 // 0 to 26.
				 retval =channel.read(buffer, 5, buffer[1]+2);
				 int sum=0;
				 // Adds the signed bytes of the whole frame, 7 plus the payload length. A total of
				 // exactly zero is treated as failure.
				 for (int i = 0; i < buffer[1]+7; i++) {
					 sum += buffer[i];
				 }
				 if(sum==0)
				 {
					 throw new ReaderException(String.format("blue set happend error，reboot"));
				 }
				 // True only when the payload length byte is 20, giving a 27-byte frame that is
				 // copied and handed to the channel.
				 if(buffer[1]+7==27)
				 {	
					 byte[] verdata =new byte[27];
					 System.arraycopy(buffer, 0, verdata, 0, 27);
					 channel.setParam(new String(otherseting),verdata);
				 }
				 
				 // Module typing needs the second read to return more than 9 bytes. With fewer
				 // bytes the loop goes on to the next baud rate without a type.
				 if(retval>9)
				 {
					// 判断模块类型
				    switch (buffer[9]) {
				        case 0:
				            readerinfo.module = ModuleType.MODOULE_M5E;
				            break;
				        case 0x01:
				            readerinfo.module = ModuleType.MODOULE_M5E_C;
				            break;
				        case 0x19:
				            readerinfo.module = ModuleType.MODOULE_M6E_PRC;
				            break;
				        case 0x18:
				            readerinfo.module = ModuleType.MODOULE_M6E;
				            break;
				        case 0x20:
				            readerinfo.module = ModuleType.MODOULE_M6E_MICRO;
				            break;
				        // Hex values above 0x7F need a byte cast, because buffer[9] is signed; for
				        // example, 0xA0 compares as -96.
				        case (byte) 0xA0:
				        	readerinfo.module = ModuleType.MODOULE_SLR1100;
				            break;
				        case (byte) 0xa1:
				        	readerinfo.module = ModuleType.MODOULE_SLR1200;
				            break;
				        case (byte) 0xa2:
				        	readerinfo.module = ModuleType.MODOULE_SLR3000;
				            break;
				        case (byte) 0xa3:
				        	readerinfo.module = ModuleType.MODOULE_SLR5100;
				            break;
				        case (byte) 0xa4:
				        	readerinfo.module = ModuleType.MODOULE_SLR5200;
				            break;
				        case (byte) 0xa5:
				        	readerinfo.module = ModuleType.MODOULE_SLR3100;
				            break;
				        case (byte) 0xa6:
				        	readerinfo.module = ModuleType.MODOULE_SLR5300;
				            break;
				        case (byte) 0xa7:
				        	readerinfo.module = ModuleType.MODOULE_SLR3200;
				            break;
				        default:
				            readerinfo.module = ModuleType.MODOULE_NONE;
				            break;
				    }
				  
				    // Stops trying baud rates once byte 9 has been mapped, even when it fell to
				    // MODOULE_NONE.
				    break;
				 }
			 }
	    }
	    } finally {
	         // Channels of type TagReader or UsbReader stay open for the caller. All other
	         // channels are closed, including when detection throws.
	         if (channel instanceof TagReader || channel instanceof UsbReader )  //串口 蓝牙
				{
					
				}
				else
					channel.close();
	    }	    
	    return readerinfo;
    }
  
  /**
   * Checks the payload length in byte 1 before it sizes a read. It must be 0 to 33 so the frame
   * fits in 40 bytes; for example, 34 gives 41 and throws.
   */
  private static void checkResponseLength(byte[] buffer) throws ReaderException {
	  if (buffer[1] < 0 || buffer[1] + 7 > buffer.length)
		  throw new ReaderException("response length out of range");
  }
  
  /**
   * Same probing and decoding as detectModule, but it neither opens nor closes the channel and
   * sends no setup frame. On a failed probe it tries the 7-byte M1S read straight away, without
   * first sending the M1S check frame.
   */
  static ReaderInfo detectModuleQuick(ReaderChannel channel) throws ReaderException  {
	 
        byte[] buffer = new byte[40];
        int retval, timeout;
        int[] bps={115200,9600};
        
        ReaderInfo readerinfo = new ReaderInfo();
        readerinfo.mainboard = MainboardType.MAINBOARD_NONE;
        readerinfo.module = ModuleType.MODOULE_NONE;
        
        int temp=0;
        int baud=115200;
       
	    channel.flush();
	    channel.setTimeout(3000);
	    channel.setFlags(3000);
	    channel.setMode(baud);
	    readerinfo.mainboard = MainboardType.MAINBOARD_SERIAL;

	         for (int j = 0; j < bps.length; ++j)   //逐波特率进行发送和读取操作
			 {
				 baud = bps[j];
			     channel.setMode(baud);
				 timeout = 2;
				 try {
					 try {
						Thread.sleep(100);
					 } catch (InterruptedException e) {
						e.printStackTrace();
					 }
				     // Stops at the first read that returns a positive count, or after three
				     // attempts as timeout drops from 2 to below 0.
				     do {
						  channel.write(trymodule, 0, trymodule.length);
						  temp =channel.read(buffer, 0, 5);
					 }while((temp<=0)&&(--timeout>=0));
				 }
				 catch(ReaderException e)	 {
					//模块不支持此通信
					 try {
						 retval =channel.read(buffer, 0, 7);	//以此方式确认是否 为M1S模块
						 readerinfo.module =ModuleType.MODOULE_R902_M1S;
						 break;
					 } catch (ReaderException e1) {
						 continue;
					 }
				 }
					 	 
				 // 读取 配置数据
				 checkResponseLength(buffer);
				 // Byte 1 has been range-checked just above, so this read fits in the buffer; the
				 // frame spans buffer[1]+7 bytes.
				 retval =channel.read(buffer, 5, buffer[1]+2);
				 int sum=0;
				 for (int i = 0; i < buffer[1]+7; i++) {
					 sum += buffer[i];
				 }
					
				 if(sum==0)
				 {
					 throw new ReaderException(String.format("blue set happend error，reboot"));
				 }
				 if(buffer[1]+7==27)
				 {	
					 byte[] verdata =new byte[27];
					 System.arraycopy(buffer, 0, verdata, 0, 27);
					 // Stores the 27-byte frame under the literal key VERSION.
					 channel.setParam("VERSION",verdata);
				 }
				 if(retval>9)
				 {
					// 判断模块类型
				    switch (buffer[9]) {
				        case 0:
				            readerinfo.module = ModuleType.MODOULE_M5E;
				            break;
				        case 0x01:
				            readerinfo.module = ModuleType.MODOULE_M5E_C;
				            break;
				        case 0x19:
				            readerinfo.module = ModuleType.MODOULE_M6E_PRC;
				            break;
				        case 0x18:
				            readerinfo.module = ModuleType.MODOULE_M6E;
				            break;
				        case 0x20:
				            readerinfo.module = ModuleType.MODOULE_M6E_MICRO;
				            break;
				        case (byte) 0xA0:
				        	readerinfo.module = ModuleType.MODOULE_SLR1100;
				            break;
				        case (byte) 0xa1:
				        	readerinfo.module = ModuleType.MODOULE_SLR1200;
				            break;
				        case (byte) 0xa2:
				        	readerinfo.module = ModuleType.MODOULE_SLR3000;
				            break;
				        case (byte) 0xa3:
				        	readerinfo.module = ModuleType.MODOULE_SLR5100;
				            break;
				        case (byte) 0xa4:
				        	readerinfo.module = ModuleType.MODOULE_SLR5200;
				            break;
				        case (byte) 0xa5:
				        	readerinfo.module = ModuleType.MODOULE_SLR3100;
				            break;
				        case (byte) 0xa6:
				        	readerinfo.module = ModuleType.MODOULE_SLR5300;
				            break;
				        case (byte) 0xa7:
				        	readerinfo.module = ModuleType.MODOULE_SLR3200;
				            break;
				        default:
				            readerinfo.module = ModuleType.MODOULE_NONE;
				            break;
				    }
				  
				    break;
				 }
			 }
	    
	    // Mainboard is always SERIAL at this point; module is M1S, a mapped type, or NONE when no
	    // rate produced a usable frame.
	    return readerinfo;
    }
  
}
