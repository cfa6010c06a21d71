/*
 * Declares the byte channel that a reader is driven through: open and close the link, read and
 * write byte buffers, flush, get and set named parameters, and query status and available data. Of
 * the defaults, open does nothing, getVersion and getPollInterval report -1, and isSupported and
 * isConnected report true, each until an implementation overrides it.
 */
package com.drarilor.inf;

public abstract interface ReaderChannel
{

	/**
	 * Opens the link; channels that are open once made keep this default, which does nothing.
	 */
	default void open()
	{
	}

	public abstract void close();

	public abstract Object getHandle();

	public abstract String getPortName();

	public abstract void flush();

	public abstract boolean setParam(String param_name, Object param_value)
			throws ReaderFault;

	public abstract Object getParam(String param_name);

	public abstract int getStatus();

	public abstract int getAvailable();

	public abstract boolean hasData() throws ReaderFault;

	public abstract int read(byte[] pBuffer, int nToRead,
			int millis_timeout) throws ReaderFault;

	public abstract int write(byte[] pBuffer, int nToWrite,
			int nToSend) throws ReaderFault;
	
	public abstract void setFlags(int flags) throws ReaderFault;
	
	public abstract void setTimeout(int millis_timeout) throws ReaderFault;
	
	public abstract void setMode(int mode) throws ReaderFault;

	/**
	 * Implementations that do not override getVersion or getPollInterval return -1 from them.
	 */
	default int getVersion()
	{
		return -1;
	}

	default int getPollInterval()
	{
		return -1;
	}

	default boolean isSupported()
	{
		return true;
	}

	default boolean isConnected()
	{
		return true;
	}
}
