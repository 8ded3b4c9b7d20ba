/*
 * Tests send page commands through AppActivityTest.command, idle the main looper and compare the
 * last JavaScript the activity ran with an IDEvent call built by ev. Before each test, launch
 * builds a fresh, fully loaded activity, and its shadow sa records the activities started for a
 * result. Each test answers those activities by passing a result code and intent back through
 * receiveResult. The barcode helpers share the started field, so result must follow the scanner
 * call it answers.
 */
package com.CRM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

// Jobs 8, 12-15, 19, 20: the page's commands and the device jobs they start
@RunWith(RobolectricTestRunner.class)
public class CommandsTest
{
	AppActivity a;
	ShadowActivity sa;

	/**
	 * Runs before each test, so a, sa and the page's state are never carried from one test to the
	 * next.
	 */
	@Before
	public void launch()
	{
		a = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		sa = shadowOf(a);
		AppActivityTest.finishLoad(a);
	}

	/**
	 * Asserts that the helper returns true for this command and its key/value pairs, so a command
	 * it rejects fails the test at once.
	 */
	void command(String cmd, String... pairs) throws Exception
	{
		assertTrue(AppActivityTest.command(a, cmd, pairs));
	}

	String event()
	{
		// Idling first runs the work that the command or a result callback posted, so the
		// JavaScript read next includes the event it produced.
		shadowOf(Looper.getMainLooper()).idle();
		return AppActivityTest.lastJS(a);
	}

	static String ev(String type, String... pars)
	{
		// Builds the exact event text: the type, four fixed arguments, then one argument per par,
		// quoted, or the bare word null. For example, ev("CAMERA", "a.jpg") gives new
		// IDEvent("CAMERA", "", null, RD3_Glb.EVENT_ACTIVE, "", "a.jpg"); and pars are not
		// escaped.
		StringBuilder s = new StringBuilder("new IDEvent(\"" + type + "\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\"");
		for (String p : pars)
			s.append(", ").append(p == null ? "null" : "\"" + p + "\"");
		return s.append(");").toString();
	}

	@Test
	public void otherUrlsLoadAsUsual()
	{
		// The client returns false for this URL, so the web view loads it itself rather than
		// handling it as a command.
		assertFalse(shadowOf(a.viewController.mainSvc.WebUI).getWebViewClient().shouldOverrideUrlLoading(a.viewController.mainSvc.WebUI, "http://mobile-crm.example/next.aspx"));
	}

	/**
	 * Written by scanner and read by result, it holds the intent and request code of the last scan
	 * the activity started.
	 */
	ShadowActivity.IntentForResult started;

	// The page asks for a scan; the scanner starts and its camera is configured
	BarCodeScanner scanner(String... pairs) throws Exception
	{
		command("BARCODE_SCAN", pairs);
		started = sa.getNextStartedActivityForResult();
		assertEquals(BarCodeScanner.ACTION_SCAN, started.intent.getAction());
		// The scan request must use code 3, and result hands started.intent back so that the
		// activity can match it.
		assertEquals(3, started.requestCode);
		// The scanner is built from a copy of the started intent, so extras such as formats and
		// useShutter reach it.
		BarCodeScanner scanner = Robolectric.buildActivity(BarCodeScanner.class, new Intent(started.intent)).setup().get();
		// Calling the surface callbacks by hand opens the camera and starts the preview at 240 by
		// 320, the size of the frames fed below.
		scanner.surfaceCreated(scanner.PreviewLayer.getHolder());
		scanner.surfaceChanged(scanner.PreviewLayer.getHolder(), 0, 240, 320);
		assertTrue(scanner.Capturing);
		return scanner;
	}

	// The scanner's result back to the page
	String result(BarCodeScanner scanner)
	{
		// Hands the scanner's own result code and intent to the activity under the scan's intent,
		// then reads the event it posts.
		sa.receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		return event();
	}

	@Test
	public void barcodeScanDecodesAPreviewFrameAndCancelGivesEmptyValues() throws Exception
	{
		// With one camera registered, the scanner can open camera 0 under Robolectric.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// the QR code as the camera's Y plane
		BitMatrix m = new QRCodeWriter().encode("CRM-42", BarcodeFormat.QR_CODE, 240, 320);
		// The frame is sized as a YUV 4:2:0 buffer: 240 × 320 = 76800 luma bytes plus half as many
		// for chroma, which gives 115200. Only the luma plane is filled, with dark modules as 0
		// and light ones as 255, and the chroma stays zero.
		byte[] qr = new byte[240 * 320 * 3 / 2];
		for (int y = 0; y < 320; y++)
			for (int x = 0; x < 240; x++)
				qr[y * 240 + x] = (byte)(m.get(x, y) ? 0 : 255);

		BarCodeScanner scanner = scanner("formats", "0x01");
		// The formats value 0x01 must map to QR_CODE.
		assertEquals(BarCodeScanner.QR_CODE, scanner.Formats);
		// An all-zero frame of the same size decodes to nothing, so the scanner keeps running.
		shadowOf(scanner.CaptureDevice).invokePreviewCallback(new byte[qr.length]);
		assertFalse(scanner.isFinishing());
		shadowOf(scanner.CaptureDevice).invokePreviewCallback(qr);
		assertEquals(ev("BARCODE", "CRM-42", null), result(scanner));

		// With formats 0x20, the same QR frame gives no result and the scanner stays open.
		scanner = scanner("formats", "0x20");
		shadowOf(scanner.CaptureDevice).invokePreviewCallback(qr);
		assertFalse(scanner.isFinishing());

		// With useShutter, frames are ignored until ScanButton is clicked, and then the next frame
		// is decoded.
		scanner = scanner("useShutter", "true");
		// The first child of the content view is the BarCodeViewController that holds the buttons.
		BarCodeViewController view = (BarCodeViewController)((android.view.ViewGroup)scanner.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(scanner.CaptureDevice).invokePreviewCallback(qr);
		assertFalse(scanner.isFinishing());
		view.ScanButton.performClick();
		shadowOf(scanner.CaptureDevice).invokePreviewCallback(qr);
		assertEquals(ev("BARCODE", "CRM-42", null), result(scanner));

		// With no extras, there is no scan button, and cancelling reports BARCODE with both values
		// null.
		scanner = scanner();
		view = (BarCodeViewController)((android.view.ViewGroup)scanner.findViewById(android.R.id.content)).getChildAt(0);
		assertNull(view.ScanButton);
		view.CancelButton.performClick();
		assertEquals(ev("BARCODE", null, null), result(scanner));
	}

	@Test
	public void pictureFromCameraOrLibraryIsKeptInData() throws Exception
	{
		command("NAVIGATOR_CAMERA_GETPICTURE", "source", "CAMERA");
		ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		// The capture intent's EXTRA_OUTPUT must point into MainSvc/Data under the files
		// directory.
		File shot = new File(((Uri)started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(a.getFilesDir(), "MainSvc/Data"), shot.getParentFile());
		// The test writes the file as the camera app would, then reports RESULT_OK with no data
		// intent, and the event carries only the file name.
		try (FileWriter w = new FileWriter(shot)) { w.write("jpeg"); }
		sa.receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(ev("CAMERA", shot.getName()), event());

		command("NAVIGATOR_CAMERA_GETPICTURE", "source", "LIBRARY");
		started = sa.getNextStartedActivityForResult();
		// The library source uses request code 2, and the picked stream is registered with the
		// shadow resolver for the activity to copy.
		assertEquals(2, started.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/5");
		shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("picked".getBytes()));
		sa.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// Splitting the event on quotes puts the first argument after the fixed ones at index 7;
		// that argument is the name the activity chose for the copy.
		String name = event().split("\"")[7];
		assertEquals("picked", new String(Files.readAllBytes(new File(a.getFilesDir(), "MainSvc/Data/" + name).toPath())));

		command("NAVIGATOR_CAMERA_GETPICTURE", "source", "CAMERA");
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancelled capture reports an empty name, not null.
		assertEquals(ev("CAMERA", ""), event());
	}

	@Test
	public void geolocationReachesThePageOrOpensTheSettings() throws Exception
	{
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager)a.getSystemService(Context.LOCATION_SERVICE);
		// With both providers disabled, watching opens the location settings screen with request
		// code 4.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		command("NAVIGATOR_GEOLOCATION_WATCHPOSITION");
		ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
		assertEquals(4, started.requestCode);

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is enabled before the settings screen returns RESULT_CANCELED, so the watch goes on
		// by provider state rather than by the result code.
		sa.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(45.5);
		l.setLongitude(9.25);
		l.setAccuracy(5);
		l.setTime(1000);
		shadowOf(lm).simulateLocation(l);
		// The location comes back as latitude, longitude, accuracy formatted as float (5.0) and
		// time in milliseconds.
		assertEquals(ev("GEOLOCATION", "45.5", "9.25", "5.0", "1000"), event());
	}

	@Test
	public void permissionGrantedAtOnceOrAskedAndDenied() throws Exception
	{
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		command("CHECK_PERMISSION", "permission", Manifest.permission.CAMERA);
		// A permission that is already granted is answered at once, with no request.
		assertEquals(ev("PERMISSION", Manifest.permission.CAMERA, "GRANTED"), event());

		command("CHECK_PERMISSION", "permission", Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, req.requestedPermissions);
		// The denial is fed back with the request's own code and permissions, as the platform
		// would send it.
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(ev("PERMISSION", Manifest.permission.ACCESS_FINE_LOCATION, "DENIED"), event());
	}

	@Test
	public void soundIsPlayedAndReleased() throws Exception
	{
		final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
		// The listener captures the shadow of the player the command creates, and each data source
		// reports 100 ms of duration and no preparation delay.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		command("PLAY_SOUND", "data", Base64.encodeToString(new byte[] { 1, 2, 3, 4 }, Base64.DEFAULT));
		assertEquals(ShadowMediaPlayer.State.STARTED, created[0].getState());
		// One second passes the 100 ms duration, so playback completes and the player must reach
		// END, that is, be released.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, created[0].getState());
	}

	@Test
	public void restartSetsTheAlarm() throws Exception
	{
		// A launch whose intent has activity flags, as a launcher or notification gives
		a = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup().get();
		AppActivityTest.finishLoad(a);
		final int[] exit = { -1 };
		SecurityManager old = System.getSecurityManager();
		// checkExit records the status and throws, so the System.exit call made by RESTART does
		// not end the JVM. checkPermission allows everything else.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkExit(int status) { exit[0] = status; throw new SecurityException("exit"); }
			public void checkPermission(Permission perm) { }
		});
		try
		{
			command("RESTART");
		}
		finally
		{
			// Restored in finally, so later tests never run under this manager.
			System.setSecurityManager(old);
		}
		// RESTART must exit with status 2.
		assertEquals(2, exit[0]);
		AlarmManager am = (AlarmManager)a.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's PendingIntent must hold an intent that starts AppActivity
		// again.
		Intent again = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AppActivity.class.getName(), again.getComponent().getClassName());
	}
}
