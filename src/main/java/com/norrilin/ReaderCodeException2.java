/*
 * Exception whose GetMessage joins describe, error code and info into one labelled string.
 */
package com.norrilin;

public class ReaderCodeException2 extends ReaderException {
    public ReaderCodeException2(ERROR describe,int errorcode)	{
        super(describe,errorcode);
    }
    
	@Override
    public String  GetMessage()	{
        return "Describe:" + GetDescribe() + " ErrorCode:" + GetErrorCode() + " Info:" + GetInfo();
    }
}
