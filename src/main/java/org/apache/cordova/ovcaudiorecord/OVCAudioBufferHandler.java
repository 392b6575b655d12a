/*
 * Contract for delivering recorded bytes, flagged as PCM or Opus.
 */
package org.apache.cordova.ovcaudiorecord;

public interface OVCAudioBufferHandler {
    public void handleAudioBuffer( boolean bufferType, byte[] buffer, int length);
}
