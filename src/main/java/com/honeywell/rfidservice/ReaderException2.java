/*
 * Checked exception that adds no fields or message.
 */
package com.honeywell.rfidservice;

public class ReaderException2 extends Exception { }
