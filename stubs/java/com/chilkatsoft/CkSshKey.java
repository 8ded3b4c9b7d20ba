// Stand-in for Chilkat's CkSshKey (a closed library that cannot be had here): only what IDFTP calls.
// It holds an OpenSSH/PEM private key and its passphrase for CkSFtp.AuthenticatePk.
package com.chilkatsoft;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CkSshKey
{
	String privateKey;
	String password;

	// The text of the key file, or null when it can't be read
	public String loadText(String path)
	{
		try
		{
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void put_Password(String pw)
	{
		password = pw;
	}

	public boolean FromOpenSshPrivateKey(String pem)
	{
		if (pem == null || !pem.contains("PRIVATE KEY"))
			return false;
		privateKey = pem;
		return true;
	}
}
