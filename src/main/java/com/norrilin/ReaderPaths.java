package com.norrilin;

/**
 * ReaderPaths is the list of read and write commands used to read and write 
 * various parameters to and from reader module. 
 * 
 */
public class ReaderPaths {
	/**
	 * This command is used to retreive the temperature of the radio.
	 */
    public static String radioTemperature = "/reader/radio/temperature";

 /**
     * This command gets or sets the read plan to be used by the module.
     */
	public static String readPlan = "/reader/read/plan";
	
	/**
	 * This command gets and sets the filter plan to be used by the module 
	 */
	public static String readFilter = "/reader/read/filter";

	/**
	 * This command sets or returns the id
	 * of the region of operations for module.
	 */
	public static String regionId = "/reader/region/id";

	
	/**
	 * This command is used to get the list of supported regions
	 */
	public static String supportedRegions = "/reader/region/supportedRegions";
	
	/**
	 * This command is used for the HopTable.
	 */
    public static String hopTable = "/reader/region/hopTable";

    /**
	 * This command returns the antenna port of TagOperation.
	 */
    public static String tagopAntenna = "/reader/tagop/antenna";
    
    /**
     * This command returns the tagop protocol
     */
    public static String tagopProtocol = "/reader/tagop/protocol";
    
	/**
	 * These fields are public static but not final, so reassigning one changes the key that every
	 * later lookup uses. HardwareVersionReader and SoftwareVersionReader cast the value read here
	 * to String.
	 */
	public static String hardwareVersion = "/reader/version/hardware";
	public static String softwareVersion = "/reader/version/software";
	/**
	 * SupportedProtocolsReader casts the value at this path to a q0 array.
	 */
	public static String supportedProtocols = "/reader/version/supportedProtocols";

	/**
	 * This parameter is to permanently set the antenna port power Level.
	 */
	public static String permaAntennaPower = "/reader/perma_ANTNPOWER";

	/**
	 * This parameter is to permanently work profile.
	 */
	public static String permaWorkProfile = "/reader/perma_WORKPROFILE";

	/**
	 * This parameter is to permanently set frequency.
	 */
	public static String permaFrequency = "/reader/perma_FRENQENCY";

	/**
	 * This parameter is to permanently set hop time.
	 */
	public static String permaFrequencyTime = "/reader/perma_FRENQENCYtime";

	/**
	 * This parameter is to permanently set the region.
	 */
	public static String permaRegion = "/reader/perma_REGION";

	/**
	 * This parameter is to permanently set the region as a RegionCode.
	 */
	public static String permaRegionCode = "/reader/perma_REGION_code";

	/**
	 * This parameter is to permanently set whether to check Antenna Status or not
	 */
	public static String permaReaderConfigCheckAnt = "/reader/perma_READERCONFIG_checkant";

	/**
	 * This parameter is to permanently set Gen2 session.
	 */
	public static String permaProtocolGen2Session = "/reader/perma__PROTOCOL_gen2session";

	/**
	 * This parameter is to permanently set Gen2 target.
	 */
	public static String permaProtocolGen2Target = "/reader/perma_PROTOCOL_gen2target";

	/**
	 * This parameter is to permanently set Gen2 Q value.
	 */
	public static String permaProtocolGen2Q = "/reader/perma_PROTOCOL_gen2q";

	/**
	 * This parameter is to permanently set Gen2 Miller encoding.
	 */
	public static String permaProtocolGen2Miller = "/reader/perma_PROTOCOL_gen2Miler";

	/**
	 * This parameter is to reset permanently set parameters.
	 */
	public static String permaReset = "/reader/perma_RESET";

	/**
	 * The comm/ keys have no leading slash, unlike the /reader/ paths, so they form a separate key
	 * set that lookups must spell exactly.
	 */
	public static String commModule = "comm/module";
	public static String commMode = "comm/mode";
	public static String commHardware = "comm/hardware";
	public static String commIsGpioCtrAnt = "comm/isgpiocrtant";
	public static String ipInfo = "/reader/ipinfo";
	public static String commGpioCtrAnts = "comm/gpioctrants";


	/**
	 * This parmeter is to set the timeout for executing a command.
	 */
	public static String commandTimeout = "/reader/commandTimeout";

	/**
	 * InitMode_ keys are plain names, not slash paths, even though they are interleaved with the
	 * /reader/ paths below.
	 */
	public static String initModeAppSign = "InitMode_APP_SIGN";

	/**
	 * This parmeter is to set the transport timeout.
	 */
	public static String transportTimeout = "/reader/transportTimeout";
	public static String initModeWorkMode = "InitMode_WORK_MODE";

	/**
	 * This parameter specify whether the antenna ports are checked.
	 */
	public static String antennaCheckPort = "/reader/antenna/checkPort";
	public static String initModeTimeout = "InitMode_TIMEOUT";

	/**
	 * This parameter returns the connected antenna ports.
	 */
	public static String antennaConnectedPortList = "/reader/antenna/connectedPortList";
	public static String initModeSelectOption = "InitMode_SELECT_OPTION";

	/**This parameter is the list of antenna ports.
	 */
	public static String antennaPortList = "/reader/antenna/portList";
	public static String initModeSelectAddress = "InitMode_SELECT_ADDRESS";
	public static String gen2AccessPassword = "/reader/gen2/accessPassword";
	public static String initModeSelectLength = "InitMode_SELECT_LENGTH";

	/**
	 *  This parameter Specifies the parameters of the Write operation .
	 */
	public static String gen2WriteMode = "/reader/gen2/writeMode";
	public static String initModeSelectFilterData = "InitMode_SELECT_FILTER_DATA";
	public static String gen2Blf = "/reader/gen2/BLF";
	public static String initModeRfu = "InitMode_RFU";

	/**
	 * This parameter is to set or return Q-value parameter for Gen2 tag protocol.
	 */
	public static String gen2Q = "/reader/gen2/q";
	public static String initModePower = "InitMode_POWER";

	/**
	 * For the Gen2 tag protocol, sets or returns the tag encoding
	 */
	public static String gen2TagEncoding = "/reader/gen2/tagEncoding";
	public static String initModeRegion = "InitMode_REGION";

	/**
	 * For the GEN2 tag protocol, sets or returns the tag session to read
	 */
	public static String gen2Session = "/reader/gen2/session";
	public static String initModeRfu2 = "InitMode_RFU2";

	/**
	* For the GEN2 tag protocol, sets or returns the target
	*/
	public static String gen2Target = "/reader/gen2/target";
	public static String initModeFrequency = "InitMode_FREQUENCY";
	public static String gen2Tari = "/reader/gen2/Tari";
	public static String initModeHighRssi = "InitMode_HIGH_RSSI";
	public static String gpioInputList = "/reader/gpio/inputList";
	public static String initModeSession = "InitMode_SESSION";
	public static String gpioOutputList = "/reader/gpio/outputList";
	public static String initModeTarget = "InitMode_TARGET";
	public static String powerMode = "/reader/powerMode";
	public static String initModeSendTime = "InitMode_SENDTIME";
	public static String radioEnablePowerSave = "/reader/radio/enablePowerSave";
	public static String initModeQValue = "InitMode_Q_VALUE";
	public static String powerOn = "Powneron";
	public static String initModeReadBank = "InitMode_READ_BANK";
	/**
	 * RadioPowerMaxReader and RadioPowerMinReader read these two paths and cast the values to
	 * Integer.
	 */
	public static String radioPowerMax = "/reader/radio/powerMax";
	public static String initModeReadAddress = "InitMode_READ_ADDRESS";
	public static String radioPowerMin = "/reader/radio/powerMin";
	public static String initModeReadLength = "InitMode_READ_LENGTH";
	public static String radioPortReadPowerList = "/reader/radio/portReadPowerList";
	public static String initModeReadPassword = "InitMode_READ_PASSWORD";
	public static String radioPortWritePowerList ="/reader/radio/portWritePowerList";
	public static String initModeReadMode = "InitMode_READ_MODE";
	public static String radioPortPowerList ="/reader/radio/portPowerList";
	public static String initModeBlueName = "InitMode_BLUE_NAME";
	public static String radioReadPower = "/reader/radio/readPower";
	public static String initModeXbCustom = "InitMode_XBCUSTOM";
	public static String radioWritePower = "/reader/radio/writePower";
}
