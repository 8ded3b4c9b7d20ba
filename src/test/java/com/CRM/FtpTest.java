package com.CRM;

import static org.junit.Assert.*;

import android.content.Intent;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Job 17: FTP and SFTP through the page's FTP command, against servers on loopback
@RunWith(RobolectricTestRunner.class)
public class FtpTest
{
	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so remote starts
	 * empty.
	 */
	@Rule
	public TemporaryFolder remote = new TemporaryFolder();
	AppActivity a;
	File data;

	@Before
	public void launch() throws Exception
	{
		a = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		AppActivityTest.finishLoad(a);
		data = new File(a.getFilesDir(), "MainSvc/Data");
		// "hello ftp" is 9 bytes, the size the listings expect.
		try (FileWriter w = new FileWriter(new File(data, "up.txt"))) { w.write("hello ftp"); }
	}

	// The page's FTP command; returns its event's result, failing on its error text
	String ftp(String... pairs) throws Exception
	{
		String[] ev = ftpEvent(pairs);
		// pairs[1] is the OP value, so a failure reads, for example, "PUTFILE: <error>".
		assertEquals(pairs[1] + ": " + ev[2], "", ev[2]);
		return ev[1];
	}

	// OP, result and error text of the FTP event
	String[] ftpEvent(String... pairs) throws Exception
	{
		AppActivityTest.command(a, "FTP", pairs);
		String js = AppActivityTest.lastJS(a);
		// Finds the fifth fixed argument "" followed by ", ", skips four characters to the opening
		// quote of the first argument, and drops the final ");". For example, …EVENT_ACTIVE, "",
		// "LIST", "[…]", ""); becomes "LIST", "[…]", "", which is parsed as a JSON array.
		String args = js.substring(js.indexOf("\"\", \"") + 4, js.length() - 2);
		org.json.JSONArray arr = new org.json.JSONArray("[" + args + "]");
		return new String[] { arr.getString(0), arr.getString(1), arr.getString(2) };
	}

	@Test
	public void ftpTransfersListsAndManagesFiles() throws Exception
	{
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName("demo");
		user.setPassword("pw");
		user.setHomeDirectory(remote.getRoot().getPath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		// The user manager is built without a properties file, so only the saved user exists.
		sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		sf.getUserManager().save(user);
		FtpServer server = sf.createServer();
		server.start();
		String port = String.valueOf(sf.getListener("default").getPort());
		try
		{
			String[] ev = ftpEvent("OP", "CONNECT", "address", "127.0.0.1", "port", port, "user", "demo", "password", "bad", "timeout", "5");
			// A bad password fails at connect, with the server's 530 reply in the error text.
			assertTrue(ev[2], ev[2].startsWith("FTP connect error: 530"));

			ftp("OP", "CONNECT", "address", "127.0.0.1", "port", port, "user", "demo", "password", "pw", "timeout", "5");
			ftp("OP", "PASSIVE", "value", "true");
			ftp("OP", "TYPE", "type", "1");
			ftp("OP", "PUTFILE", "local", "up.txt", "remote", "up.txt");
			assertEquals("hello ftp", new String(Files.readAllBytes(new File(remote.getRoot(), "up.txt").toPath())));
			ftp("OP", "MKDIR", "dir", "sub");
			String list = ftp("OP", "LIST");
			// LIST returns JSON objects with name, dir, size and date, and only the date's leading
			// "20" is checked.
			assertTrue(list, list.contains("{\"name\":\"up.txt\",\"dir\":false,\"size\":9,\"date\":\"20"));
			assertTrue(list, list.contains("{\"name\":\"sub\",\"dir\":true"));
			ftp("OP", "RMDIR", "dir", "sub");
			assertFalse(new File(remote.getRoot(), "sub").exists());
			// COMMAND passes raw protocol text, and the result is the server's reply starting with
			// its code.
			assertTrue(ftp("OP", "COMMAND", "command", "NOOP").startsWith("200"));

			ftp("OP", "GETFILE", "remote", "up.txt", "local", "down.txt", "async", "true");
			// An async GETFILE returns at once, and its completion comes later as a separate
			// IWFiles event, which waitFor polls for.
			assertEquals("new IDEvent(\"IWFiles\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"GET\", \"down.txt\", \"\", \"down.txt\", null, null, 9);", AppActivityTest.waitFor(a, js -> js.contains("IWFiles")));
			assertEquals("hello ftp", new String(Files.readAllBytes(new File(data, "down.txt").toPath())));

			ftp("OP", "RENAME", "from", "up.txt", "to", "moved.txt");
			ftp("OP", "DELETE", "remote", "moved.txt");
			// After the rename and delete, the remote folder is empty.
			assertEquals(0, remote.getRoot().list().length);
			String err = ftpEvent("OP", "DELETE", "remote", "moved.txt")[2];
			// Deleting a missing file reports the server's 450 reply.
			assertTrue(err, err.startsWith("FTP DeleteRemoteFile error: 450"));
			ftp("OP", "DISCONNECT");
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void sftpWithPasswordAndWithKey() throws Exception
	{
		// The private key is written into the data folder, so the key pair below can name it like
		// any local file. pub is the Base64 public key blob that the server looks for in the
		// OpenSSH text of an offered key.
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		try (FileOutputStream out = new FileOutputStream(new File(data, "id_rsa"))) { key.writePrivateKey(out); }
		String pub = Base64.getEncoder().encodeToString(key.getPublicKeyBlob());

		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// A host key is generated on start, so none has to be provided.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((u, p, s) -> u.equals("demo") && p.equals("pw"));
		sshd.setPublickeyAuthenticator((u, k, s) -> u.equals("demo") && PublicKeyEntry.toString(k).contains(pub));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The SFTP root is the remote folder, as for the FTP server.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(remote.getRoot().toPath()));
		sshd.start();
		String port = String.valueOf(sshd.getPort());
		try
		{
			// A bad password fails with error text starting with "AuthenticatePw error".
			assertTrue(ftpEvent("OP", "CONNECT", "ssh", "true", "address", "127.0.0.1", "port", port, "user", "demo", "password", "bad", "timeout", "5")[2].startsWith("AuthenticatePw error"));
			ftp("OP", "CONNECT", "ssh", "true", "address", "127.0.0.1", "port", port, "user", "demo", "password", "pw", "timeout", "5");
			ftp("OP", "PUTFILE", "local", "up.txt", "remote", "up.txt");
			ftp("OP", "MKDIR", "dir", "sub");
			// CHDIR to "." leaves the directory unchanged, so LIST still sees up.txt and sub.
			ftp("OP", "CHDIR", "dir", ".");
			String list = ftp("OP", "LIST");
			assertTrue(list, list.contains("{\"name\":\"up.txt\",\"dir\":false,\"size\":9,"));
			assertTrue(list, list.contains("{\"name\":\"sub\",\"dir\":true"));
			ftp("OP", "RENAME", "from", "up.txt", "to", "moved.txt");
			ftp("OP", "GETFILE", "remote", "moved.txt", "local", "back.txt");
			assertEquals("hello ftp", new String(Files.readAllBytes(new File(data, "back.txt").toPath())));
			// TYPE has no SFTP meaning, and the command reports it as an error.
			assertTrue(ftpEvent("OP", "TYPE", "type", "0")[2].contains("not supported for SFTP"));
			ftp("OP", "DISCONNECT");

			// Key login: key names id_rsa in the data folder, and the password is empty.
			ftp("OP", "CONNECT", "ssh", "true", "key", "id_rsa", "address", "127.0.0.1", "port", port, "user", "demo", "password", "", "timeout", "5");
			ftp("OP", "DELETE", "remote", "moved.txt");
			ftp("OP", "RMDIR", "dir", "sub");
			assertEquals(0, remote.getRoot().list().length);
			ftp("OP", "DISCONNECT");
		}
		finally
		{
			sshd.stop();
		}
	}
}
