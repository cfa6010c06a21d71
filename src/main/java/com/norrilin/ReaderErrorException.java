/*
 * Reader exception whose GetMessage joins the inherited description, error code and info into one
 * labeled string.
 */
package com.norrilin;

public class ReaderErrorException extends ReaderException {

    public ReaderErrorException(ReaderException.ERROR error, String errorMsg) {
        super(error, errorMsg);
    }


    @Override
    public String GetMessage() {
        return "Describe:" + GetDescribe() + " ErrorCode:" + GetErrorCode() + " Info:" + GetInfo();
    }
}
