package com.CRM;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;

public class IDWebWorker {
	private AppActivity main = null;
	int workerID; 
	private Class ServiceClass;
	Messenger sMessenger;
	private String scriptURL = null;
	
	class IncomingHandler extends Handler { // Handler of incoming messages from service
		@Override
	    public void handleMessage(Message msg) {
			if (Glb.getViewController().mainSvc == null)  return;
	        
			Bundle data = msg.getData();
			String command;
			
	        switch (msg.what) {
				case WorkerService.MSG_JS_MESSAGE:	// post message from service
					String arg = data.getString("js");
					command = data.getBoolean("notify") ? "notifyonmessage("+arg.replaceAll("'", "\\\\'")+", "+workerID+")" : arg;
					Glb.getViewController().mainSvc.WebUI.ExecuteJS(command);
					break;
				case WorkerService.MSG_SHELL_MESSAGE:	// execute a Service method by name
					String cmd = data.getString("cmd");
					HashMap<String,String> attrs = new HashMap<String,String>();
					int i = 1;
					while (true)
					{
						String key = data.getString("k"+i);
						String val = data.getString("v"+i);
						if (key == null) break;
						attrs.put(key, val);
						i++;
					}
					try {
						Service.class.getMethod(cmd, HashMap.class).invoke(Glb.getViewController().mainSvc, attrs);
					} catch (Exception e) {
						Glb.DLog("[IDWebWorker::handleMessage] Can't execute " + cmd + ": " + e);
					}
					break;
				default:
					super.handleMessage(msg);
	        }
	    }
	}
	
	// Target we publish for clients to send messages to IncomingHandler.
	private final Messenger myMessenger = new Messenger(new IncomingHandler());
	private ArrayList<Message> pendingMessages = new ArrayList<Message>();
	
	public IDWebWorker(AppActivity act, int workerID, Class serviceClass, String url) throws Exception {
		main = act;
		this.workerID = workerID;
		ServiceClass = serviceClass;
		scriptURL = url;
		StartService();
	}

	private ServiceConnection mConnection = new ServiceConnection() {

	    public void onServiceConnected(ComponentName className, IBinder service) {
	        if (Glb.getViewController().mainSvc == null) return;
	    	
	    	// This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.
	        sMessenger = new Messenger(service);
	        try {
		        Message msg = Message.obtain(null, WorkerService.MSG_START);	// register client
		        msg.replyTo = myMessenger;
		        Bundle bnd = new Bundle();
		        bnd.putString("scriptURL", scriptURL);
		        msg.setData(bnd);
		        
	            sMessenger.send(msg);
	            SendPendingMessageToService();
	        } catch (RemoteException e) {
	            // In this case the service has crashed before we could even do anything with it
	        }
	    }

	    public void onServiceDisconnected(ComponentName className) {
	    }
	};

	public void SendMessageToService(String js) {
		Bundle bnd = new Bundle();
		bnd.putString("json", js);
		Message msg = Message.obtain(null, WorkerService.MSG_SHELL_MESSAGE);	// post message to service
		msg.setData(bnd);
		synchronized (pendingMessages) {
			pendingMessages.add(msg);
			SendPendingMessageToService();
		}
	}
		
	public void SendPendingMessageToService() {
        if (sMessenger == null) return;
        
		try 
		{
			synchronized (pendingMessages) {
				// Each message leaves the queue once sent, so a failure sends none twice
				while (!pendingMessages.isEmpty())
				{
					sMessenger.send(pendingMessages.get(0));
					pendingMessages.remove(0);
				}
			}
		} catch (RemoteException e) {
			Glb.DLog("[IDWebWorker.SendPendingMessageToService] "+e.getLocalizedMessage());
		}
	}

	public boolean StartService() {
		return main.bindService(new Intent(main, ServiceClass), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	public Class StopService(boolean clean) {
		main.unbindService(mConnection);
		return ServiceClass;
	}

}
