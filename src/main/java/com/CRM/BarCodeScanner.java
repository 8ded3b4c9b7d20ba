/*
 * Runs a full-screen camera preview and decodes barcodes from preview frames with ZXing, returning
 * the result to the caller. The surface callbacks and onResume open the camera, choose a preview
 * size near the surface size and set the display rotation, while onPause always releases the
 * camera. Each frame is rotated when the camera is turned 90 or 270 degrees, cropped to a centered
 * square and decoded against the formats requested in the "formats" bitmask. A frame with no
 * barcode is ignored and the next frame is tried, while the first decode or error finishes the
 * activity.
 */
package com.CRM;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Full-screen barcode scanner. It returns RESULT_OK with "text", RESULT_FIRST_USER with
 * "message", or RESULT_CANCELED.
 */
public class BarCodeScanner extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback, Camera.ShutterCallback
{
	public static final String ACTION_SCAN = "com.CRM.SCAN";
	
	/**
	 * Bit flags combined into Formats; ANY_CODE sets every bit, so all nine formats are tried.
	 */
	public static final int QR_CODE = 0x01;
	public static final int DATA_MATRIX = 0x02;
	public static final int UPC_E = 0x04;
	public static final int UPC_A = 0x08;
	public static final int EAN_8 = 0x10;
	public static final int EAN_13 = 0x20;
	public static final int CODE_128 = 0x40;
	public static final int CODE_39 = 0x80;
	public static final int ITF = 0x100;
	public static final int ANY_CODE = 0xffff;
	
	private BarCodeViewController ViewController;
	
	public boolean Capturing = false;
	/**
	 * When true, no preview callback is installed, so frames are not decoded.
	 */
	public boolean UseShutter = false;
	private boolean SurfaceCreated = false;
	private int CameraOrientation = 0;
	public SurfaceView PreviewLayer;
	public Camera CaptureDevice;
	public int Formats = ANY_CODE;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        Formats = getIntent().getIntExtra("formats", ANY_CODE);
        UseShutter = getIntent().getBooleanExtra("useShutter", false);

        PreviewLayer = new SurfaceView(Glb.theApp);
        ViewController = new BarCodeViewController(this);

        setContentView(ViewController);
    }
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// After a pause the surface already exists and no creation callback will come, so the
		// camera is reopened and configured here; on first start the surface callbacks do this
		// work.
		if (SurfaceCreated)
		{
			initCamera();
			int w = PreviewLayer.getHolder().getSurfaceFrame().width();
			int h = PreviewLayer.getHolder().getSurfaceFrame().height();
			configCamera(w ,h);
		}
		else
			PreviewLayer.getHolder().addCallback(this);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();		
		stopPreview();
		// The camera is released on every pause so other apps can open it while this one is
		// hidden.
		releaseCamera();
	}
	
	public void surfaceCreated(SurfaceHolder holder) 
	{
		SurfaceCreated = true;
		initCamera();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
	{
		configCamera(w, h);
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	}
		
	private void initCamera()
	{
		try
		{
			if (CaptureDevice == null)
			{
				// Camera 0 is opened, and setCameraDisplayOrientation also reads the info of
				// camera 0, so they must stay in step.
				CaptureDevice = Camera.open(0);

				if (CaptureDevice == null)
					throw new Exception("Unable to obtain video capture device");
			}
			
			Camera.Parameters param = CaptureDevice.getParameters();
			
			List<String> listFocusMode = param.getSupportedFocusModes();
            if (listFocusMode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
            	param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            	CaptureDevice.setParameters(param);
            }
			
			CaptureDevice.setPreviewDisplay(PreviewLayer.getHolder());
		}
		catch (Exception e)
		{
			// Any setup error ends the scan with RESULT_FIRST_USER and the error text.
			scanFailed(e.getLocalizedMessage());
		}			
	}
	
	private void releaseCamera()
	{
		if (CaptureDevice == null) 
			return;
		CaptureDevice.release();
		CaptureDevice = null;
	}

	private void startPreview() 
	{
		CaptureDevice.startPreview();
		Capturing = true;
		if (!UseShutter) 
			CaptureDevice.setPreviewCallback(this);
	}

	private void stopPreview() 
	{
		if (CaptureDevice == null) 
			return;
		CaptureDevice.setPreviewCallback(null);
		Capturing = false;
		CaptureDevice.stopPreview();
	}

	private void configCamera(int w, int h)
	{
		if (CaptureDevice == null) 
			return;
		
		try 
		{
			// Preview parameters may not change while a preview runs, so it is stopped first and
			// restarted after.
			stopPreview();

			setCameraDisplayOrientation(0, CaptureDevice);

			Camera.Parameters parameters = CaptureDevice.getParameters();
			Point res = getCameraResolution(parameters, new Point(w, h));
			w = res.x;
			h = res.y;
			// At 90 or 270 degrees the surface is portrait while camera sizes are listed
			// landscape, so the size is swapped back; a 1080x1920 surface matching "1920x1080"
			// yields res (1080,1920) and sets the preview to 1920x1080.
			if (CameraOrientation % 180 == 0) 
				parameters.setPreviewSize(w, h);
			else 
				parameters.setPreviewSize(h, w);

			CaptureDevice.setParameters(parameters);

			startPreview();
		}
		catch (Exception e)
		{
			scanFailed(e.getLocalizedMessage());
		}			
	}

	
	private void setCameraDisplayOrientation(int cameraId, Camera cam)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = ((AppActivity)Glb.theApp).getWindowManager().getDefaultDisplay().getRotation();
		int degree = 0;

		switch (rotation) 
		{
			case Surface.ROTATION_0: degree = 0; break;
			case Surface.ROTATION_90: degree = 90; break;
			case Surface.ROTATION_180: degree = 180; break;
			case Surface.ROTATION_270: degree = 270; break;
		}

		// A front camera is mirrored, so its angle is inverted; with sensor orientation 270 and
		// rotation 0, (270+0)%360=270 becomes 90. A back camera with orientation 90 at rotation 0
		// gives 90.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 
		{
			CameraOrientation = (info.orientation + degree) % 360;
			CameraOrientation = (360 - CameraOrientation) % 360;
		} 
		else 
			CameraOrientation = (info.orientation - degree + 360) % 360;

		cam.setDisplayOrientation(CameraOrientation);
	}
	
	private void scanDone() 
	{
		stopPreview();
		finish();
	}

	private void scanSucceeded(String text) 
	{
		setResult(Activity.RESULT_OK, new Intent().putExtra("text", text));
		scanDone();
	}

	private void scanFailed(String message) 
	{
		setResult(Activity.RESULT_FIRST_USER, new Intent().putExtra("message", message));
		scanDone();
	}

	public void scanCancelled() 
	{
		setResult(Activity.RESULT_CANCELED);
		scanDone();
	}

	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) 
	{
		try 
		{
			Vector<BarcodeFormat> formats = new Vector<BarcodeFormat>();
			if ((Formats & QR_CODE) > 0) formats.add(BarcodeFormat.QR_CODE);
			if ((Formats & DATA_MATRIX) > 0) formats.add(BarcodeFormat.DATA_MATRIX);
			if ((Formats & UPC_E) > 0) formats.add(BarcodeFormat.UPC_E);
			if ((Formats & UPC_A) > 0) formats.add(BarcodeFormat.UPC_A);
			if ((Formats & EAN_8) > 0) formats.add(BarcodeFormat.EAN_8);
			if ((Formats & EAN_13) > 0) formats.add(BarcodeFormat.EAN_13);
			if ((Formats & CODE_128) > 0) formats.add(BarcodeFormat.CODE_128);
			if ((Formats & CODE_39) > 0) formats.add(BarcodeFormat.CODE_39);
			if ((Formats & ITF) > 0) formats.add(BarcodeFormat.ITF);
			
			Hashtable<DecodeHintType, Vector<BarcodeFormat>> table = new Hashtable<DecodeHintType, Vector<BarcodeFormat>>(1);
			table.put(DecodeHintType.POSSIBLE_FORMATS, formats);
			
			Camera.Parameters params = camera.getParameters();
			int w = params.getPreviewSize().width;
			int h = params.getPreviewSize().height;

			// Only the w*h luminance bytes are rotated 90 degrees clockwise: pixel (x,y) moves to
			// row x, column h-1-y of an image h wide, and width and height are swapped.
			if (CameraOrientation % 180 > 0) 
			{
				byte[] rotatedData = new byte[data.length];
				for (int y = 0; y < h; y++)
				{
					for (int x = 0; x < w; x++)
						rotatedData[x * h + h - y - 1] = data[x + y * w];
				}
				data = rotatedData;
				int tmp = w;
				w = h;
				h = tmp;
			}

			LuminanceSource ls = getLuminanceSourceFromSample(data, w, h);
			BinaryBitmap bmap = new BinaryBitmap(new HybridBinarizer(ls));
			scanSucceeded(new MultiFormatReader().decode(bmap, table).getText());
		} 
		catch (ReaderException e) { } 
		catch (IllegalArgumentException e) { } 
		catch (Exception e) 
		{
			scanFailed("Unknown exception decoding barcode");
		}
	}

	// Centered square crop covering 90% of the shorter side
	private LuminanceSource getLuminanceSourceFromSample(byte[] input, int w,int h) 
	{
		// For a 640x480 frame, size is 432, left is 104 and top is 24.
		int size = Math.min(w, h) * 9 / 10;
		int left = (w - size) / 2;
		int top = (h - size) / 2;
		return new PlanarYUVLuminanceSource(input, w, h, left, top, size,	size, false);
	}

	private static Point getCameraResolution(Camera.Parameters parameters, Point cameraPreviewScreenResolution) 
	{
		// The raw parameter holds a comma-separated list such as "640x480,1280x720"; older devices
		// offer only the single "preview-size-value".
		String previewSizeValueString = parameters.get("preview-size-values");
		if (previewSizeValueString == null)
			previewSizeValueString = parameters.get("preview-size-value");

		Point cameraResolution = null;
		if (previewSizeValueString != null) 
			cameraResolution = findBestPreviewSizeValue(previewSizeValueString, cameraPreviewScreenResolution);

		if (cameraResolution == null) 
			cameraResolution = new Point((cameraPreviewScreenResolution.x >> 3) << 3, (cameraPreviewScreenResolution.y >> 3) << 3);

		return cameraResolution;
	}

	private static Point findBestPreviewSizeValue(CharSequence previewSizeValueString, Point cameraPreviewScreenResolution) 
	{
		int bestX = 0;
		int bestY = 0;
		int diff = Integer.MAX_VALUE;
		for (String previewSize : Pattern.compile(",").split(previewSizeValueString)) 
		{
			previewSize = previewSize.trim();
			int dimPosition = previewSize.indexOf('x');
			if (dimPosition < 0) 
				continue;
			try {
				int newX;
				int newY;
				// For a portrait surface each "WxH" entry is read as height by width, so it is
				// compared in the surface's own orientation.
				if (cameraPreviewScreenResolution.x > cameraPreviewScreenResolution.y)
				{
					newX = Integer.parseInt(previewSize.substring(0, dimPosition));
					newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
				}
				else 
				{
					newY = Integer.parseInt(previewSize.substring(0, dimPosition));
					newX = Integer.parseInt(previewSize.substring(dimPosition + 1));
				}

				// Sizes are ranked by the sum of width and height differences; an exact match
				// stops the search, and entries that fail to parse are skipped.
				int newDiff = Math.abs(newX - cameraPreviewScreenResolution.x) + Math.abs(newY - cameraPreviewScreenResolution.y);
				if (newDiff == 0) 
				{
					bestX = newX;
					bestY = newY;
					break;
				}
				else if (newDiff < diff) 
				{
					bestX = newX;
					bestY = newY;
					diff = newDiff;
				}
			}
			catch (NumberFormatException e) { continue; }
		}
		// Returns null when no entry parsed, so the caller falls back to the rounded surface size.
		return (bestX > 0 && bestY > 0) ? new Point(bestX, bestY) : null;
	}

	@Override
	public void onShutter() {}
}
