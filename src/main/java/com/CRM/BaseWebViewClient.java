package com.CRM;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/**
 * Takes the page's commands: crm24mobile://COMMAND?key=value&... runs the Service method COMMAND
 * with the pairs. In a worker's process the command goes to the main process.
 */
public class BaseWebViewClient extends WebViewClient
{
	public static final String SCHEME = "crm24mobile";

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Uri uri = Uri.parse(url);
		if (!SCHEME.equalsIgnoreCase(uri.getScheme()))
			return false;

		String cmd = uri.getHost();
		HashMap<String, String> attrs = new HashMap<String, String>();
		for (String key : uri.getQueryParameterNames())
			attrs.put(key, uri.getQueryParameter(key));

		Glb.DLog("[BaseWebViewClient::shouldOverrideUrlLoading] Command " + cmd);
		if (Glb.theApp instanceof WorkerService)
			((WorkerService)Glb.theApp).SendShellMessageToMain(cmd, attrs);
		else
		{
			try {
				Service.class.getMethod(cmd, HashMap.class).invoke(Glb.getViewController().mainSvc, attrs);
			} catch (Exception e) {
				Glb.DLog("[BaseWebViewClient::shouldOverrideUrlLoading] Command " + cmd + " failed: " + e);
			}
		}
		return true;
	}
}
