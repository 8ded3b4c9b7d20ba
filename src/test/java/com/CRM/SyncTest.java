/*
 * Tests run SYNC_START against a SyncServer on a free loopback port, loaded from data.xml, and
 * read the page database through the AndroidShell interface. ExecuteQuery on that interface
 * returns rows as JSON arrays headed by the column names. start brings up the server and a loaded
 * activity before each test, and stop shuts the server after it. createDB builds the tables a sync
 * works on, and sync marks the page with waiting() and returns the next JavaScript that differs,
 * which is the SYNC event.
 */
package com.CRM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;

// Job 16: sync with the CRM server (the stand-in in stubs/syncserver) through the page's command
@RunWith(RobolectricTestRunner.class)
public class SyncTest
{
	/**
	 * The tests read its requests count to see how many rounds a sync took.
	 */
	SyncServer server;
	String url;
	AppActivity a;
	AndroidShell sh;

	@Before
	public void start() throws Exception
	{
		server = new SyncServer(new File("stubs/syncserver/data.xml"));
		// start(0) lets the OS pick a port and returns it.
		url = "http://127.0.0.1:" + server.start(0) + "/sync";
		a = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		AppActivityTest.finishLoad(a);
		// This is the same interface object the page's JavaScript calls.
		sh = (AndroidShell)shadowOf(a.viewController.mainSvc.WebUI).getJavascriptInterface(AndroidShell.interfaceName);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	// The page's database, as the page makes it
	void createDB(String db)
	{
		sh.OpenDatabase(db, "", "", 1);
		sh.ExecuteQuery(db, "CREATE TABLE CUSTOMERS (ID INTEGER PRIMARY KEY, NAME TEXT, CITY TEXT)", null);
		sh.ExecuteQuery(db, "CREATE TABLE ZZ_SYNC (ID INTEGER PRIMARY KEY, DNA TEXT, STATUS TEXT, CONTENT TEXT, DOCDOM TEXT, TS TEXT)", null);
		// ZZ_SYNC starts with a single row whose DNA is '0', and the tests check whether it
		// changes.
		sh.ExecuteQuery(db, "INSERT INTO ZZ_SYNC VALUES (1, '0', '.', '', '', '')", null);
	}

	// Starts a sync as the page does and waits for its SYNC event
	String sync(String db, String password, String... more) throws Exception
	{
		// Setting the last JavaScript to waiting() keeps waitFor from returning an event left by
		// an earlier step.
		a.viewController.mainSvc.ExecuteJS("waiting()");
		// The fixed pairs come first, then extras such as MAXDOCS or RESYNC.
		List<String> pairs = new ArrayList<String>(Arrays.asList("URL", url, "USERNAME", "demo", "PASSWORD", password, "DB", db));
		pairs.addAll(Arrays.asList(more));
		AppActivityTest.command(a, "SYNC_START", pairs.toArray(new String[0]));
		return AppActivityTest.waitFor(a, js -> !js.equals("waiting()"));
	}

	static String syncEvent(String ok, int docs, int changes)
	{
		// Builds the SYNC event: the ok flag, "0", main.CUSTOMERS only when ok is "1", the
		// document count, two nulls and the change count. For example, syncEvent("0", 0, 0) gives
		// …, "0", "0", "", 0, null, null, 0);
		return "new IDEvent(\"SYNC\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"" + ok + "\", \"0\", \"" + (ok.equals("1") ? "main.CUSTOMERS" : "") + "\", " + docs + ", null, null, " + changes + ");";
	}

	@Test
	public void syncAppliesTheServersVariationsAndSendsTheClients() throws Exception
	{
		createDB("crm");
		// The first sync gets 5 documents with 11 changes, leaving customers 2 and 3 and one
		// ZZ_SYNC row with DNA "5".
		assertEquals(syncEvent("1", 5, 11), sync("crm", "demo"));
		assertEquals("[[\"ID\",\"NAME\",\"CITY\"],[2,\"Verdi\",\"Genova\"],[3,\"Neri\",null]]", sh.ExecuteQuery("crm", "SELECT * FROM CUSTOMERS ORDER BY ID", null));
		assertEquals("[[\"DNA\",\"DOCDOM\",\"CONTENT\"],[\"5\",\"CRM\",\"5\"]]", sh.ExecuteQuery("crm", "SELECT DNA, DOCDOM, CONTENT FROM ZZ_SYNC", null));

		// the page's own variation goes to the server, and from there to a second client
		sh.ExecuteQuery("crm", "INSERT INTO CUSTOMERS VALUES (4, 'Blu', 'Roma')", null);
		// The row is queued as an insert (status I), and its content, a <do> element with P1 to
		// P3, is bound through the ? parameter from a JSON array.
		sh.ExecuteQuery("crm", "INSERT INTO ZZ_SYNC (ID, DNA, STATUS, CONTENT) VALUES (2, 'main.CUSTOMERS', 'I', ?)", "[\"<do P1=\\\"4\\\" P2=\\\"Blu\\\" P3=\\\"Roma\\\"/>\"]");
		assertEquals(syncEvent("1", 1, 3), sync("crm", "demo"));
		// After sending, the queued row is gone and ZZ_SYNC is back to one row.
		assertEquals("[[\"COUNT(*)\"],[1]]", sh.ExecuteQuery("crm", "SELECT COUNT(*) FROM ZZ_SYNC", null));
		createDB("second");
		sync("second", "demo");
		assertEquals("[[\"ID\",\"NAME\"],[2,\"Verdi\"],[3,\"Neri\"],[4,\"Blu\"]]", sh.ExecuteQuery("second", "SELECT ID, NAME FROM CUSTOMERS ORDER BY ID", null));

		// a class asked again comes from the start
		sh.ExecuteQuery("crm", "DELETE FROM CUSTOMERS", null);
		// The table is emptied first, so the rows seen after RESYNC come from a full fetch of the
		// class.
		sync("crm", "demo", "RESYNC", "CUSTOMERS");
		assertEquals("[[\"ID\"],[2],[3],[4]]", sh.ExecuteQuery("crm", "SELECT ID FROM CUSTOMERS ORDER BY ID", null));

		// SYNC_STATUS after the end
		AppActivityTest.command(a, "SYNC_STATUS");
		// Only the start of the SYNC_STATUS answer is checked: "1.0" followed by JSON with a
		// server key.
		assertTrue(AppActivityTest.lastJS(a).startsWith("new IDEvent(\"SYNCSTATUS\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"1.0\", \"{\\\"server\\\": "));
	}

	@Test
	public void wrongPasswordFailsAndChangesNothing() throws Exception
	{
		createDB("crm");
		assertEquals(syncEvent("0", 0, 0), sync("crm", "wrong"));
		// A rejected password leaves CUSTOMERS empty and DNA at "0".
		assertEquals("[]", sh.ExecuteQuery("crm", "SELECT * FROM CUSTOMERS", null));
		assertEquals("[[\"DNA\"],[\"0\"]]", sh.ExecuteQuery("crm", "SELECT DNA FROM ZZ_SYNC", null));
	}

	@Test
	public void anAnswerThatIsNoSyncDocumentEndsTheSyncAsFailed() throws Exception
	{
		// a page that is not the sync server, a proxy's for one, answers
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			try (OutputStream os = ex.getResponseBody()) { os.write("<html>Service unavailable</html>".getBytes()); }
		});
		page.start();
		url = "http://127.0.0.1:" + page.getAddress().getPort() + "/sync";
		createDB("crm");
		try
		{
			assertEquals(syncEvent("0", 0, 0), sync("crm", "demo"));
		}
		finally
		{
			page.stop(0);
		}
	}

	@Test
	public void fewMaxDocsTakeSeveralRoundsAndPrecountGivesTheTotal() throws Exception
	{
		createDB("crm");
		assertEquals(syncEvent("1", 5, 11), sync("crm", "demo", "MAXDOCS", "2", "PRECOUNT", "true"));
		// Five documents at two per round take three requests, while the event still reports the
		// full 5 documents and 11 changes.
		assertEquals(3, server.requests);
		assertEquals("[[\"ID\"],[2],[3]]", sh.ExecuteQuery("crm", "SELECT ID FROM CUSTOMERS ORDER BY ID", null));
	}
}
