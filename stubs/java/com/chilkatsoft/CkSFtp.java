// Stand-in for Chilkat's CkSFtp (a closed library that cannot be had here): only the members IDFTP
// calls, doing the work with JSch. Handles are names of the remote paths opened. UnlockComponent
// refuses every code.
package com.chilkatsoft;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Vector;

/**
 * Calls have to come in order: Connect only probes the port, AuthenticatePw or AuthenticatePk
 * opens the JSch session, and InitializeSftp opens the channel on that session. Calls made before
 * that find session or channel still null.
 */
public class CkSFtp
{
	private final JSch jsch = new JSch();
	private String host;
	private int port;
	private int timeoutMs = 0;
	private Session session;
	private ChannelSftp channel;
	private String lastError = "";
	private final HashMap<String, String> handles = new HashMap<String, String>();
	private int lastHandle = 0;

	public boolean UnlockComponent(String code)
	{
		lastError = "No unlock code is valid for this stand-in";
		return false;
	}

	public String lastErrorText()
	{
		return lastError;
	}

	private boolean fail(Exception e)
	{
		lastError = e.toString();
		return false;
	}

	public boolean get_IsConnected()
	{
		return session != null && session.isConnected();
	}

	public void put_ConnectTimeoutMs(int ms)
	{
		timeoutMs = ms;
	}

	// Checks that the server answers; the SSH session starts with the authentication
	public boolean Connect(String host, int port)
	{
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress(host, port), timeoutMs);
			this.host = host;
			this.port = port;
			return true;
		}
		catch (Exception e)
		{
			return fail(e);
		}
	}

	private boolean authenticate(String user, String password)
	{
		try
		{
			session = jsch.getSession(user, host, port);
			if (password != null)
				session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(timeoutMs);
			return true;
		}
		catch (Exception e)
		{
			session = null;
			return fail(e);
		}
	}

	public boolean AuthenticatePw(String user, String password)
	{
		return authenticate(user, password);
	}

	public boolean AuthenticatePk(String user, CkSshKey key)
	{
		try
		{
			jsch.removeAllIdentity();
			jsch.addIdentity(user, key.privateKey.getBytes(StandardCharsets.UTF_8), null,
				key.password == null ? null : key.password.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			return fail(e);
		}
		return authenticate(user, null);
	}

	public boolean InitializeSftp()
	{
		return run(() -> { channel = (ChannelSftp)session.openChannel("sftp"); channel.connect(timeoutMs); });
	}

	public void Disconnect()
	{
		if (channel != null)
			channel.disconnect();
		if (session != null)
			session.disconnect();
		channel = null;
		session = null;
		handles.clear();
	}

	private String newHandle(String path)
	{
		String h = "H" + (++lastHandle);
		handles.put(h, path);
		return h;
	}

	// createDisp openExisting needs the file; the others create or truncate it on upload
	public String openFile(String path, String access, String createDisp)
	{
		try
		{
			if (createDisp.equals("openExisting"))
				channel.stat(path);
			return newHandle(path);
		}
		catch (Exception e)
		{
			fail(e);
			return null;
		}
	}

	public boolean CloseHandle(String handle)
	{
		if (handles.remove(handle) != null)
			return true;
		lastError = "Invalid handle " + handle;
		return false;
	}

	public boolean UploadFile(String handle, String localPath)
	{
		return run(() -> channel.put(localPath, handles.get(handle), ChannelSftp.OVERWRITE));
	}

	public boolean DownloadFile(String handle, String localPath)
	{
		return run(() -> channel.get(handles.get(handle), localPath));
	}

	public String openDir(String path)
	{
		try
		{
			if (!channel.stat(path).isDir())
				throw new Exception(path + " is not a directory");
			return newHandle(path);
		}
		catch (Exception e)
		{
			fail(e);
			return null;
		}
	}

	public CkSFtpDir ReadDir(String handle)
	{
		try
		{
			CkSFtpDir dir = new CkSFtpDir();
			for (Object o : (Vector)channel.ls(handles.get(handle)))
			{
				ChannelSftp.LsEntry e = (ChannelSftp.LsEntry)o;
				if (!e.getFilename().equals(".") && !e.getFilename().equals(".."))
					dir.files.add(new CkSFtpFile(e.getFilename(), e.getAttrs()));
			}
			return dir;
		}
		catch (Exception e)
		{
			fail(e);
			return null;
		}
	}

	private interface Op { void run() throws Exception; }

	private boolean run(Op op)
	{
		try
		{
			op.run();
			return true;
		}
		catch (Exception e)
		{
			return fail(e);
		}
	}

	public boolean RenameFileOrDir(String from, String to) { return run(() -> channel.rename(from, to)); }
	public boolean RemoveFile(String path) { return run(() -> channel.rm(path)); }
	public boolean CreateDir(String path) { return run(() -> channel.mkdir(path)); }
	public boolean RemoveDir(String path) { return run(() -> channel.rmdir(path)); }
}
