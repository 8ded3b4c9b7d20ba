// Stand-in for Chilkat's CkFtp2 (a closed library that cannot be had here): only the members IDFTP
// calls, doing the work with commons-net's FTPClient. UnlockComponent refuses every code.
package com.chilkatsoft;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every operation goes through the one FTPClient and returns false on failure, keeping the
 * server's reply or the exception for lastErrorText. The directory listing is cached in listing,
 * which Connect and ChangeRemoteDir clear and the index getters fill on first use.
 */
public class CkFtp2
{
	private final FTPClient client = new FTPClient();
	private String hostname, username, password;
	private int port = 21;
	private boolean passive = false;
	private String lastError = "";
	private FTPFile[] listing;

	public boolean UnlockComponent(String code)
	{
		lastError = "No unlock code is valid for this stand-in";
		return false;
	}

	public String lastErrorText()
	{
		return lastError;
	}

	// The server's last reply, or the exception, when an operation fails
	private boolean result(boolean ok)
	{
		if (!ok)
			lastError = client.getReplyString() == null ? "" : client.getReplyString().trim();
		return ok;
	}

	private boolean fail(Exception e)
	{
		lastError = e.toString();
		return false;
	}

	public boolean get_Passive() { return passive; }
	public boolean get_IsConnected() { return client.isConnected(); }
	public void put_Hostname(String s) { hostname = s; }
	public void put_Username(String s) { username = s; }
	public void put_Password(String s) { password = s; }
	public void put_ConnectTimeout(int seconds) { client.setConnectTimeout(seconds * 1000); }
	public void put_Port(int p) { port = p; }

	public void put_Passive(boolean value)
	{
		passive = value;
		if (value)
			client.enterLocalPassiveMode();
		else
			client.enterLocalActiveMode();
	}

	public boolean Connect()
	{
		try
		{
			client.connect(hostname, port);
			if (!client.login(username, password))
			{
				result(false);
				client.disconnect();
				return false;
			}
			listing = null;
			return result(client.setFileType(FTP.BINARY_FILE_TYPE));
		}
		catch (Exception e)
		{
			return fail(e);
		}
	}

	public boolean Disconnect()
	{
		try
		{
			client.logout();
			client.disconnect();
			return true;
		}
		catch (Exception e)
		{
			return fail(e);
		}
	}

	private interface Op { boolean run() throws Exception; }

	private boolean run(Op op)
	{
		try
		{
			return result(op.run());
		}
		catch (Exception e)
		{
			return fail(e);
		}
	}

	// The listing of the current directory, read again when the count is asked
	public int get_NumFilesAndDirs()
	{
		if (!run(() -> (listing = client.listFiles()) != null))
			listing = new FTPFile[0];
		return listing.length;
	}

	private FTPFile entry(int index)
	{
		if (listing == null)
			get_NumFilesAndDirs();
		return index >= 0 && index < listing.length ? listing[index] : null;
	}

	public boolean GetIsDirectory(int index)
	{
		FTPFile f = entry(index);
		return f != null && f.isDirectory();
	}

	public boolean GetFilename(int index, CkString name)
	{
		FTPFile f = entry(index);
		name.value = f == null ? "" : f.getName();
		return f != null;
	}

	public int GetSize(int index)
	{
		FTPFile f = entry(index);
		return f == null ? -1 : (int)f.getSize();
	}

	public boolean GetLastModifiedTime(int index, SYSTEMTIME t)
	{
		FTPFile f = entry(index);
		if (f == null || f.getTimestamp() == null)
			return false;
		t.set(f.getTimestamp().getTime());
		return true;
	}

	public boolean PutFile(String local, String remote)
	{
		return run(() -> { try (InputStream in = new FileInputStream(local)) { return client.storeFile(remote, in); } });
	}

	public boolean GetFile(String remote, String local)
	{
		return run(() -> { try (OutputStream out = new FileOutputStream(local)) { return client.retrieveFile(remote, out); } });
	}

	public boolean RenameRemoteFile(String from, String to) { return run(() -> client.rename(from, to)); }
	public boolean DeleteRemoteFile(String path) { return run(() -> client.deleteFile(path)); }
	public boolean ChangeRemoteDir(String dir) { listing = null; return run(() -> client.changeWorkingDirectory(dir)); }
	public boolean CreateRemoteDir(String dir) { return run(() -> client.makeDirectory(dir)); }
	public boolean RemoveRemoteDir(String dir) { return run(() -> client.removeDirectory(dir)); }
	public boolean SetTypeAscii() { return run(() -> client.setFileType(FTP.ASCII_FILE_TYPE)); }
	public boolean SetTypeBinary() { return run(() -> client.setFileType(FTP.BINARY_FILE_TYPE)); }

	public boolean SendCommand(String cmd, CkString response)
	{
		boolean ok = run(() -> { client.sendCommand(cmd); return true; });
		response.value = ok ? client.getReplyString().trim() : "";
		return ok;
	}
}
