/*
 * Loads the app page and queues scripts from `ExecuteJS` until `onPageFinished`, then runs them
 * with `evaluateJavascript`. On older platform versions it instead toggles the network-available
 * flag and leaves the queue for `GetPendingJS`. Load events and errors are forwarded to the main
 * service only for its own `WebUI` view.
 */
package com.CRM;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;

public class IDWebView extends WebView 
{
	private AndroidShell sh = new AndroidShell();
	private String baseUrl;
	private ArrayList<String> JStoExec = new ArrayList<String>();
	/**
	 * False from `setUrl` until `onPageFinished`. While false, scripts only queue.
	 */
	private boolean pageLoaded = false;
	public String cookie = null;
	
	public IDWebView() {
		super(Glb.theApp);
		initContext();
	}
	
	public void setUrl(String url) {
		// The activity's `wrkMan` is terminated before a new page loads.
		if (Glb.theApp instanceof AppActivity)
			((AppActivity)Glb.theApp).wrkMan.Terminate();
		
		pageLoaded = false;
		baseUrl = url;
		loadUrl(url);
	}
	
	public void loadUrl(String url) {
		// `substring(11)` strips the 11-character "javascript:" prefix.
		if (url.startsWith("javascript:") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			evaluateJavascript(url.substring(11), null);
		}
		else
			super.loadUrl(url);
	}

	/**
	 * Returns the URL last given to `setUrl`, not the one the view ended on, and null before any
	 * `setUrl`.
	 */
	public String getUrl() {
		return baseUrl;
	}
	
	public void ExecuteJS(String script) {
		JStoExec.add(script);
		if (pageLoaded)
			ExecutePendingJS();
	}
	
	boolean switcher = false;
	
	private void ExecutePendingJS() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			while (JStoExec.size() > 0) {
				evaluateJavascript(JStoExec.remove(0), null);
			}
		}
		else {
			// Each call flips the flag, which fires an online/offline event in the page. The
			// scripts stay queued.
			setNetworkAvailable(switcher);
			switcher = !switcher;
		}
	}
	
	/**
	 * Takes scripts oldest first and returns an empty string when none are queued.
	 */
	public String GetPendingJS() {
		if (JStoExec.size() > 0)
			return JStoExec.remove(0);
		else
			return "";
	}
	
	private void initContext() {
		 getSettings().setJavaScriptEnabled(true);
		 getSettings().setDomStorageEnabled(true);
		 getSettings().setUserAgentString(Glb._USER_AGENT);
		 addJavascriptInterface(sh, AndroidShell.interfaceName);
		 setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Glb.DLog("[IDWebView::onConsoleMessage] " + cm.messageLevel() + "; " + cm.message() + " -- From line "
                                         + cm.lineNumber() + " of "
                                          + cm.sourceId() );
                return true;
            }
        });
		 setWebViewClient(new BaseWebViewClient() {
		  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			  if (view == Glb.getViewController().mainSvc.WebUI)
				  Glb.getViewController().mainSvc.didFailLoadWithError((IDWebView)view, errorCode, description, failingUrl);
		    }
		  public void onPageStarted(WebView view, String url, Bitmap favicon) {
			  if (view == Glb.getViewController().mainSvc.WebUI)
				  Glb.getViewController().mainSvc.webViewDidStartLoad((IDWebView)view, url, favicon);
		    }
		  public void onPageFinished(WebView view, String url) {
			  // Set before forwarding, so scripts queued inside `webViewDidFinishLoad` run at
			  // once. The call after it flushes anything left.
			  pageLoaded = true;
			  if (view == Glb.getViewController().mainSvc.WebUI)
				  Glb.getViewController().mainSvc.webViewDidFinishLoad((IDWebView)view, url);
			  ExecutePendingJS();
		    }
		  
		});
	}
}
