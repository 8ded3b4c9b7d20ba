package com.CRM;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The scanner's content view: the camera preview filling the screen, a Cancel button and, in
 * shutter mode, a Scan button that decodes the next preview frame.
 */
public class BarCodeViewController extends FrameLayout
{
	public Button CancelButton;
	public Button ScanButton;

	public BarCodeViewController(final BarCodeScanner scanner)
	{
		super(scanner);
		addView(scanner.PreviewLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout bar = new LinearLayout(scanner);
		bar.setGravity(Gravity.CENTER);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		CancelButton = new Button(scanner);
		CancelButton.setText("Cancel");
		CancelButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				scanner.scanCancelled();
			}
		});
		bar.addView(CancelButton);

		if (scanner.UseShutter)
		{
			ScanButton = new Button(scanner);
			ScanButton.setText("Scan");
			ScanButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (scanner.CaptureDevice != null)
						scanner.CaptureDevice.setOneShotPreviewCallback(scanner);
				}
			});
			bar.addView(ScanButton);
		}
	}
}
