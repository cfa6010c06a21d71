/*
 * Exception with three constructors that pass their arguments straight to ReaderException.
 */
package com.norrilin;

public class ReaderErrorInfoException extends ReaderException {
	 public ReaderErrorInfoException(ERROR describe,int errorcode, String info)	{
		 super(describe,errorcode,info);
	    }
	 public ReaderErrorInfoException(ERROR describe, String info)	{
		 super(describe,info);
	    }
	 public ReaderErrorInfoException(ERROR describe,int errorcode)	{
		 super(describe,errorcode);
	    }
		/**
		 * Same labelled message format as ReaderCodeException2.
		 */
		@Override
	    public String  GetMessage()	{
	        return "Describe:" + GetDescribe() + " ErrorCode:" + GetErrorCode() + " Info:" + GetInfo();
	    }
	}
