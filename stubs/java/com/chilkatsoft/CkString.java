// Stand-in for Chilkat's CkString (a closed library that cannot be had here): only what IDFTP calls.
package com.chilkatsoft;

public class CkString
{
	String value = "";

	public String getString()
	{
		return value;
	}
}
