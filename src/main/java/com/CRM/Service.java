package com.CRM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A service of the shell: its folder (Path) with info.xml, the cache status and Data/, the page it
 * shows (URL, or the setting URL_PROFILO) and the commands that page can ask for. A command is a
 * public method named in capitals with one HashMap argument; its answer is a page event.
 */
public class Service
{
	/**
	 * Used as a plain prefix, as in Path + "info.xml", so it must end with a separator.
	 */
	public String Path;
	public String GUID;
	public String Name;
	/**
	 * Parsed with Integer.parseInt, so a missing or non-numeric Type attribute throws; the
	 * constructor then stops, and URL and Settings are left unread.
	 */
	public int Type;
	public String URL;
	/**
	 * Filled from the Setting elements as Name to Value; when two elements share a name, the one
	 * read last wins.
	 */
	public HashMap<String, String> Settings = new HashMap<String, String>();
	/**
	 * Stays null until the first show call creates it.
	 */
	public IDWebView WebUI;

	/**
	 * The file the camera was told to write into; it is set by the camera branch of
	 * NAVIGATOR_CAMERA_GETPICTURE and cleared once the result is handled.
	 */
	private File CameraFile;
	/**
	 * Kept so that a second watch request removes the first listener before registering a new one.
	 */
	private LocationListener GeoListener;
	/**
	 * Left in place after its thread ends, so SYNC_STATUS can still report on the last run.
	 */
	private SyncService Sync;
	private Thread SyncThread;
	/**
	 * Created on the first FTP command and reused, so a CONNECT holds for the commands that follow
	 * it.
	 */
	private IDFTP Ftp;

	/**
	 * Leaves every field null or zero except the empty Settings map; the caller fills them in.
	 */
	public Service()
	{
	}

	public Service(String path)
	{
		Path = path;
		try
		{
			// DOM getAttribute returns an empty string for a missing attribute, so a missing GUID,
			// Name or URL gives "" rather than null.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path + "info.xml")).getDocumentElement();
			GUID = root.getAttribute("GUID");
			Name = root.getAttribute("Name");
			Type = Integer.parseInt(root.getAttribute("Type"));
			URL = root.getAttribute("URL");
			// getElementsByTagName matches Setting elements at any depth under the root, not only
			// direct children.
			NodeList list = root.getElementsByTagName("Setting");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element s = (Element)list.item(i);
				Settings.put(s.getAttribute("Name"), s.getAttribute("Value"));
			}
		}
		catch (Exception e)
		{
			// The failure is only logged; the caller gets an object filled up to the step that
			// failed.
			Glb.DLog("[Service::Service] Can't read " + path + "info.xml: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Writes doc to file with an identity transform, returning false instead of throwing on any
	 * failure.
	 */
	private static boolean saveXml(Document doc, String file)
	{
		try
		{
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(file)));
			return true;
		}
		catch (Exception e)
		{
			Glb.DLog("[Service::saveXml] Can't write " + file + ": " + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Rebuilds the whole of info.xml from the fields, in the shape the path constructor reads, so
	 * a save followed by a load gives back GUID, Name, Type, URL and Settings. Settings are
	 * written in HashMap iteration order.
	 */
	public boolean writeToXml()
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("Service");
			doc.appendChild(root);
			root.setAttribute("GUID", GUID);
			root.setAttribute("Name", Name);
			root.setAttribute("Type", String.valueOf(Type));
			root.setAttribute("URL", URL);
			for (Map.Entry<String, String> s : Settings.entrySet())
			{
				Element x = doc.createElement("Setting");
				x.setAttribute("Name", s.getKey());
				x.setAttribute("Value", s.getValue());
				root.appendChild(x);
			}
			return saveXml(doc, Path + "info.xml");
		}
		catch (Exception e)
		{
			Glb.DLog("[Service::writeToXml] " + e.getLocalizedMessage());
			return false;
		}
	}

	// The installed page resources, by their path under CACHE/
	public void loadCacheStatus(HashMap<String, ShellFile> files)
	{
		// With no status file nothing is added, and the map keeps whatever it already held.
		File f = new File(Path + "CacheStatus.xml");
		if (!f.exists())
			return;
		try
		{
			// Each File element becomes a ShellFile keyed by its Path, so a later element with the
			// same Path replaces the earlier one; a parse error part way keeps the entries already
			// added.
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement().getElementsByTagName("File");
			for (int i = 0; i < list.getLength(); i++)
			{
				ShellFile sf = new ShellFile((Element)list.item(i));
				files.put(sf.Path, sf);
			}
		}
		catch (Exception e)
		{
			Glb.DLog("[Service::loadCacheStatus] " + e.getLocalizedMessage());
		}
	}

	/**
	 * Replaces the file with exactly the entries now in the map, so an entry removed from the map
	 * also disappears from CacheStatus.xml.
	 */
	public boolean saveCacheStatus(HashMap<String, ShellFile> files)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("Cache");
			doc.appendChild(root);
			for (ShellFile sf : files.values())
			{
				Element x = doc.createElement("File");
				sf.saveToXml(x);
				root.appendChild(x);
			}
			return saveXml(doc, Path + "CacheStatus.xml");
		}
		catch (Exception e)
		{
			Glb.DLog("[Service::saveCacheStatus] " + e.getLocalizedMessage());
			return false;
		}
	}

	// Creates the WebUI once, on the screen where theApp is an Activity, and loads the URL when it is
	// new or reload is asked
	public void show(boolean reload)
	{
		boolean created = WebUI == null;
		if (created)
		{
			WebUI = new IDWebView();
			// Only a screen's context has the container view; in a worker's process the WebUI is
			// created but never added to any layout.
			if (Glb.theApp instanceof Activity)
				((ViewGroup)((Activity)Glb.theApp).findViewById(R.id.container)).addView(WebUI, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// A call on an existing WebUI without reload keeps the page that is already loaded.
		if (created || reload)
			WebUI.setUrl(URL);
	}

	// The page runs on the main thread: scripts from other threads are posted to it
	public void ExecuteJS(final String script)
	{
		// A script called on the main thread runs at once, ahead of any scripts other threads have
		// posted that are still waiting. Posted scripts run in the order they were posted.
		if (Looper.myLooper() == Looper.getMainLooper())
			WebUI.ExecuteJS(script);
		else
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					WebUI.ExecuteJS(script);
				}
			});
	}

	// new IDEvent("TYPE", "", null, RD3_Glb.EVENT_ACTIVE, "", par1, par2, ...);
	private void FireEvent(String type, String... pars)
	{
		// JSONObject.quote makes each value a quoted and escaped JavaScript string. For example,
		// FireEvent("BARCODE", "12", null) gives new IDEvent("BARCODE", "", null,
		// RD3_Glb.EVENT_ACTIVE, "", "12", null);
		StringBuilder js = new StringBuilder("new IDEvent(" + JSONObject.quote(type) + ", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\"");
		for (String p : pars)
			js.append(", ").append(p == null ? "null" : JSONObject.quote(p));
		ExecuteJS(js.append(");").toString());
	}

	/**
	 * Returns def only when the key is absent or maps to null; a key sent with an empty value
	 * gives "", which a later Integer.parseInt rejects with an exception.
	 */
	private static String Par(HashMap params, String key, String def)
	{
		Object v = params.get(key);
		return v == null ? def : v.toString();
	}

	public String dbSQLiteDBPath(String name)
	{
		// Creates the databases folder first, so SQLite can create a new file at the returned
		// path.
		File f = Glb.theApp.getDatabasePath(name);
		Glb.createFolder(f.getParent());
		return f.getPath();
	}

	private void showMessage(String msg)
	{
		// Building the dialog needs an Activity context, so the only caller shows it only when
		// theApp is an Activity.
		AlertDialog box = new AlertDialog.Builder(Glb.theApp).create();
		box.setTitle(R.string.app_name);
		box.setMessage(msg);
		box.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener)null);
		box.show();
	}

	///////////////////////////////////////////////////////////
	// Page and application events
	///////////////////////////////////////////////////////////
	public void webViewDidStartLoad(IDWebView view, String url, Bitmap favicon)
	{
		Glb.DLog("[Service::webViewDidStartLoad] " + url);
	}

	public void webViewDidFinishLoad(IDWebView view, String url)
	{
		Glb.DLog("[Service::webViewDidFinishLoad] " + url);
	}

	public void didFailLoadWithError(IDWebView view, int errorCode, String description, String failingUrl)
	{
		Glb.DLog("[Service::didFailLoadWithError] " + errorCode + " " + description + " (" + failingUrl + ")");
		// In a worker's process the error is only logged.
		if (Glb.theApp instanceof Activity)
			showMessage(description);
	}

	public void enterBackground()
	{
		FireEvent("ENTERBACKGROUND");
	}

	public void exitBackground()
	{
		FireEvent("EXITBACKGROUND");
	}

	public void OnReceiveNotification(String title, String message, String payload)
	{
		// The three texts become par1 to par3 of the event, in this order.
		FireEvent("NOTIFICATION", title, message, payload);
	}

	public void OnBarcodeScanResult(String text, String message)
	{
		FireEvent("BARCODE", text, message);
	}

	public void OnCheckPermissionResult(String permission, String result)
	{
		FireEvent("PERMISSION", permission, result);
	}

	///////////////////////////////////////////////////////////
	// Commands
	///////////////////////////////////////////////////////////
	public void BARCODE_SCAN(HashMap params)
	{
		// setPackage keeps the intent inside this app, so the app's own scanner screen handles it.
		Intent intent = new Intent(BarCodeScanner.ACTION_SCAN).setPackage(Glb.theApp.getPackageName());
		// Integer.decode takes decimal or 0x hex, so "0x10" gives 16; a value that is not a number
		// throws out of the command, and BaseWebViewClient catches and logs it.
		intent.putExtra("formats", Integer.decode(Par(params, "formats", String.valueOf(BarCodeScanner.ANY_CODE))));
		// Only "true", in any case, turns on the Scan button; any other value gives false.
		intent.putExtra("useShutter", Boolean.parseBoolean(Par(params, "useShutter", "false")));
		((Activity)Glb.theApp).startActivityForResult(intent, 3);
	}

	// source CAMERA (result 1) or LIBRARY (result 2)
	public void NAVIGATOR_CAMERA_GETPICTURE(HashMap params)
	{
		// Any source other than LIBRARY, including no source at all, takes the camera branch.
		if (Par(params, "source", "CAMERA").equalsIgnoreCase("LIBRARY"))
		{
			// A null CameraFile tells imagePickerController that the Uri it receives must be
			// copied into Data/.
			CameraFile = null;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
			((Activity)Glb.theApp).startActivityForResult(intent, 2);
		}
		else
		{
			// The camera writes the photo straight into this file through EXTRA_OUTPUT.
			CameraFile = NewPictureFile();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(CameraFile));
			((Activity)Glb.theApp).startActivityForResult(intent, 1);
		}
	}

	private File NewPictureFile()
	{
		// The name comes from the current time in milliseconds, such as Data/IMG_123.jpg for 123.
		return new File(Path + "Data/IMG_" + System.currentTimeMillis() + ".jpg");
	}

	// Keeps the picture in Data/: the content of uri, or with no uri the camera's file
	public void imagePickerController(Uri uri)
	{
		File f = CameraFile;
		// The Uri's content is copied only when it is not the camera's own file; a null Uri, or
		// the camera file's Uri, uses CameraFile as it is.
		if (uri != null && (f == null || !uri.equals(Uri.fromFile(f))))
		{
			f = NewPictureFile();
			try
			{
				// CopyFile closes both streams; a false result or an exception from
				// openInputStream means no picture.
				if (!Glb.CopyFile(new FileOutputStream(f), Glb.theApp.getContentResolver().openInputStream(uri)))
					f = null;
			}
			catch (Exception e)
			{
				Glb.DLog("[Service::imagePickerController] Can't read " + uri + ": " + e.getLocalizedMessage());
				f = null;
			}
		}
		// Cleared, so a later result cannot reuse this capture's file.
		CameraFile = null;
		// The page receives only the file name inside Data/. When the camera wrote nothing, the
		// file does not exist and the page receives "".
		FireEvent("CAMERA", f != null && f.exists() ? f.getName() : "");
	}

	public void imagePickerControllerDidCancel()
	{
		CameraFile = null;
		FireEvent("CAMERA", "");
	}

	// Watches the position through an enabled provider; with none on, opens the location settings
	public void NAVIGATOR_GEOLOCATION_WATCHPOSITION(HashMap params)
	{
		LocationManager lm = (LocationManager)Glb.theApp.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);
		// Only the GPS and network providers are kept, and only those that are enabled; any other
		// provider is dropped.
		providers.retainAll(Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER));
		// With neither one on, the location settings screen opens and the method returns without
		// watching; the page has to ask again afterwards.
		if (providers.isEmpty())
		{
			((Activity)Glb.theApp).startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 4);
			return;
		}
		if (GeoListener != null)
			lm.removeUpdates(GeoListener);
		GeoListener = new LocationListener()
		{
			public void onLocationChanged(Location l)
			{
				// Passes latitude, longitude, accuracy in metres, and the fix time in milliseconds
				// since the epoch, each as text.
				FireEvent("GEOLOCATION", String.valueOf(l.getLatitude()), String.valueOf(l.getLongitude()), String.valueOf(l.getAccuracy()), String.valueOf(l.getTime()));
			}
			public void onStatusChanged(String provider, int status, Bundle extras) { }
			public void onProviderEnabled(String provider) { }
			public void onProviderDisabled(String provider) { }
		};
		for (String p : providers)
			lm.requestLocationUpdates(p, 0, 0, GeoListener, Looper.getMainLooper());
	}

	public void CHECK_PERMISSION(HashMap params)
	{
		String permission = Par(params, "permission", "");
		// A permission already granted is answered at once; otherwise the system request is made
		// with code 5, and no PERMISSION event is fired here.
		if (Glb.theApp.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
			OnCheckPermissionResult(permission, "GRANTED");
		else
			((Activity)Glb.theApp).requestPermissions(new String[] { permission }, 5);
	}

	// data: the sound's bytes in base64
	public void PLAY_SOUND(HashMap params) throws Exception
	{
		MyMediaPlayer player = new MyMediaPlayer();
		// Base64.decode throws on bad input, ending the command. When setDataSource reports false,
		// the player is released and no sound plays.
		if (!player.setDataSource(Base64.decode(Par(params, "data", ""), Base64.DEFAULT), Glb.theApp.getCacheDir().getPath()))
		{
			player.release();
			return;
		}
		// The player is kept in no field, so after a successful start this listener is the only
		// place it is released.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				mp.release();
			}
		});
		// prepare blocks until the sound is ready; its exceptions propagate out of the command.
		player.prepare();
		player.start();
	}

	public void RESTART(HashMap params)
	{
		((AppActivity)Glb.theApp).restartFirstActivity();
	}

	///////////////////////////////////////////////////////////
	// Sync
	///////////////////////////////////////////////////////////

	// POSTs the pairs other than URL, ID_RESPONSETYPE and ID_TIMEOUT (seconds) as form fields to URL and
	// returns the response text; a failed request throws
	public String HTTPREQ(HashMap params, boolean async) throws Exception
	{
		// Key order follows HashMap iteration. For example, {URL, A = "1 2", B = "&"} gives
		// A=1+2&B=%26, because URLEncoder writes a space as + and & as %26.
		StringBuilder body = new StringBuilder();
		for (Object k : params.keySet())
		{
			String key = k.toString();
			if (key.equals("URL") || key.equals("ID_RESPONSETYPE") || key.equals("ID_TIMEOUT"))
				continue;
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(Par(params, key, ""), "UTF-8"));
		}
		String url = Par(params, "URL", "");
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		try
		{
			// Seconds become milliseconds, so "30" gives 30000. The default of 0 means the
			// connection waits with no timeout.
			int timeout = Integer.parseInt(Par(params, "ID_TIMEOUT", "0")) * 1000;
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("User-Agent", Glb._USER_AGENT);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			// Any code but 200 throws, 201 and 204 included.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode() + " from " + url);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole body is read and decoded as UTF-8, whatever charset the response declares.
			Glb.CopyFile(out, conn.getInputStream());
			return out.toString("UTF-8");
		}
		finally
		{
			// Runs whether the request succeeded or threw.
			conn.disconnect();
		}
	}

	// URL, USERNAME, PASSWORD, DB; optional MAXDOCS, TIMEOUT, PRECOUNT, RESYNC (classes, comma separated)
	public void SYNC_START(HashMap params)
	{
		// Only one synchronization runs at a time; a second request while the thread is alive is
		// logged and ignored.
		if (SyncThread != null && SyncThread.isAlive())
		{
			Glb.DLog("[Service::SYNC_START] A synchronization is running");
			return;
		}
		// Each run gets a new SyncService, so SYNC_STATUS reports on the newest one.
		Sync = new SyncService(this);
		Sync.ServerURL = Par(params, "URL", "");
		Sync.ClientUsername = Par(params, "USERNAME", "");
		Sync.ClientPassword = Par(params, "PASSWORD", "");
		Sync.MaxDocuments = Integer.parseInt(Par(params, "MAXDOCS", "0"));
		Sync.ConnectionTimeout = Integer.parseInt(Par(params, "TIMEOUT", "0"));
		Sync.PreCount = Boolean.parseBoolean(Par(params, "PRECOUNT", "false"));
		// No trimming is done: "A,,B" gives A and B, because the empty piece is dropped, while "A,
		// B" gives A and " B".
		for (String cls : Par(params, "RESYNC", "").split(","))
		{
			if (cls.length() > 0)
				Sync.ClassToResync.add(cls);
		}
		Sync.SetSyncDB(Par(params, "DB", ""));
		// The thread keeps the instance it started with, even if the Sync field is later replaced.
		final SyncService s = Sync;
		SyncThread = new Thread(new Runnable()
		{
			public void run()
			{
				s.SyncToServer();
			}
		});
		SyncThread.start();
	}

	// STOP true aborts the running synchronization
	public void SYNC_STATUS(HashMap params)
	{
		// Before the first SYNC_START there is nothing to report, and the page gets no event.
		if (Sync == null)
			return;
		// The progress, with the STOP flag passed along, is read first, then the elapsed times and
		// the documents in error, all sent as text.
		float progress = Sync.GetProgress(Boolean.parseBoolean(Par(params, "STOP", "false")));
		FireEvent("SYNCSTATUS", String.valueOf(progress), Sync.GetElapsedTimes(), Sync.GetAllDocsInError());
	}

	///////////////////////////////////////////////////////////
	// FTP and SFTP
	///////////////////////////////////////////////////////////

	// OP and its values; local files are under Data/. Gives the event FTP with the OP, its result and the error text
	public void FTP(HashMap params)
	{
		// Each call, whether it succeeds or fails, ends with one FTP event. result is filled only
		// by LIST and COMMAND, and error stays "" on success.
		String op = Par(params, "OP", "");
		String result = "";
		String error = "";
		try
		{
			if (Ftp == null)
				Ftp = new IDFTP();
			switch (op)
			{
				case "CONNECT":
					Ftp.set_UseSSH(Boolean.parseBoolean(Par(params, "ssh", "false")));
					// The key names a file inside Data/; an empty or absent key sets sshKey to
					// null.
					Ftp.sshKey = Par(params, "key", "").length() > 0 ? Path + "Data/" + Par(params, "key", "") : null;
					// timeout defaults to 30, and port is passed as -1 when absent.
					Ftp.Connect(Par(params, "address", ""), Par(params, "user", ""), Par(params, "password", ""), Integer.parseInt(Par(params, "timeout", "30")), Integer.parseInt(Par(params, "port", "-1")));
					break;
				case "DISCONNECT":
					Ftp.Disconnect();
					break;
				case "CHDIR":
					Ftp.ChangeRemoteDir(Par(params, "dir", "."));
					break;
				case "LIST":
					JSONArray list = new JSONArray();
					int n = Ftp.GetNumFiles();
					for (int i = 0; i < n; i++)
						list.put(new JSONObject().put("name", Ftp.GetFileName(i)).put("dir", Ftp.GetIsDirectory(i)).put("size", Ftp.GetFileSize(i)).put("date", Glb.DateToString(Ftp.GetFileDateTime(i))));
					result = list.toString();
					break;
				case "GETFILE":
					// The local path is always under Data/, and async is off unless the page sends
					// true.
					Ftp.GetFile(Par(params, "remote", ""), Path + "Data/" + Par(params, "local", ""), Boolean.parseBoolean(Par(params, "async", "false")));
					break;
				case "PUTFILE":
					Ftp.PutFile(Path + "Data/" + Par(params, "local", ""), Par(params, "remote", ""), Boolean.parseBoolean(Par(params, "async", "false")));
					break;
				case "RENAME":
					Ftp.RenameRemoteFile(Par(params, "from", ""), Par(params, "to", ""));
					break;
				case "DELETE":
					Ftp.DeleteRemoteFile(Par(params, "remote", ""));
					break;
				case "MKDIR":
					Ftp.CreateRemoteDir(Par(params, "dir", ""));
					break;
				case "RMDIR":
					Ftp.RemoveRemoteDir(Par(params, "dir", ""));
					break;
				case "COMMAND":
					result = Ftp.SendCommand(Par(params, "command", ""));
					break;
				case "TYPE":
					Ftp.SetTransferType(Integer.parseInt(Par(params, "type", "1")));
					break;
				case "PASSIVE":
					Ftp.set_PassiveMode(Boolean.parseBoolean(Par(params, "value", "true")));
					break;
				case "ABORT":
					Ftp.AbortAsyncOperation();
					break;
				default:
					// An unknown or empty OP reaches the catch below, and the page receives it as
					// the error text.
					throw new Exception("Unknown FTP operation " + op);
			}
		}
		catch (Exception e)
		{
			Glb.DLog("[Service::FTP] " + op + ": " + e.getLocalizedMessage());
			// getLocalizedMessage can be null, and the page then receives a JavaScript null as the
			// error.
			error = e.getLocalizedMessage();
		}
		FireEvent("FTP", op, result, error);
	}
}
