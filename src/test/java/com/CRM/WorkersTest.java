/*
 * A single test runs the main activity and a WorkerService in one JVM, and calls Glb.init with the
 * activity or the service before each call made from that side. It checks that StartWorker loads
 * the worker's off-screen page, that the script and messages reach that page as evaluated
 * JavaScript, and that messages and commands from the worker appear in the main page only after
 * the main looper runs.
 */
package com.CRM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Jobs 10 and 8 (from a worker): one JVM holds both processes; Glb.init says which one runs
@RunWith(RobolectricTestRunner.class)
public class WorkersTest
{
	@Test
	public void workerRunsItsScriptAndTalksWithTheMainPage()
	{
		AppActivity a = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		AppActivityTest.finishLoad(a);
		AndroidShell sh = (AndroidShell)shadowOf(a.viewController.mainSvc.WebUI).getJavascriptInterface(AndroidShell.interfaceName);

		// the worker's process: its own view controller and an off-screen page
		WorkerService ws = Robolectric.buildService(WorkerService.class).create().get();
		IDWebView workerPage = ws.viewController.mainSvc.WebUI;
		// The worker page is not attached to any view, and it loads the same URL as the main page.
		assertNull(workerPage.getParent());
		assertEquals(a.viewController.mainSvc.URL, shadowOf(workerPage).getLastLoadedUrl());
		// Binding to WorkerService hands the activity the service's own binder.
		shadowOf(a.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(a, WorkerService.class), ws.onBind(null));

		Glb.init(a);
		int id = sh.StartWorker("http://mobile-crm.example/crm/worker.js");
		assertTrue(id > 0);
		// A second start while a worker runs returns 0.
		assertEquals(0, sh.StartWorker("http://mobile-crm.example/crm/other.js"));
		shadowOf(Looper.getMainLooper()).idle();
		// Finishing the page load by hand is what makes the worker evaluate importScripts for its
		// script.
		shadowOf(workerPage).getWebViewClient().onPageFinished(workerPage, shadowOf(workerPage).getLastLoadedUrl());
		assertEquals("importScripts('http://mobile-crm.example/crm/worker.js');", shadowOf(workerPage).getLastEvaluatedJavascript());

		sh.SendMessageToWorker(id, "{\"n\":1}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("notifyonmessage({\"n\":1});", shadowOf(workerPage).getLastEvaluatedJavascript());

		// the worker's page answers and asks the main process for a command
		AndroidShell wsh = (AndroidShell)shadowOf(workerPage).getJavascriptInterface(AndroidShell.interfaceName);
		Glb.init(ws);
		wsh.SendMessageToMain("'done'");
		Glb.init(a);
		shadowOf(Looper.getMainLooper()).idle();
		// The quotes in 'done' arrive escaped, followed by the worker's id.
		assertEquals("notifyonmessage(\\'done\\', " + id + ")", AppActivityTest.lastJS(a));

		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Glb.init(ws);
		assertTrue(shadowOf(workerPage).getWebViewClient().shouldOverrideUrlLoading(workerPage, "crm24mobile://CHECK_PERMISSION?permission=" + Manifest.permission.CAMERA));
		// The worker's command is taken (true), but its event does not go to the worker page; it
		// reaches the main page after the looper runs.
		assertNotEquals(CommandsTest.ev("PERMISSION", Manifest.permission.CAMERA, "GRANTED"), shadowOf(workerPage).getLastEvaluatedJavascript());
		Glb.init(a);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CommandsTest.ev("PERMISSION", Manifest.permission.CAMERA, "GRANTED"), AppActivityTest.lastJS(a));

		// Stopping an unknown id returns false, and after a stop the next worker gets a larger id.
		assertFalse(sh.StopWorker(id + 1));
		assertTrue(sh.StopWorker(id));
		assertTrue(sh.StartWorker("http://mobile-crm.example/crm/other.js") > id);
	}
}
