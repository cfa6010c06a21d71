/*
 * Bundles the settings a reader command needs: target antennas, air protocol, read configuration,
 * tag filter, and a timeout passed up to TimeoutSetting. Callers fill it through a constructor and
 * read it back through getters; config is the only field that can be replaced afterwards.
 */
package com.norrilin;

/**
 * CommandParams, 通用参数
 */
public class CommandParams extends TimeoutSetting {
	/* 天线信息 */
	private int[] antennas;
	/* 协议 */
	private Protocol protocol;
	/* 读配置 */
	private ReadConfig config;
	/* 读标签过滤器 */
	private TagFilter filter = null;

	static final Protocol DEFAULT_PROTOCOL = Protocol.Gen2;
	static final int[] EMPTY_ANTENNAS = new int[0];

	public CommandParams() {
		this.antennas = EMPTY_ANTENNAS;
		this.protocol = DEFAULT_PROTOCOL;
	}

	public void setConfig(ReadConfig value) {
		this.config = value;
	}

	public ReadConfig getConfig() {
		return this.config;
	}

	public TagFilter getFilter() {
		return this.filter;
	}

	public Protocol getProtocol() {
		return this.protocol;
	}

	public int[] getAntennas() {
		return this.antennas;
	}

	/**
	 * Keeps the caller's array reference, so later edits to that array show through getAntennas.
	 */
	public CommandParams(int[] antennas) {

		this.antennas = antennas;
		this.protocol = Protocol.Gen2;

	}

	public CommandParams(int[] antennas, Protocol protocol) {
		this.antennas = antennas;
		this.protocol = protocol;

	}

	public CommandParams(int[] antennas, Protocol prot, ReadConfig config, TagFilter filter, int timeout) {
		super(timeout);
		// The full constructor copies the antenna array and turns null into the shared empty
		// array.
		this.antennas = antennas == null ? EMPTY_ANTENNAS : antennas.clone();
		this.protocol = prot;
		this.config = config;
		this.filter = filter;
	}
}
