/*
 * Wraps a plain FTP client and an optional SFTP client behind one set of methods; each operation
 * branches on whether `sftp` is non-null, so `set_UseSSH` decides which protocol every later call
 * uses. Library calls report failure as false or null, and these become exceptions that carry the
 * active client's last error text. SFTP listings are read once by `ChangeRemoteDir` into
 * `sftpCurrDir`, and the index-based getters read from that snapshot. An async `PutFile` or
 * `GetFile` starts an `FtpThread`, which runs the synchronous path on this same object and reports
 * the result to the page through `ExecuteJS`. While that thread is alive, `PendingAsyncOperation`
 * blocks other callers.
 */
package com.CRM;

import com.chilkatsoft.CkFtp2;
import com.chilkatsoft.CkSFtp;
import com.chilkatsoft.CkSFtpDir;
import com.chilkatsoft.CkSFtpFile;
import com.chilkatsoft.CkSshKey;
import com.chilkatsoft.CkString;
import com.chilkatsoft.SYSTEMTIME;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

public class IDFTP
{
	/**
	 * Non-null exactly while SFTP mode is on. Created and dropped only by `set_UseSSH`.
	 */
	private CkSFtp sftp;
	/**
	 * Listing from the last successful SFTP `ChangeRemoteDir`. Uploads, deletes or renames don't
	 * update it, so the index getters keep showing the old entries until the directory is read
	 * again.
	 */
	private CkSFtpDir sftpCurrDir;
	/**
	 * When non-empty, `Connect` passes it to `CkSshKey.loadText` and uses public-key login. When
	 * null or empty, it uses password login.
	 */
	public String sshKey;
	static {
		// Runs when the class loads, before any instance exists, so the native library is present
		// when the `ftp` field initializer builds its client.
		System.loadLibrary("chilkat"); 
	}
	
	public IDFTP()
	{
	    // Field initializers run before the constructor body, so `ftp`, though declared near the
	    // end of the class, already exists here.
	    ftp.UnlockComponent("CHILKAT_FTP_UNLOCK_CODE");
	}
	
	/**
	 * The caller must cast the result, and its type changes with `set_UseSSH`.
	 */
	public Object GetNative()
	{
		if (sftp != null)
			return sftp;
		else
			return ftp;
	}
	
	private String GetLastFtpErrorText()
	{
		if (sftp != null)
			return sftp.lastErrorText();
		else
			return ftp.lastErrorText();
	}
	
	/**
	 * Lists "." on first use so index lookups work without an explicit `ChangeRemoteDir`. A null
	 * file object, for example for an index past the end, becomes an exception that names the
	 * index.
	 */
	private CkSFtpFile GetSFtpFile(int index) throws Exception
	{
		if (sftpCurrDir == null)
			ChangeRemoteDir(".");
		
		CkSFtpFile f = sftpCurrDir.GetFileObject(index);
		if (f == null)	throw new Exception("Can't locate file (Index = " + index + "): " + GetLastFtpErrorText());
		
		return f;
	}

	private void PendingAsyncOperation() throws Exception
	{
		// the async worker thread itself must be allowed to run the transfer
		if (ftp_thread != null && ftp_thread.isAlive() && Thread.currentThread() != ftp_thread)
    		throw new Exception("Another async operation is pending");
	}
	
	/**
	 * For SFTP this throws before the pending-operation check, so that error wins even during an
	 * async transfer.
	 */
	public boolean PassiveMode() throws Exception
	{
		if (sftp != null)
    		throw new Exception("PassiveMode not supported for SFTP");
		PendingAsyncOperation();
		return ftp.get_Passive();
	}

	// Read/write
	public void set_PassiveMode(boolean value) throws Exception
	{
		if (sftp != null)
    		throw new Exception("PassiveMode not supported for SFTP");
		PendingAsyncOperation();
		ftp.put_Passive(value);
	}

	public boolean IsConnected()
	{
		// Reports connected without asking the library while a background transfer runs.
		if (ftp_thread != null && ftp_thread.isAlive())
    		return true;
		else if (sftp != null)
			return sftp.get_IsConnected();
		else
			return ftp.get_IsConnected();
	}
	
	// Methods
	public void Connect(String Address, String UserName, String Password, int Timeout) throws Exception
	{
		// -1 means "no port given": SFTP then uses 22, and FTP keeps whatever port its client
		// already holds.
		Connect(Address, UserName, Password, Timeout, -1);
	}
	
	public void Connect(String Address, String UserName, String Password, int Timeout, int Port) throws Exception
	{
		PendingAsyncOperation();
		if (IsConnected())
			throw new Exception("Connection already established");
		
		if (sftp != null)
		{
			if (Port == -1)	Port = 22;

			// `Timeout` is in seconds. SFTP wants milliseconds, so 30 becomes 30000, while FTP at
			// `put_ConnectTimeout` gets the seconds unchanged.
			sftp.put_ConnectTimeoutMs(Timeout * 1000);

			if (!sftp.Connect(Address, Port))
				throw new Exception("SFTP connect error: " + GetLastFtpErrorText());
			
			// A failed login leaves no connection behind, so Connect can be tried again
			try
			{
				// With a key, `Password` is only the key's passphrase, set when non-empty. It is
				// never sent as a login password.
				if (sshKey != null && sshKey.length() > 0)
				{
			        CkSshKey privKey = new CkSshKey();
			        String pemKey = privKey.loadText(sshKey);
			        if (pemKey == null)
			        	throw new Exception("LoadText error: " + GetLastFtpErrorText());
			        if (Password.length() > 0)
			        	privKey.put_Password(Password);
			        if (!privKey.FromOpenSshPrivateKey(pemKey))
			        	throw new Exception("FromOpenSshPrivateKey error: " + GetLastFtpErrorText());
			        if (!sftp.AuthenticatePk(UserName,privKey))
			        	throw new Exception("AuthenticatePk error: " + GetLastFtpErrorText());
				}
				else if (!sftp.AuthenticatePw(UserName, Password))
						throw new Exception("AuthenticatePw error: " + GetLastFtpErrorText());
			
				// The SFTP subsystem can start only after authentication succeeds.
				if (!sftp.InitializeSftp()) 
					throw new Exception("InitializeSftp error: " + GetLastFtpErrorText());
			}
			catch (Exception e)
			{
				// Disconnects and then rethrows the original exception, so the caller sees the
				// login error and not a disconnect result.
				sftp.Disconnect();
				throw e;
			}
		}
		else
		{
			// These properties are read by the `Connect` below. A port set by an earlier call with
			// an explicit port stays in effect when a later call passes -1.
			ftp.put_Hostname(Address);
		    ftp.put_Username(UserName);
		    ftp.put_Password(Password);
		    ftp.put_ConnectTimeout(Timeout);
		    
		    if (Port != -1)		    	ftp.put_Port(Port);
		    
		    if (!ftp.Connect())
		    	throw new Exception("FTP connect error: " + GetLastFtpErrorText());
		}
	}

	/**
	 * Only sets the thread's interrupt flag and returns at once. Until the thread actually ends,
	 * `IsConnected` stays true and other operations keep throwing.
	 */
	public void AbortAsyncOperation()
	{
		if (ftp_thread != null && ftp_thread.isAlive())
			ftp_thread.interrupt();
	}
	
	/**
	 * An SFTP disconnect result is ignored. Only an FTP disconnect can throw.
	 */
	public void Disconnect() throws Exception
	{
		PendingAsyncOperation();
		if (sftp != null)
			sftp.Disconnect();
		else
		{
			if (!ftp.Disconnect())
				throw new Exception("FTP disconnect error: " + GetLastFtpErrorText());
		}
	}

	public int GetNumFiles() throws Exception
	{
		PendingAsyncOperation();
		if (sftp != null)
		{
			if (sftpCurrDir == null)
				ChangeRemoteDir(".");
			
			// Counts entries in the cached listing, which is not the server's current state. Valid
			// indexes run from 0 to this count minus 1.
			return sftpCurrDir.get_NumFilesAndDirs();
		}
		else
			return ftp.get_NumFilesAndDirs();
	}

	public boolean GetIsDirectory(int FileIndex) throws Exception
	{
		PendingAsyncOperation();
		if (sftp != null)
		{
			CkSFtpFile f = GetSFtpFile(FileIndex);
			return f.get_IsDirectory();
		}
		else
			return ftp.GetIsDirectory(FileIndex);
	}

	public String GetFileName(int Index) throws Exception
	{
		PendingAsyncOperation();
		// The library fills this output object, and its text is converted to a Java string below.
		CkString FileName = new CkString();
		if (sftp != null)
		{
			CkSFtpFile f = GetSFtpFile(Index);
			f.get_Filename(FileName);
		}
		else
			ftp.GetFilename(Index, FileName);
		
		return FileName.getString();
	}

	public int GetFileSize(int Index) throws Exception
	{
		PendingAsyncOperation();
		
		if (sftp != null)
		{
			CkSFtpFile f = GetSFtpFile(Index);
			// Reported as a 32-bit int.
			return f.get_Size32();
		}
		else
			return ftp.GetSize(Index);
	}

	public Date GetFileDateTime(int Index) throws Exception
	{
		PendingAsyncOperation();

		SYSTEMTIME sysTime = new SYSTEMTIME();
		if (sftp != null)
		{
			CkSFtpFile f = GetSFtpFile(Index);
			f.get_LastModifiedTime(sysTime);
		}
		else
			ftp.GetLastModifiedTime(Index, sysTime);
		
		// SYSTEMTIME months start at 1 and `GregorianCalendar` months start at 0, so `wMonth` 3
		// becomes 2 (March). Milliseconds are dropped, and the fields are read in the device's
		// default time zone.
		GregorianCalendar cal =  new GregorianCalendar(sysTime.getWYear(), sysTime.getWMonth() - 1, sysTime.getWDay(), sysTime.getWHour(), sysTime.getWMinute(), sysTime.getWSecond());
		return cal.getTime();
	}
	
	public boolean RenameRemoteFile(String From, String To) throws Exception
	{
		PendingAsyncOperation();
		boolean res = sftp != null ? sftp.RenameFileOrDir(From, To) : ftp.RenameRemoteFile(From, To);

		if (!res)	throw new Exception("FTP rename file error: " + GetLastFtpErrorText());

		// Always true when it returns, because false has already thrown.
		return res;
	}

	public void PutFile(String LocalFile, String RemoteFile, boolean Async) throws Exception
	{
		PendingAsyncOperation();
		// Starts the thread and returns at once. Failures then reach the page through
		// `FtpThread`'s event, not as an exception here.
		if (Async)
		{
			// `FtpThread` takes the remote path before the local one, which is the reverse of this
			// method's parameters.
			ftp_thread = new FtpThread(this, "PUT", RemoteFile, LocalFile);
			ftp_thread.start();
		}
		else if (sftp != null)
		{
			// Creates the remote file, or empties an existing one, before writing.
			String handle = sftp.openFile(RemoteFile, "readWrite", "createTruncate");
			if (handle == null)
		        throw new Exception("SFTP OpenFile error: " + GetLastFtpErrorText());
			if (!sftp.UploadFile(handle, LocalFile))
			{
				// The error text is read before `CloseHandle` so that it describes the failed
				// upload.
				String err = GetLastFtpErrorText();
				sftp.CloseHandle(handle);
				throw new Exception("SFTP UploadFile error: " + err);
			}
			// A close failure throws even after the data was sent.
			if (!sftp.CloseHandle(handle))
				throw new Exception("SFTP CloseHandle error: " + GetLastFtpErrorText());
		}
		else
		{
			boolean res = ftp.PutFile(LocalFile, RemoteFile);

			if (!res)	throw new Exception("FTP PutFile error: " + GetLastFtpErrorText());
		}
	}

	public void GetFile(String RemoteFile, String LocalFile, boolean Async) throws Exception
	{
		PendingAsyncOperation();
		if (Async)
		{
			ftp_thread = new FtpThread(this, "GET", RemoteFile, LocalFile);
			ftp_thread.start();
		}
		else if (sftp != null)
		{
		    // The remote file must already exist.
		    String handle = sftp.openFile(RemoteFile, "readOnly", "openExisting");
		    if (handle == null) 
		    	throw new Exception("SFTP OpenFile error: " + GetLastFtpErrorText());
		    if (!sftp.DownloadFile(handle, LocalFile))
		    {
		    	String err = GetLastFtpErrorText();
		    	sftp.CloseHandle(handle);
		    	throw new Exception("SFTP DownloadFile error: " + err);
		    }
		    if (!sftp.CloseHandle(handle))
		    	throw new Exception("SFTP CloseHandle error: " + GetLastFtpErrorText());
		}
		else
		{
			boolean res = ftp.GetFile(RemoteFile, LocalFile);

			if (!res)	throw new Exception("FTP GetFile error: " + GetLastFtpErrorText());
		}
	}

	public void SetTransferType(int Type) throws Exception
	{
    	if (sftp != null)
    		throw new Exception("SetTransferType not supported for SFTP.");
		PendingAsyncOperation();
	    // 0 selects ASCII. Any other value, such as 1 or -5, selects binary.
	    if (Type == 0)	// ASCII
	    {
	    	boolean res = ftp.SetTypeAscii();
	    	if (!res)	throw new Exception("FTP SetTransferType error: " + GetLastFtpErrorText());
	    }
	    else	    	// binary
	    {
	    	boolean res = ftp.SetTypeBinary();
	    	if (!res)	throw new Exception("FTP SetTransferType error: " + GetLastFtpErrorText());
	    }
	}

	public void DeleteRemoteFile(String RemoteFile) throws Exception
	{
		PendingAsyncOperation();
		if (sftp != null)
		{
			if (!sftp.RemoveFile(RemoteFile))
				throw new Exception("SFTP RemoveFile error: " + GetLastFtpErrorText());
		}
		else
		{
			boolean res = ftp.DeleteRemoteFile(RemoteFile);
			if (!res)	throw new Exception("FTP DeleteRemoteFile error: " + GetLastFtpErrorText());
		}
	}

	public void ChangeRemoteDir(String RemoteDir) throws Exception
	{
		PendingAsyncOperation();
		if (sftp != null)
		{
			// For SFTP no server-side directory changes. The named directory's listing replaces
			// `sftpCurrDir`, and later index calls read that listing.
			String handle = sftp.openDir(RemoteDir);
			if (handle == null)
				throw new Exception("SFTP OpenDir error: " + GetLastFtpErrorText());
			// Assigned before the null check, so a failed read clears the cache and the next index
			// call lists "." again.
			sftpCurrDir = sftp.ReadDir(handle);
			if (sftpCurrDir == null)
			{
				String err = GetLastFtpErrorText();
				sftp.CloseHandle(handle);
				throw new Exception("SFTP ReadDir error: " + err);
			}
			if (!sftp.CloseHandle(handle))
				throw new Exception("SFTP CloseHandle error: " + GetLastFtpErrorText());
		}
		else
		{
			boolean res = ftp.ChangeRemoteDir(RemoteDir);
			if (!res)	throw new Exception("FTP ChangeRemoteDir error: " + GetLastFtpErrorText());
		}
	}

	public String SendCommand(String Cmd) throws Exception
	{
    	if (sftp != null)
    		throw new Exception("SendCommand not supported for SFTP.");
		PendingAsyncOperation();

		CkString response = new CkString();
		// The library's success result is not checked. Whatever response text was filled in is
		// returned, possibly empty.
		ftp.SendCommand(Cmd, response);

		return response.getString();
	}

	public void CreateRemoteDir(String RemoteFile) throws Exception
	{
		PendingAsyncOperation();
		if (sftp != null)
		{
			if (!sftp.CreateDir(RemoteFile))
				throw new Exception("SFTP CreateDir error: " + GetLastFtpErrorText());
		}
		else
		{
			boolean res = ftp.CreateRemoteDir(RemoteFile);
			if (!res)	throw new Exception("FTP CreateRemoteDir error: " + GetLastFtpErrorText());
		}
	}

	public void RemoveRemoteDir(String RemoteFile) throws Exception
	{
		PendingAsyncOperation();
		if (sftp != null)
		{
			if (!sftp.RemoveDir(RemoteFile))
				throw new Exception("SFTP RemoveDir error: " + GetLastFtpErrorText());
		}
		else
		{
			boolean res = ftp.RemoveRemoteDir(RemoteFile);
			if (!res)	throw new Exception("FTP RemoveRemoteDir error: " + GetLastFtpErrorText());
		}
	}

	// SFTP props
	public boolean UseSSH()	{
	        return sftp != null;
	}

	// Read/write
	public void set_UseSSH(boolean value) throws Exception
	{
	    // Modes can switch only while disconnected. Setting the current value again does nothing.
	    // Turning SFTP on makes a new client, and turning it off disconnects and drops it.
	    // `sshKey` and `sftpCurrDir` are left as they were.
	    if (value && sftp == null)
	    {
	        if (IsConnected())
	        	throw new Exception("Can't change SFTP mode while connected");
	        sftp = new CkSFtp();
		    sftp.UnlockComponent("CHILKAT_SSH_UNLOCK_CODE");
	    }
	    else if (!value && sftp != null)
	    {
	        if (IsConnected())
	        	throw new Exception("Can't change SFTP mode while connected");
	        sftp.Disconnect();
	        sftp = null;
	    }
	}
    
	/**
	 * Holds the last started transfer thread even after it ends. Only `isAlive()` decides whether
	 * an operation is pending.
	 */
	private FtpThread ftp_thread = null;
	/**
	 * Built for every instance and used whenever `sftp` is null.
	 */
	private CkFtp2 ftp = new CkFtp2();

	/**
	 * Runs one transfer through the outer object's synchronous path, which `PendingAsyncOperation`
	 * lets through for this thread, then posts an `IWFiles` event to the page.
	 */
	class FtpThread extends Thread {
		public FtpThread(IDFTP ftp, String oper, String rfile, String lfile) {
			Ftp = ftp;
			Operation = oper;
			RemoteFilePath = rfile;
			LocalFilePath = lfile;
		}
		public IDFTP Ftp;
		public String Operation;	// PUT/GET
		public String RemoteFilePath;
		public String LocalFilePath;
		public void run() 
		{
			boolean success = false;
			try {
				if (Operation.equals("GET"))
				{
					Ftp.GetFile(RemoteFilePath, LocalFilePath, false);
				}
				else if (Operation.equals("PUT"))
				{
					Ftp.PutFile(LocalFilePath, RemoteFilePath, false);
				}
				// Also reached when `Operation` is neither GET nor PUT, so nothing is transferred
				// but success is reported.
				success = true;
			}
			catch (Exception ex) { 
				success = false; 
				Glb.DLog(String.format("[Service::FTP_%sFILE] Can't %s file async", Operation, Operation));
			}
			
			// Stays -1 only if `length()` throws. A missing file gives 0, so a failed GET usually
			// reports 0.
			long FileSize = -1;
			try{
				FileSize = new File(LocalFilePath).length();
			} catch (Exception e) { }
			// Drops `mainSvc.Path` plus 5 more characters. With a 20-character `Path`, the result
			// starts at index 25 of the local path.
			String PathStr = LocalFilePath.substring(Glb.getViewController().mainSvc.Path.length() + 5);
			// Keeps the text after the last '/'. Without a '/', `lastIndexOf` gives -1 and the
			// whole string is kept.
			LocalFilePath = LocalFilePath.substring(LocalFilePath.lastIndexOf("/") + 1);
			// The relative path is sent only on success; on failure it is an empty string. This
			// runs on the worker thread.
			Glb.getViewController().mainSvc.ExecuteJS(String.format("new IDEvent(\"IWFiles\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \""+Operation+"\", \"%s\", \"\", \"%s\", null, null, %d);", LocalFilePath, success ? PathStr : "", FileSize));
		}
	}

};
