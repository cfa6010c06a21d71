package com.honeywell.rfidservice.readers.E710;

/**
 * Byte codes for the reader protocol: CMD_HEAD, the CMD_TYPE values, then MID values grouped under
 * the command type named in the comments. MID values repeat across groups, with 0x00 alone used
 * five times, so a byte cannot be turned back into one constant; compare constants, not value(),
 * to tell them apart.
 */
public enum CommandCode {
    // 请求头
    CMD_HEAD((byte) 0xA5),

    // 读写器接收指令类型
    CMD_TYPE_TX_READER((byte) 0x01),

    // 读写器发送指令类型
    CMD_TYPE_RX_READER((byte) 0x21),

    // RFID接收指令类型
    CMD_TYPE_TX_RFID((byte) 0x02),

    // RFID发送指令类型
    CMD_TYPE_RX_RFID((byte) 0x22),

    // System upgrade command type: the upgrade MIDs' group, which had no value of its own
    CMD_TYPE_TX_UPGRADE((byte) 0x03),

    // RFID模块初始化命令类型
    CMD_TYPE_INIT_RX_RFID((byte) 0x12),

    // 系统指令类型 1
    // 返回读写器信息MID
    MID_QUERY_READER_INFO((byte) 0x00),
    // 返回基带软件版本MID
    MID_QUERY_BASEBAND_VER((byte) 0x01),
    // 配置串口参数MID
    MID_CFG_SERIAL_PARAM((byte) 0x02),
    // 查询串口参数MID
    MID_QUERY_SERIAL_PARAM((byte) 0x03),
    // 重启读写器MID
    MID_REBOOT_READER((byte) 0x04),
    // 恢复出厂设置MID
    MID_RESET_READER((byte) 0x05),

    // 系统指令类型 2
    // 返回RFID模块固件版本信息MID
    MID_QUERY_RFID_INFO((byte) 0x00),
    // 设置读写器输出功率MID
    MID_CFG_READER_POWER((byte) 0x01),
    // 返回读写器输出功率MID
    MID_QUERY_READER_POWER((byte) 0x02),
    // 设置读写器所在地区频率集合MID
    MID_CFG_READER_RF_FREQ((byte) 0x03),
    // 返回读写器所在地区频率集合MID
    MID_QUERY_READER_RF_FREQ((byte) 0x04),
    // 设置读写器发送载波频率MID
    MID_CFG_READER_WORK_FREQ((byte) 0x05),
    // 查询读写器当前发送载波频率MID
    MID_QUERY_READER_WORK_FREQ((byte) 0x06),
    // 配置读写器工作天线和模式MID
    MID_CFG_READER_ANTE((byte) 0x07),
    // 查询读写器天线参数MID
    MID_QUERY_READER_ANTE((byte) 0x08),
    // 设置读写器上传标签信息参数MID
    MID_CFG_TAG_UP_PARAM((byte) 0x09),
    // 查询读写器上传标签信息参数MID
    MID_QUERY_TAG_UP_PARAM((byte) 0x0A),
    // 配置EPC标签识别/波特率和PIE参数
    MID_CFG_EPC_BD_PARAM((byte) 0x0B),
    // 返回EPC标签识别/波特率和PIE参数
    MID_QUERY_EPC_BD_PARAM((byte) 0x0C),
    // 设置读写器自动休眠模式MID
    MID_CFG_READER_AUTO_IDLE_MODE((byte) 0x0D),
    // 查询读写器自动休眠模式配置信息MID
    MID_QUERY_READER_AUTO_IDLE_MODE((byte) 0x0E),
    // 设置标签过滤模式MID
    MID_CFG_FILTER((byte) 0x0F),
    // 获取标签过滤模式MID
    MID_QUERY_FILTER((byte) 0x10),
    // 读取EPC标签内容MID
    MID_READ_EPC_TAG((byte) 0x11),
    // 写入EPC标签内容MID
    MID_WRITE_EPC_TAG((byte) 0x12),
    // 锁定EPC标签内容MID
    MID_LOCK_EPC_TAG((byte) 0x13),
    // 销毁EPC标签内容MID
    MID_KILL_EPC_TAG((byte) 0x14),
    // MonzaQt命令操作MID
    MID_MONZA_QT_OP((byte) 0x15),
    // G2V2仅用功能操作MID
    MID_G2V2_UNTRA_OP((byte) 0x20),
    // 查询读写器模块温度信息MID
    MID_QUERY_RFID_TEMP((byte) 0x30),
    // 读取6B标签内容MID
    MID_READ_6B_TAG((byte) 0x40),
    // 写入6B标签内容MID
    MID_WRITE_6B_TAG((byte) 0x41),
    // 锁定6B标签内容MID
    MID_LOCK_6B_TAG((byte) 0x42),
    // 销毁6B标签内容MID
    MID_KILL_6B_TAG((byte) 0x43),
    // 读取GB标签内容MID
    MID_READ_GB_TAG((byte) 0x50),
    // 写GB标签内容MID
    MID_WRITE_GB_TAG((byte) 0x51),
    // 锁定GB标签内容MID
    MID_LOCK_GB_TAG((byte) 0x52),
    // 销毁GB标签内容MID
    MID_KILL_GB_TAG((byte) 0x53),
    // 擦除GB标签内容MID
    MID_ERASE_GB_TAG((byte) 0x54),
    // 配置EPC标签扩展频段识别参数MID
    MID_CFG_EPC_EXT_BD_PARAM((byte) 0xE0),
    // 返回EPC标签扩展频段识别参数MID
    MID_QUERY_EPC_EXT_BD_PARAM((byte) 0xE1),
    // 配置GB标签波特率,PIE MID
    MID_CFG_GB_BD_PARAM((byte) 0xF0),
    // 查询GB标签波特率,PIE MID
    MID_QUERY_GB_BD_PARAM((byte) 0xF1),
    // 中断执行的指令 MID
    MID_STOP((byte) 0xFF),

    // 系统升级指令类型
    // 读写器软件升级MID
    MID_SOFT_UPGRADE((byte) 0x00),
    // BD软件升级MID
    MID_BD_SOFT_UPGRADE((byte) 0x01),

    // 状态返回指令类型
    // EPC标签信息MID
    MID_EPC_INFO((byte) 0x00),
    // EPC读标签完成MID
    MID_EPC_READ_FINISH((byte) 0x01),
    // 6B标签信息MID
    MID_6B_TAG_INFO((byte) 0x20),
    // 6B读标签完成MID
    MID_6B_TAG_READ_FINISH((byte) 0x21),
    // GB标签信息MID
    MID_GB_TAG_INFO((byte) 0x30),
    // GB读标签完成MID
    MID_GB_TAG_READ_FINISH((byte) 0x31),
    // 读写器天线切换MID
    MID_ANTE_EXCHANGE_MSG((byte) 0x54),

    // 设置支持的频段
    MID_SET_SUPPORT_FREQUENCY_BAND((byte) 0x0D),

    // 获取支持的频段
    MID_GET_SUPPORT_FREQUENCY_BAND((byte) 0x0E),

    // 功率检测和限功率设置
    MID_LIMIT_POWER((byte) 0x0F),

    // 允许范围功率查询
    MID_GET_POWER_RANGE((byte) 0x10),

    // 打开指定频点，不跳频，不扫描
    MID_OPEN_CARRIER((byte) 0x00);


    /**
     * Held as a signed Java byte: 0xA5 reads as -91 and 0xFF as -1. Comparing with an unsigned int
     * read from a stream needs & 0xFF on one side.
     */
    final byte cmd;

    CommandCode(byte value) {
        this.cmd = value;
    }

    public byte value() {
        return this.cmd;
    }
}
