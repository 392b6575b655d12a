package org.apache.cordova.ovcaudiorecord;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Playback implements AudioTrack.OnPlaybackPositionUpdateListener {

	/** Tag for LogCat - for easy filtering */
	private static String TAG = "OVCAUDIORECORD";

	private CallbackContext oPlayCallBack;

	/* Playback Flags */
	public boolean isPlaying = false;
	public boolean isStopped = false;
	private boolean shouldStopPlaying = false;
	private boolean bIsDecoded = true;

	private boolean isOpusEncoded = false;

	/*
	 * Settings for playback
	 */
	private int frequency = 8000;
	private int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int numberOfChannels = 1;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private int frameSize = 20;
	/**
	 * 8000 Hz * 2 bytes * 20 ms / 1000 = 320 bytes, one 20 ms mono frame.
	 */
	private int audioRecBufferSize = frequency * 2 * frameSize / 1000; /* 320 bytes */

	private String audioFolder = "/OWeSee/Orders/Current";
	private String sInputAudioFileName = "";

	// Files
	private File fOrigAudio = null;
	private File fPlayAudio = null;
	private AudioTrack atrack = null;

	private int audioTrackBufferSize = 0;
	private int nTotalBufferCount = 0;
	private int nCurrentDuration = 0;
	private int nTotalDuration = 0;

	@Override
	public void onMarkerReached(AudioTrack atrack) {
		Log.e(TAG, "Not Used:onMarkerReached");

	}

	@Override
	public void onPeriodicNotification(AudioTrack atrack) {

		try {
			JSONObject o = new JSONObject();

			// The notification period is 1600 frames at 8000 Hz, which is 200 ms, so each callback
			// advances 200 ms.
			nCurrentDuration += 200;

			// Ends once less than one period remains. Rewinding the head makes a later resume
			// start from 0.
			if (nTotalDuration - nCurrentDuration <= 200) {
				o.put("cmd", "ended");
				if (this.atrack != null) {
					this.atrack.pause();
					this.atrack.setPlaybackHeadPosition(0);

				}
			} else {
				o.put("cmd", "durationchange");
				o.put("duration", nCurrentDuration);
			}

			PluginResult result = new PluginResult(PluginResult.Status.OK, o);
			result.setKeepCallback(true);
			oPlayCallBack.sendPluginResult(result);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Plays either the recorded WAV file or an already decoded audio buffer.
	 * 
	 * @param sInputAudioFileName
	 *         -> Name of the file without the ".wav" extension.
	 * @param isDecoded
	 *         -> true to play audioBuffer, false to stream the WAV file.
	 * @param audioBuffer
	 * @param nTotalBufferSize
	 */
	public void playFile(String sInputAudioFileName, boolean isDecoded, byte[] audioBuffer, int nTotalBufferSize) {

		/* Reset The Playing State */
		if (this.isPlaying) {
			// Stops the old track. It is released just below before a new one replaces it.
			stopPlaying();
		}
		this.shouldStopPlaying = false;
		this.isPlaying = true;

		/* Init File Streams */
		this.sInputAudioFileName = sInputAudioFileName;

		if (this.atrack != null) {
			Log.e(TAG, "Reset Audio Track and Clear Audio Track Resources");
			clearAudioTrack();
		}

		if (isDecoded == false) {
			FileInputStream inOriginal = initInputStreamForFile(sInputAudioFileName + ".wav", false);

			if (inOriginal == null) {
				Log.e(TAG, "Returning as we could not get Fileinputstream for file:" + sInputAudioFileName + ".wav");
				return;
			}

			/* Create Audio Track, with at least the platform's minimum buffer for streaming */
			this.atrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration, audioEncoding, Math.max(audioRecBufferSize, AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding)), AudioTrack.MODE_STREAM);
			this.atrack.play();

			/* Play File */
			int returnCodePlayback = 0;
			byte[] pcmPlaybackBuffer = new byte[audioRecBufferSize];
			int total = 0;

			// Blocks the caller until the file is consumed or stopPlaying sets the flag.
			// fPlayAudio is set by the call above.
			while (this.shouldStopPlaying == false && total < fPlayAudio.length()) {
				try {
					returnCodePlayback = inOriginal.read(pcmPlaybackBuffer);
					total += returnCodePlayback;
					this.atrack.write(pcmPlaybackBuffer, 0, returnCodePlayback);
					this.atrack.flush();
				} catch (IOException e) {
					Log.e(TAG, e.getLocalizedMessage(), e);
					break;
				}
			}
			try {
				inOriginal.close();
			} catch (IOException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		} else {
			this.nCurrentDuration = 0;
			this.nTotalDuration = 0;
			this.nTotalBufferCount = nTotalBufferSize;

			// In static mode the track holds the whole clip, sized to its byte count. It is
			// started below, once the clip is loaded.
			this.atrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration, audioEncoding, this.nTotalBufferCount, AudioTrack.MODE_STATIC);
			this.atrack.write(audioBuffer, 0, this.nTotalBufferCount);
			// Bytes to milliseconds at 320 bytes per 20 ms. For example, 16000 bytes gives 1000
			// ms.
			this.nTotalDuration = this.nTotalBufferCount * frameSize / audioRecBufferSize;

			Log.e(TAG, "Total Decoded Audio Size[" + this.nTotalBufferCount + "], Duration[" + this.nTotalDuration + "],Frequency[" + frequency + "], Audio Buffer Size[" + this.audioRecBufferSize + "]");

			this.atrack.setPositionNotificationPeriod(1600);
			this.atrack.setPlaybackPositionUpdateListener(this);
			this.atrack.play();

			try {
				JSONObject o = new JSONObject();
				o.put("cmd", "started");
				o.put("totduration", nTotalDuration);

				PluginResult result = new PluginResult(PluginResult.Status.OK, o);
				result.setKeepCallback(true);
				oPlayCallBack.sendPluginResult(result);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}

		}

		if (this.shouldStopPlaying) {
			Log.e(TAG, "Stopped Playing. Let us clear AudioTrack");
			clearAudioTrack();
		} else {
			Log.e(TAG, "Finished writing all data for play");
		}

	}

	/*
	 * This inits the input stream to read the recorded file and write to AudioTrack for play
	 */
	private FileInputStream initInputStreamForFile(String originalFileName, boolean isOriginalAudio) {
		/* Create File Pointers */
		File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + this.audioFolder);
		folder.mkdirs();
		File fInputOriginal = new File(folder, originalFileName);
		if (isOriginalAudio) {
			this.fOrigAudio = fInputOriginal;
		} else {
			this.fPlayAudio = fInputOriginal;
		}

		// A missing file also has length 0, so both cases return null.
		if (fInputOriginal.length() <= 0) {
			Log.e(TAG, "Empty recording file. Cannot Play.");
			return null;
		}

		/* Create Input Streams */
		try {
			return new FileInputStream(fInputOriginal);
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}

		return null;
	}

	// Clears all the audio track resources
	public void clearAudioTrack() {
		/* Clear Audio Track Resources */
		this.atrack.stop();
		this.atrack.flush();
		this.atrack.release();
		this.atrack = null;
	}

	// Stops playback
	public void stopPlaying() {
		this.shouldStopPlaying = true;
		this.isPlaying = false;
		if (this.atrack != null) {
			this.atrack.stop();
		}
	}

	// Pauses playback
	public void pausePlaying() {
		Log.e(TAG, "Paused Playing in Android");
		this.atrack.pause();
	}

	public void setPlayCallBack(CallbackContext oCallBackContext) {
		this.oPlayCallBack = oCallBackContext;
	}

	public void resetPlayCallBack() {
		this.oPlayCallBack = null;
	}

	public void resumePlaying(int nCurDuration) {
		Log.e(TAG, "Resume Playing in Android[" + nCurDuration + "],Frequency[" + frequency + "]");

		this.atrack.pause();
		this.nCurrentDuration = nCurDuration;
		// Milliseconds to frames at 8000 Hz. For example, 1500 ms gives frame 12000.
		this.atrack.setPlaybackHeadPosition(frequency * nCurDuration / 1000);
		this.atrack.play();
	}

}
