package com.CRM;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays Android's part and launches AppActivity with the launcher's intent,
 * then this prints the page's URL and the resource files installed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample
{
	@Test
	public void launch()
	{
		AppActivity a = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		System.out.println("Page URL: " + shadowOf(a.viewController.mainSvc.WebUI).getLastLoadedUrl());
		print(new File(a.viewController.mainSvc.Path + "CACHE"), "");
	}

	static void print(File dir, String prefix)
	{
		for (File f : dir.listFiles())
		{
			if (f.isDirectory())
				print(f, prefix + f.getName() + "/");
			else
				System.out.println("Installed: CACHE/" + prefix + f.getName() + " (" + f.length() + " bytes)");
		}
	}
}
