// Stand-in for Chilkat's CkSFtpFile (a closed library that cannot be had here): one entry of a
// CkSFtpDir, only what IDFTP calls.
package com.chilkatsoft;

import com.jcraft.jsch.SftpATTRS;

import java.util.Date;

public class CkSFtpFile
{
	private final String name;
	private final SftpATTRS attrs;

	CkSFtpFile(String name, SftpATTRS attrs)
	{
		this.name = name;
		this.attrs = attrs;
	}

	public boolean get_IsDirectory() { return attrs.isDir(); }
	public void get_Filename(CkString s) { s.value = name; }
	public int get_Size32() { return (int)attrs.getSize(); }
	public void get_LastModifiedTime(SYSTEMTIME t) { t.set(new Date(attrs.getMTime() * 1000L)); }
}
