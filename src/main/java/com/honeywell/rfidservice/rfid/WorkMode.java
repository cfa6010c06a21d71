package com.honeywell.rfidservice.rfid;

/**
 * Gen2 inventory settings. maxQ, minQ and queryCycle stay -1 when not given, and the Q range is
 * then left as it is.
 */
public class WorkMode {
    public Gen2.Session session;
    public int profileId;
    public int target;
    public int Q;
    public int maxQ = -1;
    public int minQ = -1;
    public int queryCycle = -1;
}
