/*
 * Exception for reader operations carrying an ERROR category, an optional numeric code and an info
 * string. Constructors taking an ERROR record in hasCode whether a code was given and derive
 * codeString from the category through SetCodeStr. The String-only constructor sets just the
 * message and code -1. The getters format these pieces, and GetErrorCode and GetInternalErrorCode
 * follow hasCode.
 */
package com.norrilin;

public class ReaderException extends Exception {
	private static final long serialVersionUID = 1L;
	private String info;
	private String message;
	private int code;
	private boolean hasCode;
	private ERROR error;
	private String codeString;

	/**
	 * Maps each ERROR constant to a string of its own name for GetDescribe; each ERROR-taking
	 * constructor calls it after error is assigned.
	 */
	private void SetCodeStr() {
		switch (error) {
		case OPFAILED_EORROR:
			codeString = "OPFAILED_EORROR";
			break;
		case PORT_OP_EORROR:
			codeString = "PORT_OP_EORROR";
			break;
		case PARAMS_EORROR:
			codeString = "PARAMS_EORROR";
			break;
		case HARDWAREALERT_EORROR:
			codeString = "HARDWAREALERT_EORROR";
			break;
		case SERIOUS_EORROR:
			codeString = "SERIOUS_EORROR";
			break;
		case COMMUNICATION_DATA_EORROR:
			codeString = "COMMUNICATION_DATA_EORROR";
			break;
		case SYSTEM_EORROR:
			codeString = "SYSTEM_EORROR";
			break;
		case TAG_EORROR:
			codeString = "TAG_EORROR";
			break;
		case UNDEFINE_EORROR:
			codeString = "UNDEFINE_EORROR";
			break;
		}
	}

	protected String GetDescribe() {
		return this.codeString;
	}

	public ERROR GetERROR() {
		return error;
	}

	protected String GetErrorCode() {
		if (hasCode) {
			// Code 26 renders as "ErrorCode:1a(16) 26(10)"; with no code the result is empty.
			return String.format("ErrorCode:%x(16) %d(10)", this.code, this.code);
		}
		return "";
	}

	protected String GetInfo() {
		return info;
	}

	public int GetInternalErrorCode() {
		// Without a code this gives 0, not the stored -1.
		if (hasCode) {
			return this.code;
		}
		return 0;

	}

	public String GetMessage() {
		String msg = "";
		// Unlike GetErrorCode this always prints the code, so the no-code value -1 appears as
		// ffffffff(16) -1(10).
		msg = String.format("ErrorCode:%x(16) %d(10) Info:%s  Describe:%s ", this.code, this.code, this.info,
				this.codeString);
		return msg + message;
	}

	public ReaderException(String string) {
		super(string);
		message = string;
		code = -1;
	}

	public ReaderException(ERROR error, int innercode, String string) {
		this.error = error;
		this.code = innercode;
		hasCode = true;
		this.info = string;
		SetCodeStr();
	}

	public ReaderException(ERROR error, String string) {
		this.error = error;
		this.code = -1;
		hasCode = false;
		this.info = string;
		SetCodeStr();
	}

	public ReaderException(ERROR error, int innercode) {
		this.error = error;
		this.code = innercode;
		hasCode = true;
		info = "";
		SetCodeStr();
	}

	/**
	 * Categories such as PARAMS_EORROR, which HexUtil uses for malformed input.
	 */
	public enum ERROR {
		PARAMS_EORROR, PORT_OP_EORROR, COMMUNICATION_DATA_EORROR, SYSTEM_EORROR, OPFAILED_EORROR, HARDWAREALERT_EORROR, SERIOUS_EORROR, TAG_EORROR, UNDEFINE_EORROR
	}
}
