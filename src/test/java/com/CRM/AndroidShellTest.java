/*
 * Launches the app under Robolectric and takes the object the main service's WebUI exposes to page
 * scripts, then calls it the way the page would. It expects SQLite answers as JSON text, with the
 * column names as the first row, "" for a statement that returns no rows, and an error as a quoted
 * string. It also checks that queued scripts come out first in, first out, and which paths the
 * file provider will serve.
 */
package com.CRM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Jobs 9, 11 and 18: the page's SQLite and pending JS through the bridge, files for other apps
@RunWith(RobolectricTestRunner.class)
public class AndroidShellTest
{
	AppActivity a;
	AndroidShell sh;

	@Before
	public void launch()
	{
		a = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The bridge object is looked up by the name it is registered under.
		sh = (AndroidShell)shadowOf(a.viewController.mainSvc.WebUI).getJavascriptInterface(AndroidShell.interfaceName);
	}

	@Test
	public void sqliteThroughTheBridge()
	{
		String path = sh.OpenDatabase("crm", "", "", 1);
		assertTrue(new File(path).exists());
		// Parameters may come as a JSON array or as an array-like object with numeric keys and
		// length; null becomes SQL NULL.
		assertEquals("", sh.ExecuteQuery("crm", "CREATE TABLE T (ID INTEGER, NAME TEXT, AMOUNT REAL)", null));
		assertEquals("", sh.ExecuteQuery("crm", "INSERT INTO T VALUES (?, ?, ?)", "[1, \"a \\\"q\\\"\", 1.5]"));
		assertEquals("", sh.ExecuteQuery("crm", "INSERT INTO T VALUES (?, ?, ?)", "{\"0\": 2, \"1\": null, \"2\": 3, \"length\": 3}"));
		// Reports the rows changed by the last statement alone: one insert gives 1.
		assertEquals(1, sh.RowsAffected("crm"));
		// The integer 3 stored in the REAL column reads back as 3.0.
		assertEquals("[[\"ID\",\"NAME\",\"AMOUNT\"],[1,\"a \\\"q\\\"\",1.5],[2,null,3.0]]", sh.ExecuteQuery("crm", "SELECT * FROM T ORDER BY ID", null));
		assertEquals("[[\"NAME\"],[\"a \\\"q\\\"\"]]", sh.ExecuteQuery("crm", "SELECT NAME FROM T WHERE ID = ?", "[1]"));
		assertEquals("[]", sh.ExecuteQuery("crm", "SELECT * FROM T WHERE ID = ?", "[9]"));
		// A blob comes back as base64: the bytes 01 02 become AQI=.
		assertEquals("[[\"B\"],[\"AQI=\"]]", sh.ExecuteQuery("crm", "SELECT X'0102' AS B", null));

		sh.BeginTransaction("crm");
		// Ending the transaction without a commit rolls back this DELETE, so the two rows are
		// still there below, while the committed UPDATE stays.
		sh.ExecuteQuery("crm", "DELETE FROM T", "{}");
		assertEquals(2, sh.RowsAffected("crm"));
		sh.EndTransaction("crm");
		sh.BeginTransaction("crm");
		sh.ExecuteQuery("crm", "UPDATE T SET NAME = 'b' WHERE ID = 2", null);
		sh.CommitTransaction("crm");
		sh.EndTransaction("crm");
		assertEquals("[[\"ID\",\"NAME\"],[1,\"a \\\"q\\\"\"],[2,\"b\"]]", sh.ExecuteQuery("crm", "SELECT ID, NAME FROM T ORDER BY ID", null));

		assertTrue(sh.ExecuteQuery("crm", "SELECT * FROM MISSING", null).contains("no such table"));
		assertTrue(sh.ExecuteQuery("crm", "DROP", null).startsWith("\""));
		sh.CloseDatabase("crm");
		// After CloseDatabase the same name no longer answers a query with "".
		assertNotEquals("", sh.ExecuteQuery("crm", "SELECT 1", null));
	}

	@Test
	public void pendingJSIsFetchedInOrder()
	{
		// No page has finished loading here, so each script waits in the queue until PendingJS
		// takes it; an empty queue gives "".
		a.viewController.mainSvc.ExecuteJS("one()");
		a.viewController.mainSvc.ExecuteJS("two()");
		assertEquals("one()", sh.PendingJS());
		assertEquals("two()", sh.PendingJS());
		assertEquals("", sh.PendingJS());
	}

	@Test
	public void providerServesFilesReadOnlyAndRefusesOtherPaths() throws Exception
	{
		// The provider maps the path after the authority to a file. A file under the service's
		// Data/ folder is readable, but the preferences file, given directly or through a .. step,
		// must fail with FileNotFoundException.
		Robolectric.setupContentProvider(TempFileProvider.class, TempFileProvider.AUTHORITY);
		File f = new File(a.getFilesDir(), "MainSvc/Data/doc.txt");
		try (FileWriter w = new FileWriter(f)) { w.write("shared"); }
		try (InputStream in = a.getContentResolver().openInputStream(Uri.parse("content://" + TempFileProvider.AUTHORITY + "/" + f.getAbsolutePath())))
		{
			assertEquals("shared", new String(in.readAllBytes(), "UTF-8"));
		}
		String[] refused = { "/" + a.getFilesDir().getParent() + "/shared_prefs/AppPrefs.xml", "/" + a.getFilesDir().getPath() + "/../shared_prefs/AppPrefs.xml" };
		for (String path : refused)
		{
			try
			{
				a.getContentResolver().openInputStream(Uri.parse("content://" + TempFileProvider.AUTHORITY + "/" + path)).close();
				fail(path);
			}
			catch (FileNotFoundException e) { }
		}
	}
}
