// Stand-in for Chilkat's CkSFtpDir (a closed library that cannot be had here): a read directory
// listing, only what IDFTP calls.
package com.chilkatsoft;

import java.util.ArrayList;

public class CkSFtpDir
{
	final ArrayList<CkSFtpFile> files = new ArrayList<CkSFtpFile>();

	public int get_NumFilesAndDirs()
	{
		return files.size();
	}

	public CkSFtpFile GetFileObject(int index)
	{
		return index >= 0 && index < files.size() ? files.get(index) : null;
	}
}
