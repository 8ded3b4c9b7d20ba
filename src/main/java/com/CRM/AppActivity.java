/*
 * Hosts the application's main screen and forwards its lifecycle and system events to the global
 * ViewController and its main service. onCreate records itself through Glb.init and builds the
 * WorkerManager and ViewController before anything else uses them, and it creates the data and
 * database folders. Notifications and view intents arrive through checkForNotification, both at
 * creation and in onNewIntent, and are passed on only when their service GUID matches the main
 * service. Results from the image picker, the barcode scanner, permission prompts and the location
 * request come back through onActivityResult and onRequestPermissionsResult.
 */
package com.CRM;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

public class AppActivity extends Activity 
{
	// Activity access
	private Activity ACTIVITY;
	private PendingIntent RESTART_INTENT;
	
	
	/**
	 * Set in onStop and cleared in onRestart, so it is true while the activity is not visible.
	 */
	public boolean isInBackground = false;
	public WorkerManager wrkMan;
	public ViewController viewController;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ACTIVITY = this;
		
		// Built from a copy of the launching intent, which keeps its activity flags, so a restart
		// repeats the same launch. Those flags are no pending-intent flags.
		RESTART_INTENT = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), 0);

		setContentView(R.layout.main); 

		// Glb.init must run before the WorkerManager and ViewController are built, since other
		// code reaches this activity through Glb.theApp.
		Glb.init(this);
		
		// Worker Manager
		wrkMan = new WorkerManager();
		
		// View Controller
		viewController = new ViewController();
		
		try { Glb.createFolder(getFilesDir() + "/Data"); } 
		catch (Exception e) { Glb.DLog("[Main::init] Can't create DATA dir: " + e); }
		
		// A one-space name gives a path such as ".../databases/ ", and trimming leaves
		// ".../databases/", so this creates the databases folder itself.
		try { Glb.createFolder(getDatabasePath(" ").getAbsolutePath().trim()); } 
		catch (Exception e) { Glb.DLog("[Main::init] Can't create DATABASES dir: " + e); }
		
		// Check if the activity was started because of a notification
		checkForNotification(getIntent());
   }
	
	// Schedules the activity to start again in one second, then terminates the process
	public void restartFirstActivity() 
	{
        ((AlarmManager)((AppActivity)Glb.theApp).ACTIVITY.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 1000, ((AppActivity)Glb.theApp).RESTART_INTENT);
        System.exit(2);
    }
	
	
	@Override
	public File getDatabasePath(String name)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return super.getDatabasePath(name);
		else
		{
			// From KitKat on, database files are placed under the app's "webview" directory in a
			// "databases" subfolder rather than in the default location.
			return new File(getDir("webview", MODE_PRIVATE).getPath() + "/databases/" + name);
		}
	}
	
	
	///////////////////////////////////////////////////////////
	// Event handlers
	///////////////////////////////////////////////////////////
	public boolean handleOpenURL(URI uri) 
    {
		boolean ret = false;
		if (uri == null)
			return false;
		
		Glb.DLog("[Main::handleOpenURL] URL = " + uri);
		
		if (uri.getHost() != null && uri.getHost().compareToIgnoreCase("STARTSVC") == 0)
		{
			String query = uri.getQuery();
			// The query must start with GUID= in any case and be longer than 10 characters;
			// "GUID=abcdef" passes and the part after "GUID=" is compared with the main service's
			// GUID.
			if (query != null && query.length() > 10 && query.substring(0, 5).compareToIgnoreCase("GUID=") == 0)
			{
				String guid = query.substring(5);
				if (Glb.getViewController().mainSvc != null && Glb.getViewController().mainSvc.GUID.compareToIgnoreCase(guid) == 0)
				{
					Glb.getViewController().mainSvc.show(false);
					ret = true;
				}
			}
		}
		
		if (!ret)
		{
    		AlertDialog aleBox = new AlertDialog.Builder(Glb.theApp).create();
			aleBox.setTitle(R.string.app_name);
			aleBox.setMessage("Invalid URL");
			// The OK listener does nothing, because pressing the button already dismisses the
			// dialog.
			aleBox.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
					}
				});
			aleBox.show();
        }
		
		return ret;
    }

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) 
		{
			case 1:
			case 2:
				if (resultCode == RESULT_OK)
				{
					Uri imageFileUri = null;
					if (intent != null)
						imageFileUri = intent.getData();
					Glb.getViewController().mainSvc.imagePickerController(imageFileUri);
				}
				else
					Glb.getViewController().mainSvc.imagePickerControllerDidCancel();
				break;
				
			// BarCodeScanner puts "text" on success and "message" on failure; on cancel it adds no
			// extras, so both values stay null.
			case 3: // BarcodeScanner
				String text = null;
				String message = null;
				if (intent != null)
				{
					text = intent.getStringExtra("text");
					message = intent.getStringExtra("message");
				}
				
				Glb.getViewController().OnBarcodeScanResult(text, message);
			    break;
			
			// Request code 4 triggers a new geolocation watch request with an empty option map.
			case 4:
				if (Glb.getViewController().mainSvc != null)
				{
					// Try getting the location again.
					Glb.getViewController().mainSvc.NAVIGATOR_GEOLOCATION_WATCHPOSITION(new HashMap<String, Object>());
				}
				break;
		}
	}
   
	// Back button pressed
	@Override
    public void onBackPressed()
	{
		Glb.getViewController().mainSvc.WebUI.ExecuteJS("if (RD3_DesktopManager.WebEntryPoint.OnBackButton) RD3_DesktopManager.WebEntryPoint.OnBackButton()");
	}

	@Override
	public void onStop() 
   	{
		isInBackground = true;

		Glb.getViewController().enterBackground();
		
		super.onStop();
	}
	
	@Override
    public void onRestart() 
	{
		isInBackground = false;
        
    	Glb.getViewController().exitBackground();
        super.onRestart();
    }
	
	@Override
    public void onDestroy() 
	{        
		// Workers are stopped before the view controller is torn down, then the base class
		// finishes destruction.
		wrkMan.Terminate();

		viewController._ViewController();
    	
    	super.onDestroy();
    }
	
	@Override
	public void onResume()
	{
		// Remove all notifications
		NotificationManager nm = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		checkForNotification(intent);
	}
	
	private void checkForNotification(Intent intent)
	{
		// Only the notification action and ACTION_VIEW are handled; intents with any other action
		// are ignored.
		if (intent.getAction().equals("com.progamma.notification.RECEIVE"))
		{
			Glb.DLog("[Main::checkForNotification] Started with a local/remote notification");
			Bundle extras = intent.getExtras();
			handleNotification(extras.getString("guid"), extras.getString("title"), extras.getString("message"), extras.getString("payload"));
		}
		else if (intent.getAction().equals(Intent.ACTION_VIEW))
			handleOpenURL(URI.create(intent.getDataString()));
	}
	
	public void handleNotification(String serviceGUID, String title, String message, String payload)
	{
		Glb.DLog(String.format("[Main::handleNotification] Received notification\n  ServiceGUID = %s\n  TITLE = %s\n  TEXT = %s\n  PAYLOAD = %s", serviceGUID, title, message, payload));
		
		if (serviceGUID != null)
		{
			if (viewController.mainSvc == null)
				Glb.DLog("[Main::handleNotification] Main service is not ready yet. Notification lost");
			else if (!viewController.mainSvc.GUID.equals(serviceGUID))
				Glb.DLog(String.format("[Main::handleNotification] Received notification for service with GUID %s but main service has GUID %s. Notification lost", serviceGUID, viewController.mainSvc.GUID));
			else
				viewController.mainSvc.OnReceiveNotification(title, message, payload);
		}
		else
			Glb.DLog("[Main::handleNotification] ServiceGUID is missing. Notification lost");
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		for (int i = 0; i < permissions.length; i++)
			Glb.getViewController().OnCheckPermissionResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED");
	}
}
