/*
 * Connects JavaScript calls to Android audio recording, Opus decoding and playback in a Cordova
 * plugin. execute dispatches on the action name. Recording runs on Cordova's thread pool through a
 * Recording object that is built with this plugin as its handler. handleAudioBuffer appends PCM or
 * Opus bytes into two fixed-size arrays. Playback runs on its own thread: supplied Base64 Ogg Opus
 * is decoded into the PCM array, and Playback then plays that array. The arrays and their counts
 * are shared by the plugin thread, the record task and the play thread, and they are reset when a
 * recording starts or a decode begins.
 */
package org.apache.cordova.ovcaudiorecord;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Base64;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class OVCAudioRecord extends CordovaPlugin implements OVCAudioBufferHandler {

    public static final String TAG = "OVCAUDIORECORD";

    public final String ACTION_DECODE_AUDIO = "decodeAudioWithSettings";
    public final String ACTION_START_RECORD = "startRecordWithSettings";
    public final String ACTION_STOP_RECORD = "stopRecordWithSettings";
    public final String ACTION_START_PLAY = "startPlayWithSettings";
    public final String ACTION_STOP_PLAY = "stopPlayWithSettings";
    public final String ACTION_PAUSE_PLAY = "pausePlayWithSettings";
    public final String ACTION_SEEK_PLAY = "seekPlayWithSettings";
    public final String ACTION_RESUME_PLAY = "resumePlayWithSettings";
    public final String ACTION_FETCH_AUDIO = "fetchAudioWithSettings";

    /**
     * Value that execute returns for each recognised action, telling Cordova the action was
     * handled.
     */
    public final boolean justReturn = true;
    /**
     * True while the buffers hold a recording, and fetch answers only then. Starting a recording
     * sets it, and playing supplied audio clears it.
     */
    private boolean bRecordPlaybackMode = true;
    /**
     * Each JS callback is kept so that a newer request can end the older one with NO_RESULT.
     */
    private CallbackContext oRecordCallBack = null, oPlayCallBack = null;

    private int frequency = 8000; //audio sample rate
    private int numberOfChannels = 1; //Mono Audio, 1 ; Stereo Audio is 2
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int frameSize = 20; //20 msecs is default
    /**
     * Bytes per frame: 8000 samples/s times 2 bytes times 20 ms, divided by 1000, gives 320.
     * Fields are initialised in order, so the three inputs are already set here, but changing them
     * later resizes neither this value nor the PCM store.
     */
    private int audioRecBufferSize = ((frequency * (audioEncoding==AudioFormat.ENCODING_PCM_16BIT?2:1) * frameSize)/1000); //This is the size of BufferArray

    //Buffer for storing encoded OPUS bytes
    private int nTotalOpusBufferCount= 0;
    /**
     * Holds up to 524,288 bytes of encoded Opus from a recording.
     */
    private byte[] bufTotalOpusBuffer = new byte[256*1024*2];
    private int nTotalWavBufferCount= 0;
    /**
     * PCM store of 320 x 50 x 125 = 2,000,000 bytes. Fifty 20 ms frames make one second, so at
     * 16,000 bytes per second it holds 125 seconds, above the 120*1000 default limit.
     */
    private byte[] bufTotalWavBuffer = new byte[audioRecBufferSize*50*125];

    /* Playback/Recording */
    private Playback  playback = new Playback();
    private Recording recording = null;

	public boolean bStartRecord = false;

	AudioManager am = null;
	AudioRecord record = null;
	AudioTrack track = null;

    @Override
    public void handleAudioBuffer( boolean bufferType, byte[] buffer, int length) {
        if ( bufferType == true ) {
            // Copies only what still fits and drops any bytes past capacity. The max with 0 keeps
            // a negative length, or a full buffer, from reaching arraycopy.
            int nCopy = Math.max(0, Math.min(length, bufTotalWavBuffer.length - nTotalWavBufferCount));
            System.arraycopy(buffer,0,bufTotalWavBuffer,nTotalWavBufferCount,nCopy);
            nTotalWavBufferCount+=nCopy;
        }else {
            int nCopy = Math.max(0, Math.min(length, bufTotalOpusBuffer.length - nTotalOpusBufferCount));
            System.arraycopy(buffer,0,bufTotalOpusBuffer,nTotalOpusBufferCount,nCopy);
            nTotalOpusBufferCount+=nCopy;
        }
    }

    private void startPlaying(final String sB64OpusEncodedAudio) {
        // Runs on a fresh thread so that decoding and playing do not block the Cordova call that
        // started them.
        new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "Play thread started");
                // Text that is not Base64, or no PCM to play, is answered with an error.
                try {
                    if(!sB64OpusEncodedAudio.isEmpty() ){
                        // Cleared because the PCM store is about to hold the supplied audio rather
                        // than the recording that matches the Opus store.
                        bRecordPlaybackMode = false;
                        decodeAudio("",Base64.decode(sB64OpusEncodedAudio, Base64.NO_WRAP));
                        playback.playFile("",true, bufTotalWavBuffer, nTotalWavBufferCount);
                    }else {
                        // An empty string replays whatever PCM is already stored, from the last
                        // recording or decode.
                        Log.d(TAG, "Playing total buffer count:" + nTotalWavBufferCount);
                        playback.playFile("", true, bufTotalWavBuffer, nTotalWavBufferCount);
                    }
                } catch (IllegalArgumentException e) {
                    // Base64.decode throws IllegalArgumentException on bad input, and the error
                    // goes to the play callback that execute stores before this thread starts.
                    oPlayCallBack.error(e.getMessage());
                }
                Log.d(TAG, "Play thread end");
            }
        }).start();
    }

    private void stopPlaying() {
        playback.stopPlaying();
    }

    private void pausePlaying() {
        playback.pausePlaying();
    }

    private void seekPlaying(int nPosition) {
        // Seeking is done by resuming Playback at the given position.
        playback.resumePlaying(nPosition);
    }

    private void startRecording(final int nMaxDuration) {
        // Both counters are reset on the calling thread before the task is queued, so the new
        // recording fills the buffers from the start.
        nTotalWavBufferCount= 0;
        nTotalOpusBufferCount = 0; //Reset the totalBuffer for reuse
        // recordToFile runs on Cordova's pool. recording must already exist, and execute creates
        // it before calling this.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Record thread start with duration:" + nMaxDuration + ",TotalWavBufferCount:" + nTotalWavBufferCount);
                recording.recordToFile(nMaxDuration);
                Log.d(TAG, "Record thread end");
            }
        });
    }

    private void stopRecording() {
        recording.stopRecording();
    }

    /**
     * A non-empty file name takes precedence. With an empty name the decoder reads the byte array,
     * the Base64-decoded Ogg Opus.
     */
    private void decodeAudio(final String sFileName,final byte[] bufAudioFileContent ) {
        OpusDecoder opusDecoder = new OpusDecoder(cordova);
        if ( !sFileName.isEmpty() ) {
            Log.e(TAG, "sFileName is NOT EMPTY");
            boolean bRetVal = opusDecoder.initializeDecoder(sFileName, null);
            if (bRetVal == true) {
                Log.e(TAG, "Successfully decoded File");
            }else {
                Log.e(TAG, "Failed to decode file");
            }
        }
        else{
            Log.e(TAG, "sFileName is EMPTY");
            boolean bRetVal = opusDecoder.initializeDecoder("",bufAudioFileContent);
            if (bRetVal == true){
                Log.e(TAG, "Successfully decoded b64 audio");
            }else {
                Log.e(TAG, "Failed to decode file");
            }
        }
        // Decoded PCM replaces the store's contents from offset 0.
        nTotalWavBufferCount = 0;
        byte[ ] bufDecodedAudio = new byte[audioRecBufferSize];
        int nSegmentDecodedAudioSize = 0;

        //Decode segments until the decoder returns a negative size
        while ( nSegmentDecodedAudioSize >= 0 ) {
            // A size of zero copies nothing and the loop asks again. Only a negative size ends the
            // loop.
            nSegmentDecodedAudioSize = opusDecoder.getNextSegmentAudio(bufDecodedAudio);
            if ( nSegmentDecodedAudioSize > 0 ) {
                // Checks for room for a whole 320-byte scratch buffer, since arraycopy copies all
                // of it. 2,000,000 bytes is exactly 6,250 frames of 320.
                if ( nTotalWavBufferCount + bufDecodedAudio.length > bufTotalWavBuffer.length ) {
                    Log.e(TAG, "Decoded audio exceeds buffer size, stopping decode");
                    break;
                }
                System.arraycopy(bufDecodedAudio,0,bufTotalWavBuffer, nTotalWavBufferCount, bufDecodedAudio.length);
                // The count advances by the segment size, so a segment shorter than 320 bytes has
                // its unused tail overwritten by the next segment.
                nTotalWavBufferCount += nSegmentDecodedAudioSize;
            }
        } // while
        opusDecoder.close();
    }

    /* Execute js commands received from javascript ovcaudiorecord apis */
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Decodes on the calling thread and sends no result. The arguments are the file name, then
        // Base64 Ogg Opus.
        if(action.equals(ACTION_DECODE_AUDIO)) {
        	Log.i(TAG, TAG + ": YOU JUST STARTED THE DEOCDING :: ACTION_DECODE_AUDIO " + args);
        	Log.i(TAG, "----------------------------------");
        	decodeAudio(args.optString(0), Base64.decode(args.optString(1), Base64.NO_WRAP));
        }
        else if(action.equals(ACTION_START_RECORD)) {
        	Log.i(TAG, TAG + ": YOU JUST STARTED THE RECORDING :: ACTION_START_RECORD" + ": Max Record Duration:" + args.optInt(0));
            Log.i(TAG, "----------------------------------");
            bRecordPlaybackMode=true;

			// Ends any earlier record callback before this request replaces it.
			if(oRecordCallBack != null) {
                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(false);
                oRecordCallBack.sendPluginResult(result);
            }

            int nMaxDuration = args.optInt(0);
            // A missing or zero duration, which optInt reports as 0, falls back to 120*1000.
            if(nMaxDuration == 0 )
                nMaxDuration = 120*1000;

					oRecordCallBack = callbackContext;
                // Recording is created on first use with this plugin as its handler. Later starts
                // reuse it with the new callback.
                if ( null == recording) {
                    recording = new Recording(this, cordova);
                }
                recording.setRecordCallBack(oRecordCallBack);

                // A recording in progress is stopped before the new one begins, and the buffers
                // are then reset.
                if(recording.isRecording) {
						Log.i(TAG, TAG + ":" + "BUT IT IS ALREADY RECORDING. DO NOTHING NOW");
						stopRecording();
					}
                startRecording(nMaxDuration);
					Log.i(TAG, "Returning from OVCAUDIORECORD:RECORD START");
		}
		else if(action.equals(ACTION_STOP_RECORD)) {
					Log.i(TAG, TAG + ":" + "YOU JUST STOPPED RECORDING");
					if(recording != null && recording.isRecording) {
						stopRecording();
					}
					else {
						Log.i(TAG, TAG + ":" + "BUT THERE WAS NO NEED TO STOP RECORDING. DO NOTHING NOW.");
					}
		}
		else if(action.equals(ACTION_START_PLAY)) {
			Log.i(TAG, TAG + ":" + "YOU JUST STARTED PLAYING" + " WITH JS MSG:" + args.optString(0));

            // While audio is still playing, the earlier play callback is ended before the new
            // request takes over.
            if(playback.isPlaying ) {
                if ( oPlayCallBack != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                    result.setKeepCallback(false);
                    oPlayCallBack.sendPluginResult(result);
                }
            }

            // NO_RESULT with keepCallback true acknowledges the call but leaves the JS callback
            // open for results that Playback sends later.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

            oPlayCallBack = callbackContext;
            playback.setPlayCallBack(oPlayCallBack);

					startPlaying(args.optString(0));
        }
		else if(action.equals(ACTION_RESUME_PLAY)) {
			// With null args, playback resumes at 0 without the isPlaying check that the other
			// branch applies.
			if( null == args ) {
				playback.resumePlaying(0);//Supply 0 as resume position
			}
			else {
				Log.i(TAG, TAG + ":" + "YOU JUST RESUMED PLAYING"  + ":" + args.optInt(0));
						if ( playback.isPlaying == true ) {
							playback.resumePlaying(args.optInt(0)); //Supply args.optInt(0) as resume position
						}
						else{
							Log.d(TAG, TAG + ":" + "BUT NO PLAY IS GOING ON TO RESUME PLAYING");
						}

			}
		}
		else if(action.equals(ACTION_PAUSE_PLAY)) {
			Log.i(TAG, TAG + ":" + "YOU JUST PAUSED PLAYING");
					if ( playback.isPlaying == true ) {
						pausePlaying();
					}
					else {
						Log.d(TAG, TAG + ":" + "BUT NO PLAY IS GOING ON TO PAUSE PLAYING");
					}
        }
		else if(action.equals(ACTION_SEEK_PLAY)) {
			Log.i(TAG, TAG + ":" + "YOU JUST SEEKED PLAYING");
					if ( playback.isPlaying == true ) {
						seekPlaying(args.optInt(0));
					}
					else{
						Log.d(TAG, TAG + ":" + "BUT NO PLAY IS GOING ON TO SEEK PLAYING");
					}
        }
		else if(action.equals(ACTION_STOP_PLAY)) {
			Log.i(TAG, TAG + ":" + "YOU JUST STOPPED PLAYING");
					if ( playback.isPlaying == true ) {
						stopPlaying();
					}
					else{
						Log.d(TAG, TAG + ":" + "BUT NO PLAY IS GOING ON TO STOP PLAYING");
					}
        }
        else if(action.equals(ACTION_FETCH_AUDIO)) {
			Log.i(TAG, TAG + ":" + "YOU JUST FETCHED AUDIO");
			// Returns the recording's Opus bytes as Base64. Outside record mode, nothing is sent
			// to callbackContext.
			if ( bRecordPlaybackMode == true ) {
                String sEncodedAudio = Base64.encodeToString(bufTotalOpusBuffer, 0, nTotalOpusBufferCount, Base64.NO_WRAP);
			    Log.d(TAG, TAG + ": " + "Fetch Encoded Audio:" + sEncodedAudio);
                PluginResult result = new PluginResult(PluginResult.Status.OK, sEncodedAudio);
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        }
        else {
            // For an unknown action, returning false makes Cordova report an invalid action to JS.
            return false;
        }

		return justReturn;
    }
}
