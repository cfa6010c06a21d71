/*
 * A reader exception whose message joins its description and its info, each after a label.
 */
package com.drarilor.inf;

import com.norrilin.ReaderException;

public class ReaderFault extends ReaderException
{

	public ReaderFault(ERROR error, String describe)
	{
		super(error, describe);
	}

	@Override
	public String GetMessage()
	{
		// The result reads Describe:<description> Info:<info>, with one space before Info.
		StringBuilder sb=new StringBuilder();
		sb.append("Describe:");
		sb.append(GetDescribe());
		sb.append(" Info:");
		sb.append(GetInfo());
		return sb.toString();
	}
}
