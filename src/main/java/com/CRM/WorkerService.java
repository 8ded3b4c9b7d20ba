/*
 * Android bound service that hosts the ViewController, and through it the main Service, and talks
 * to a client through Messenger objects. onCreate initialises Glb and then builds the
 * ViewController, which loads and shows the service. A client binds to get myMessenger's binder
 * and sends MSG_START with its reply messenger and a script URL. After that, the two Send methods
 * can post messages back, and incoming MSG_SHELL_MESSAGE JSON is handed to the page's
 * notifyonmessage function. Unbinding drops the reply messenger, and destroying the service ends
 * the whole process.
 */
package com.CRM;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.util.HashMap;

public class WorkerService extends android.app.Service {

    // Final class variables
    static final int MSG_START = 1;
    /**
     * MSG_START and MSG_SHELL_MESSAGE arrive from the client; MSG_JS_MESSAGE and MSG_SHELL_MESSAGE
     * are sent back to it.
     */
    static final int MSG_JS_MESSAGE = 2;
    static final int MSG_SHELL_MESSAGE = 3;

    // Class variables
    public ViewController viewController;

    // Objects
    private Messenger MainMessenger;
    /**
     * The Handler binds to the Looper of the thread that creates the service, so handleMessage
     * runs on that thread.
     */
    private final Messenger myMessenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_START: {
                    // The client's reply messenger; both Send methods return false until it is set
                    // here.
                    MainMessenger = msg.replyTo;
                    viewController.mainSvc.WebUI.ExecuteJS("importScripts('" + msg.getData().getString("scriptURL") + "');");
                    break;
                }
                case MSG_SHELL_MESSAGE: {
                    if(viewController.mainSvc == null){
                        return;
                    }

                    // Gestisco il messaggio
                    String message = msg.getData().getString("json");
                    // In Java source "\\\\'" is the replacement text \\' , which inserts a literal
                    // backslash before each single quote, so a ' in the JSON becomes \' in the
                    // script.
                    viewController.mainSvc.WebUI.ExecuteJS("notifyonmessage(" + message.replaceAll("'", "\\\\'") + ");");
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Glb.init(this);

        viewController = new ViewController();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        MainMessenger = null;
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    @Override
    public void onDestroy() {
        viewController._ViewController();
        super.onDestroy();
        // Ends the whole app process, not just this service.
        android.os.Process.killProcess(android.os.Process.myPid()); //just suicide...
    }

    /**
     * From KitKat on, getDir returns the private webview directory, creating it if needed, and the
     * database name is resolved inside its databases subfolder.
     */
    @Override
    public File getDatabasePath(String name) {

        // In sistemi non supportati uso il metodo Java standard
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return super.getDatabasePath(name);
        }

        // Databases of the WebView live under the app's "webview" directory
        return new File(getDir("webview", MODE_PRIVATE).getPath() + "/databases/" + name);
    }

    /**
     * Sends with notify set to true.
     */
    public boolean SendJSMessageToMain(String message) {
        return SendJSMessageToMain(message, true);
    }

    /**
     * Returns false when no client has sent MSG_START yet, after onUnbind, or when the send fails.
     * The text and flag travel in the Bundle under js and notify.
     */
    public boolean SendJSMessageToMain(String message, boolean notify) {
        try {
            if (MainMessenger == null)
                return false;
            Bundle bundle = new Bundle();
            bundle.putString("js", message);
            bundle.putBoolean("notify", notify);
            Message msg = Message.obtain(null, MSG_JS_MESSAGE);
            msg.setData(bundle);
            MainMessenger.send(msg);
        } catch (RemoteException e) {
            Glb.DLog("[WorkerService::SendJSMessageToMain] " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    public boolean SendShellMessageToMain(String command, HashMap<String,String> args) {
        try {
            if (MainMessenger == null)
                return false;
            // Each argument becomes a kN/vN pair, numbered from 1 in the map's iteration order;
            // with two entries the bundle holds cmd, k1, v1, k2 and v2. args must be non-null.
            int i = 1;
            Bundle bundle = new Bundle();
            bundle.putString("cmd", command);
            for(String key : args.keySet()){
                bundle.putString("k" + i, key);
                bundle.putString("v" + i, args.get(key));
                i++;
            }

            Message msg = Message.obtain(null, MSG_SHELL_MESSAGE);
            msg.setData(bundle);
            MainMessenger.send(msg);
        } catch (RemoteException e) {
            Glb.DLog("[WorkerService::SendShellMessageToMain] " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }
}
