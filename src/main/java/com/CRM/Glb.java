package com.CRM;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Globals of the process: the context it runs in (the AppActivity, or a WorkerService in a worker's
 * process), logging and the file and text helpers the other classes share.
 */
public class Glb
{
	public static Context theApp;
	public static boolean debug = false;
	public static final String _USER_AGENT = "Mozilla/5.0 (Linux; Android) CRMShell/1.0";

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	public static void init(Context ctx)
	{
		theApp = ctx;
		debug = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void DLog(String msg)
	{
		Log.d("CRM", msg);
	}

	// The view controller of this process
	public static ViewController getViewController()
	{
		if (theApp instanceof WorkerService)
			return ((WorkerService)theApp).viewController;
		return ((AppActivity)theApp).viewController;
	}

	// The AppPrefs ID that ViewController saves when it creates the main service
	public static String getDevNotifID()
	{
		return theApp.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("ID", "");
	}

	public static Date StringToDate(String s)
	{
		try
		{
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
		}
		catch (Exception e)
		{
			DLog("[Glb::StringToDate] Invalid date " + s);
			return null;
		}
	}

	public static String DateToString(Date d)
	{
		return d == null ? "" : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(d);
	}

	public static boolean createFolder(String path)
	{
		File f = new File(path);
		return f.isDirectory() || f.mkdirs();
	}

	// Deletes a file, or a folder with all it holds
	public static boolean deleteFolder(String path)
	{
		File f = new File(path);
		String[] children = f.list();
		if (children != null)
		{
			for (String child : children)
				deleteFolder(path + "/" + child);
		}
		return f.delete();
	}

	// Copies src into dst and closes both
	public static boolean CopyFile(OutputStream dst, InputStream src)
	{
		try
		{
			byte[] buf = new byte[8192];
			int len;
			while ((len = src.read(buf)) > 0)
				dst.write(buf, 0, len);
			return true;
		}
		catch (Exception e)
		{
			DLog("[Glb::CopyFile] " + e.getLocalizedMessage());
			return false;
		}
		finally
		{
			try { src.close(); } catch (Exception e) { }
			try { dst.close(); } catch (Exception e) { }
		}
	}

	public static boolean CopyFile(String dst, String src)
	{
		try
		{
			return CopyFile(new FileOutputStream(dst), new FileInputStream(src));
		}
		catch (Exception e)
		{
			DLog("[Glb::CopyFile] " + e.getLocalizedMessage());
			return false;
		}
	}

	// Escapes text for an XML attribute
	public static String HTMLEncode(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default:
					if (c < 32)
						sb.append("&#").append((int)c).append(';');
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}

	// Reverses HTMLEncode; numeric references (&#nn; and &#xhh;) are decoded only when numeric is true
	public static String HTMLDecode(String s, boolean numeric)
	{
		if (s == null)
			return "";
		Matcher m = Pattern.compile("&(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String e = m.group(1);
			String r;
			if (e.equals("amp")) r = "&";
			else if (e.equals("lt")) r = "<";
			else if (e.equals("gt")) r = ">";
			else if (e.equals("quot")) r = "\"";
			else if (e.equals("apos")) r = "'";
			else if (!numeric) r = m.group();
			else if (e.startsWith("#x")) r = String.valueOf((char)Integer.parseInt(e.substring(2), 16));
			else r = String.valueOf((char)Integer.parseInt(e.substring(1)));
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
