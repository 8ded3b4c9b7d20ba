/*
 * Plays audio from a byte array by writing it to a temporary file in the given directory and
 * handing the player that file's descriptor. Each new buffer replaces the previous temporary file,
 * and `release` deletes the current one.
 */
package com.CRM;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

class  MyMediaPlayer extends MediaPlayer
{
	private File tmpFile;
	
	// False when the data can't be set; the caller then releases the player
	boolean setDataSource(byte[] buffer, String tmpDir) {
		try {
			if (tmpFile != null)
			{
				// A second call deletes the earlier buffer's file first, so only one temporary
				// file exists per player.
				tmpFile.delete();
				tmpFile = null;
			}
	        tmpFile = File.createTempFile("audio", ".dat", new File(tmpDir));
	        try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
	        	fos.write(buffer, 0, buffer.length);
	        }

	        try (FileInputStream fis = new FileInputStream(tmpFile)) {
	        	super.setDataSource(fis.getFD());
	        }
	        return true;
		} catch (Exception e) {
			Glb.DLog("[MyMediaPlayer::setDataSource] Can't create temporary file. ERROR: "+e.getLocalizedMessage());
			return false;
		}
	}

	@Override
	public void release() {
		super.release();
		// The file is removed only after the native player is released.
		if (tmpFile != null)
		{
			tmpFile.delete();
			tmpFile = null;
		}
	}
}
