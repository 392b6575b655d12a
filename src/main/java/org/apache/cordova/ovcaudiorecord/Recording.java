package org.apache.cordova.ovcaudiorecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Recording {

	/** Tag for LogCat - for easy filtering */
	private static String TAG = "OVCAUDIORECORD";

	private CallbackContext oRecordCallBack;
	private OVCAudioBufferHandler oOVCAudioBufferHandler = null;
	private CordovaInterface appCordovaInterface = null;

	/* Recording Flags */
	public volatile boolean isRecording = false;
	private volatile boolean shouldStopRecording = false;
	/** Held for the whole of a recording, so stopRecording can wait for its end. */
	private final Object recordLock = new Object();

	/*
	 * Settings for recording, the same as the plugin's
	 */
	private int frequency = 8000;
	private int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private int frameSize = 20;
	/**
	 * 8000 Hz * 20 ms / 1000 = 160 samples, one 20 ms mono frame.
	 */
	private int samplesPerFrame = frequency * frameSize / 1000;

	public Recording(OVCAudioBufferHandler oOVCAudioBufferHandler, CordovaInterface oCordovaInterface) {
		this.oOVCAudioBufferHandler = oOVCAudioBufferHandler;
		this.appCordovaInterface = oCordovaInterface;
	}

	public void setRecordCallBack(CallbackContext oCallBackContext) {
		this.oRecordCallBack = oCallBackContext;
	}

	/**
	 * Records the microphone into a new OpusEncoder until stopRecording or until nMaxDuration ms of
	 * audio are recorded, then answers the callback that was set when this recording started.
	 */
	public void recordToFile(int nMaxDuration) {
		synchronized (recordLock) {
			CallbackContext oCallBack = this.oRecordCallBack;
			this.shouldStopRecording = false;
			this.isRecording = true;

			int nBufferSize = Math.max(AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding), samplesPerFrame * 2);
			AudioRecord arecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, nBufferSize);
			OpusEncoder opusEncoder = new OpusEncoder(oOVCAudioBufferHandler, appCordovaInterface);
			short[] pcmFrame = new short[samplesPerFrame];
			int nRecordedSamples = 0;

			arecord.startRecording();
			while (this.shouldStopRecording == false && nRecordedSamples * 1000L < (long) nMaxDuration * frequency) {
				int nRead = arecord.read(pcmFrame, 0, samplesPerFrame);
				if (nRead <= 0) {
					Log.e(TAG, "Microphone read failed[" + nRead + "]");
					break;
				}
				opusEncoder.encode(Arrays.copyOf(pcmFrame, nRead));
				nRecordedSamples += nRead;
			}
			arecord.stop();
			arecord.release();

			try {
				// Writes the last Ogg page before the recording is reported as ended.
				opusEncoder.close();
			} catch (IOException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			this.isRecording = false;
			Log.e(TAG, "Recorded Samples[" + nRecordedSamples + "]");

			try {
				JSONObject o = new JSONObject();
				o.put("cmd", "ended");

				PluginResult result = new PluginResult(PluginResult.Status.OK, o);
				result.setKeepCallback(false);
				oCallBack.sendPluginResult(result);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/** Ends the recording and returns once it has ended and its last page is handed on. */
	public void stopRecording() {
		this.shouldStopRecording = true;
		synchronized (recordLock) {
			Log.e(TAG, "Stopped Recording");
		}
	}

}
