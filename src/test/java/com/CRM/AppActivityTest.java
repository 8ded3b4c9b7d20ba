package com.CRM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

// Jobs 1-7: launch, resource update, page load, Back, background, notification, deep link
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
	/**
	 * The GUID the bundled service's info.xml is expected to carry.
	 */
	static final String GUID = "FF9ADCFB-C7C3-45D7-8863-433005DC797A";
	ActivityController<AppActivity> controller;

	AppActivity launch(Intent intent)
	{
		controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
		return controller.get();
	}

	static Service svc(AppActivity a)
	{
		return a.viewController.mainSvc;
	}

	static String lastJS(AppActivity a)
	{
		// null until the WebView has run any script.
		return shadowOf(svc(a).WebUI).getLastEvaluatedJavascript();
	}

	static void finishLoad(AppActivity a)
	{
		// Queued scripts only run after the page reports it has finished loading.
		shadowOf(svc(a).WebUI).getWebViewClient().onPageFinished(svc(a).WebUI, svc(a).URL);
	}

	// What the page does to ask for a command: loads crm24mobile://COMMAND?key=value&... (values URL-encoded)
	static boolean command(AppActivity a, String cmd, String... pairs) throws Exception
	{
		StringBuilder url = new StringBuilder("crm24mobile://" + cmd + "?");
		for (int i = 0; i < pairs.length; i += 2)
			url.append(pairs[i]).append('=').append(java.net.URLEncoder.encode(pairs[i + 1], "UTF-8")).append('&');
		return shadowOf(svc(a).WebUI).getWebViewClient().shouldOverrideUrlLoading(svc(a).WebUI, url.toString());
	}

	// Runs the main thread until the page's last script passes done, for at most ten seconds
	static String waitFor(AppActivity a, java.util.function.Predicate<String> done) throws Exception
	{
		for (int i = 0; i < 400 && !done.test(lastJS(a)); i++)
		{
			Thread.sleep(25);
			// Each round runs whatever is waiting on the main looper, such as scripts posted from
			// other threads, so 400 rounds of 25 ms bound the wait.
			ShadowLooper.idleMainLooper();
		}
		return lastJS(a);
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void launchCreatesServiceInstallsResourcesAndLoadsThePage() throws Exception
	{
		AppActivity a = launch(new Intent(Intent.ACTION_MAIN));
		File dir = new File(a.getFilesDir(), "MainSvc");
		assertTrue(new File(dir, "info.xml").exists());
		assertEquals("body { margin: 0; }\n", read(new File(dir, "CACHE/main.css")));
		assertTrue(new File(dir, "CACHE/Data/settings.json").exists());
		assertTrue(new File(dir, "Data/settings.json").exists());
		assertEquals(GUID, svc(a).GUID);
		// Expects the launch to have saved a non-empty AppPrefs ID.
		assertFalse(Glb.getDevNotifID().isEmpty());
		assertEquals("http://mobile-crm.example/crm/crm.aspx", shadowOf(svc(a).WebUI).getLastLoadedUrl());
		// Expects the WebUI to be placed in the activity's container view.
		assertSame(a.findViewById(R.id.container), svc(a).WebUI.getParent());

		// a later launch loads the service from info.xml, where URL_PROFILO overrides the URL
		svc(a).Settings.put("URL_PROFILO", "http://profile.example/crm.aspx");
		assertTrue(svc(a).writeToXml());
		controller.destroy();
		AppActivity b = launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(GUID, svc(b).GUID);
		assertEquals("http://profile.example/crm.aspx", shadowOf(svc(b).WebUI).getLastLoadedUrl());
	}

	@Test
	public void laterLaunchReinstallsChangedFilesAndRemovesGoneOnes() throws Exception
	{
		AppActivity a = launch(new Intent(Intent.ACTION_MAIN));
		File dir = new File(a.getFilesDir(), "MainSvc");
		controller.destroy();
		File status = new File(dir, "CacheStatus.xml");
		// Makes one installed entry look stale by changing its HASH from A1 to A0. It also adds a
		// non-dynamic entry for a file the package no longer has, and a dynamic entry written just
		// now.
		String xml = read(status).replace("HASH=\"A1\"", "HASH=\"A0\"").replace("</Cache>",
			"<File Dynamic=\"false\" HASH=\"Z\" LastWriteTime=\"2020-01-01 00:00:00.000\" Path=\"old/gone.txt\" Size=\"1\"/>"
			+ "<File Dynamic=\"true\" HASH=\"Z\" LastWriteTime=\"" + Glb.DateToString(new java.util.Date()) + "\" Path=\"dyn.txt\" Size=\"1\"/></Cache>");
		try (FileWriter w = new FileWriter(status)) { w.write(xml); }
		new File(dir, "CACHE/old").mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "CACHE/old/gone.txt"))) { w.write("x"); }
		try (FileWriter w = new FileWriter(new File(dir, "CACHE/dyn.txt"))) { w.write("x"); }
		try (FileWriter w = new FileWriter(new File(dir, "CACHE/main.css"))) { w.write("stale"); }

		// Expects the next launch to rewrite the stale file, delete the gone file along with its
		// folder, keep the dynamic file, and save the status again to match.
		launch(new Intent(Intent.ACTION_MAIN));
		assertEquals("body { margin: 0; }\n", read(new File(dir, "CACHE/main.css")));
		assertFalse(new File(dir, "CACHE/old").exists());
		assertTrue(new File(dir, "CACHE/dyn.txt").exists());
		xml = read(status);
		assertTrue(xml.contains("HASH=\"A1\""));
		assertFalse(xml.contains("gone.txt"));
		assertTrue(xml.contains("dyn.txt"));
	}

	@Test
	public void pageLoadRunsPendingJSAfterFinishAndShowsFailures()
	{
		AppActivity a = launch(new Intent(Intent.ACTION_MAIN));
		WebViewClient client = shadowOf(svc(a).WebUI).getWebViewClient();
		client.onPageStarted(svc(a).WebUI, svc(a).URL, null);
		// A script sent between the start and the finish of a load is held back until
		// onPageFinished.
		svc(a).ExecuteJS("first()");
		assertNull(lastJS(a));
		client.onPageFinished(svc(a).WebUI, svc(a).URL);
		assertEquals("first()", lastJS(a));

		// A load error is expected to show its description in a dialog titled with the app name.
		client.onReceivedError(svc(a).WebUI, -2, "Host not found", svc(a).URL);
		ShadowAlertDialog box = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Host not found", box.getMessage());
		assertEquals(a.getString(R.string.app_name), box.getTitle());
	}

	@Test
	public void backAndBackgroundReachThePage()
	{
		AppActivity a = launch(new Intent(Intent.ACTION_MAIN));
		finishLoad(a);
		// Back goes to the page, and the activity is expected not to finish.
		a.onBackPressed();
		assertTrue(lastJS(a).contains("OnBackButton()"));
		assertFalse(a.isFinishing());
		controller.pause().stop();
		assertTrue(lastJS(a).startsWith("new IDEvent(\"ENTERBACKGROUND\""));
		controller.restart();
		assertTrue(lastJS(a).startsWith("new IDEvent(\"EXITBACKGROUND\""));
	}

	static Intent notification(String guid)
	{
		return new Intent("com.progamma.notification.RECEIVE").putExtra("guid", guid).putExtra("title", "T")
			.putExtra("message", "it's here").putExtra("payload", "{\"id\":7}");
	}

	@Test
	public void notificationTapReachesThePageOnlyForItsService()
	{
		AppActivity a = launch(notification(GUID));
		finishLoad(a);
		// JSONObject.quote leaves the apostrophe as it is but escapes the quotes inside the
		// payload.
		assertEquals("new IDEvent(\"NOTIFICATION\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"T\", \"it's here\", \"{\\\"id\\\":7}\");", lastJS(a));
		// A notification for another GUID must not reach the page; a new one for this GUID does.
		controller.newIntent(notification("00000000-0000-0000-0000-000000000000").putExtra("title", "other"));
		assertFalse(lastJS(a).contains("other"));
		controller.newIntent(notification(GUID).putExtra("title", "again"));
		assertTrue(lastJS(a).contains("again"));
	}

	@Test
	public void deepLinkShowsTheMainServiceOrSaysInvalid()
	{
		// The GUID is matched regardless of case, so a lowercase link opens with no dialog.
		AppActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("crm24mobile://STARTSVC?GUID=" + GUID.toLowerCase())));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A wrong GUID, a misspelt command and a missing GUID are each expected to give the
		// Invalid URL dialog.
		for (String url : new String[] { "crm24mobile://STARTSVC?GUID=ABC", "crm24mobile://START_SVC?GUID=" + GUID, "crm24mobile://STARTSVC" })
		{
			ShadowAlertDialog.reset();
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			assertEquals(url, "Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}
}
