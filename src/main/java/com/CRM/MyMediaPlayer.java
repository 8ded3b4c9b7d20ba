package com.CRM;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

class  MyMediaPlayer extends MediaPlayer
{
	private File tmpFile;
	
	void setDataSource(byte[] buffer, String tmpDir) {
		try {
			if (tmpFile != null)
			{
				tmpFile.delete();
				tmpFile = null;
			}
	        tmpFile = File.createTempFile("audio", ".dat", new File(tmpDir));
	        FileOutputStream fos = new FileOutputStream(tmpFile);
	        fos.write(buffer, 0, buffer.length);
	        fos.close();

	        FileInputStream fis = new FileInputStream(tmpFile);
	        super.setDataSource(fis.getFD());
	        fis.close();
		} catch (Exception e) {
			Glb.DLog("[MyMediaPlayer::setDataSource] Can't create temporary file. ERROR: "+e.getLocalizedMessage());
		}
	}

	@Override
	public void release() {
		super.release();
		if (tmpFile != null)
		{
			tmpFile.delete();
			tmpFile = null;
		}
	}
}
