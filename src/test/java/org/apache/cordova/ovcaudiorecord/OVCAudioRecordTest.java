/*
 * Drives OVCAudioRecord through HostExample as an app's JavaScript would. The microphone is fed a
 * 440 Hz tone, and every byte any AudioTrack plays is collected in played. Each test records,
 * fetches, decodes or plays, then checks the answers against the files left in the activity's
 * files folder and against the played PCM. Playback's private fields are read by reflection, and
 * its periodic notifications are fired by hand, so progress answers come at known points and not
 * on the platform's timer.
 */
package org.apache.cordova.ovcaudiorecord;

import static org.apache.cordova.HostExample.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.apache.cordova.HostExample;
import org.apache.cordova.HostExample.Answers;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OVCAudioRecordTest {
    private static final String ENDED = "{\"cmd\":\"ended\"}";

    private OVCAudioRecord audio;
    /**
     * The activity's files folder, where the tests find comment.ogg, comment.wav and
     * comment_1.wav.
     */
    private File files;
    /** Every byte that any AudioTrack was given to play. */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        HostExample.feedTone();
        audio = HostExample.create(new OVCAudioRecord(), "OVCAudioRecord");
        files = audio.cordova.getActivity().getFilesDir();
        // Each write to any track is appended here, so a test can compare it with a file or
        // measure its peak.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
    }

    /**
     * Starts a recording capped at nMaxMs and waits for its only answer, which must be ended with
     * the callback released. It then fetches the recording and turns its Base64 back into the Ogg
     * bytes.
     */
    private byte[] record(int nMaxMs) throws Exception {
        PluginResult ended = call(audio, "startRecordWithSettings", nMaxMs).await(1);
        assertEquals(ENDED, ended.getMessage());
        assertFalse(ended.getKeepCallback());
        return Base64.decode(call(audio, "fetchAudioWithSettings").await(1).getStrMessage(), Base64.NO_WRAP);
    }

    private Playback playback() {
        return ReflectionHelpers.getField(audio, "playback");
    }

    /**
     * Reads Playback's private atrack field so tests can check the play state and fire
     * notifications on that track.
     */
    private AudioTrack track() {
        return ReflectionHelpers.getField(playback(), "atrack");
    }

    /** What the platform's next periodic notification makes Playback answer. */
    private String notification(Answers play) {
        // Calls the listener directly, as AudioTrack would, and returns the newest answer on the
        // play callback.
        playback().onPeriodicNotification(track());
        return play.results.get(play.results.size() - 1).getMessage();
    }

    private static String progress(int nMs) {
        return "{\"cmd\":\"durationchange\",\"duration\":" + nMs + "}";
    }

    /** Writes one Ogg page: its type, sequence number, lacing values and the packets' bytes. */
    private static void page(ByteArrayOutputStream ogg, int nType, int nSequence, byte[] lacing, byte[]... packets) {
        // The 27-byte little-endian page header holds the capture pattern, version 0 and the
        // header type (2 begins the stream, 4 ends it). It then holds granule position 0, stream
        // serial 1, the page sequence, four zero bytes and the count of lacing values.
        ByteBuffer header = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN);
        header.put("OggS".getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0).put((byte) nType)
                .putLong(0).putInt(1).putInt(nSequence).putInt(0).put((byte) lacing.length);
        ogg.write(header.array(), 0, 27);
        // Each lacing value is one segment's length, and the packets follow back to back, so their
        // sizes must add up to those values.
        ogg.write(lacing, 0, lacing.length);
        for (byte[] packet : packets) {
            ogg.write(packet, 0, packet.length);
        }
    }

    @Test
    public void recordingEndsAtItsMaxDurationAsOggOpus() throws Exception {
        byte[] ogg = record(1000);

        assertEquals("OggS", new String(ogg, 0, 4, StandardCharsets.ISO_8859_1));
        assertArrayEquals(Files.readAllBytes(new File(files, "comment.ogg").toPath()), ogg);
        // 50 frames of 20 ms and the padded frame that closing the encoder adds: 1.02 s.
        int nLastPage = new String(ogg, StandardCharsets.ISO_8859_1).lastIndexOf("OggS");
        // The granule position lies 6 bytes into the last page header and counts 48 kHz samples,
        // so 51 frames of 960 make 48960.
        assertEquals(51 * 960, ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN).getLong(nLastPage + 6));
        // comment.wav is raw 16-bit mono PCM at 8000 Hz: 160 samples of 2 bytes, which is 320
        // bytes a frame.
        assertEquals(51 * 320, new File(files, "comment.wav").length());
    }

    @Test
    public void recordingWithoutDurationRunsUntilStopped() throws Exception {
        // No duration is passed, so no answer may come while the tone is being read.
        Answers record = call(audio, "startRecordWithSettings");
        Thread.sleep(500);
        assertTrue(record.results.isEmpty());

        call(audio, "stopRecordWithSettings");
        // This is checked right after the call, with no await, so the stop must return only after
        // the ended answer has been sent.
        assertEquals(1, record.results.size());
        assertEquals(ENDED, record.results.get(0).getMessage());
    }

    @Test
    public void startDuringRecordingRestartsIt() throws Exception {
        Answers first = call(audio, "startRecordWithSettings");
        Thread.sleep(300);
        Answers second = call(audio, "startRecordWithSettings");
        // Starting again answers the first call twice: NO_RESULT, then ended.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), first.results.get(0).getStatus());
        assertEquals(ENDED, first.results.get(1).getMessage());
        Thread.sleep(300);
        call(audio, "stopRecordWithSettings");
        assertEquals(ENDED, second.results.get(0).getMessage());

        String ogg = new String(Base64.decode(call(audio, "fetchAudioWithSettings").await(1).getStrMessage(), Base64.NO_WRAP), StandardCharsets.ISO_8859_1);
        // A single OpusHead means the fetched file holds one stream, the second recording's, not
        // both.
        assertEquals(ogg.indexOf("OpusHead"), ogg.lastIndexOf("OpusHead"));
    }

    @Test
    public void playsTheFetchedRecordingToItsEnd() throws Exception {
        String recorded = Base64.encodeToString(record(1000), Base64.NO_WRAP);
        Answers play = call(audio, "startPlayWithSettings", recorded);
        // The started message is the play call's second answer.
        JSONObject started = new JSONObject(play.await(2).getMessage());

        assertEquals("started", started.getString("cmd"));
        // 1020 ms is the 51 frames of 20 ms that record(1000) leaves.
        assertEquals(1020, started.getInt("totduration"));
        ByteBuffer pcm = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // The tone was fed at amplitude 8000, so a peak above 4000 shows decoded tone and not
        // silence, even after Opus coding.
        int nPeak = 0;
        while (pcm.hasRemaining()) {
            nPeak = Math.max(nPeak, Math.abs(pcm.getShort()));
        }
        assertTrue("the tone, not silence: " + nPeak, nPeak > 4000);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
        // Each notification reports 200 ms past the last one: 200, 400, 600, 800, and the one
        // after that answers ended.
        for (int nMs = 200; nMs <= 800; nMs += 200) {
            assertEquals(progress(nMs), notification(play));
        }
        assertEquals(ENDED, notification(play));
    }

    @Test
    public void controlsTheReplayedRecording() throws Exception {
        record(1000);
        // With "" as its argument the play replays the last recording, and the bytes played equal
        // comment.wav.
        Answers play = call(audio, "startPlayWithSettings", "");
        assertEquals(1020, new JSONObject(play.await(2).getMessage()).getInt("totduration"));
        assertArrayEquals(Files.readAllBytes(new File(files, "comment.wav").toPath()), played.toByteArray());

        call(audio, "pausePlayWithSettings");
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track().getPlayState());
        call(audio, "resumePlayWithSettings", 500);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
        // Resuming at 500 makes the next notification 700, and seeking to 100 makes it 300: each
        // reports the set position plus 200 ms.
        assertEquals(progress(700), notification(play));
        call(audio, "seekPlayWithSettings", 100);
        assertEquals(progress(300), notification(play));

        // Taken before the stop, so the checks below look at the track that was playing.
        AudioTrack track = track();
        call(audio, "stopPlayWithSettings");
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        assertFalse(playback().isPlaying);
        // Nothing plays now, so pause changes nothing.
        call(audio, "pausePlayWithSettings");
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
    }

    @Test
    public void decodedRecordingIsWhatAnEmptyPlayPlays() throws Exception {
        // 400 ms gives 20 frames plus the padded one, so 21 frames of 320 bytes.
        record(400);
        // Decoding writes comment_1.wav, and a play of "" afterwards plays exactly its bytes.
        call(audio, "decodeAudioWithSettings", "comment");
        call(audio, "startPlayWithSettings", "").await(2);

        byte[] decoded = Files.readAllBytes(new File(files, "comment_1.wav").toPath());
        assertEquals(21 * 320, decoded.length);
        assertArrayEquals(decoded, played.toByteArray());
    }

    @Test
    public void playOfTextThatIsNotBase64OrOfNothingAnswersAnError() throws Exception {
        // Neither text that isn't Base64 nor "" before any recording gives something to play, and
        // each gets an ERROR second answer.
        Answers play = call(audio, "startPlayWithSettings", "not Base64");
        assertEquals(PluginResult.Status.ERROR.ordinal(), play.await(2).getStatus());
        play = call(audio, "startPlayWithSettings", "");
        assertEquals(PluginResult.Status.ERROR.ordinal(), play.await(2).getStatus());
    }

    @Test
    public void decodesPacketsLongerThanASegmentShorterFramesAndStopsAtABrokenOne() throws Exception {
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        // OpusHead holds version 1, one channel, pre-skip 0 and input rate 8000. Its last three
        // bytes stay zero: output gain 0 and mapping family 0.
        head.put("OpusHead".getBytes(StandardCharsets.ISO_8859_1)).put((byte) 1).put((byte) 1).putShort((short) 0).putInt(8000);
        // OpusTags holds an 8-byte vendor string and a zero comment count: 8 + 4 + 8 + 4 = 24
        // bytes, the lacing value below.
        byte[] tags = "OpusTags\010\0\0\0Recorder\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1);
        // CELT packets: 20 ms of 300 bytes over two segments, whose second one starts like a 10 ms
        // packet; 10 ms; and one that declares no frames.
        byte[] longPacket = new byte[300];
        new Random(2).nextBytes(longPacket);
        // TOC 0x98 has configuration 19 in bits 7 to 3, which is a CELT-only 20 ms frame; stereo
        // bit 0 means mono, and code 0 means one frame.
        longPacket[0] = (byte) 0x98;
        // This byte opens the second segment and reads as a 10 ms TOC, so decoding the segments
        // apart would give the wrong frames.
        longPacket[255] = (byte) 0x90;
        byte[] shortPacket = new byte[20];
        new Random(3).nextBytes(shortPacket);
        // 0x90 has configuration 18, one 10 ms frame.
        shortPacket[0] = (byte) 0x90;
        ByteArrayOutputStream ogg = new ByteArrayOutputStream();
        page(ogg, 2, 0, new byte[] {19}, head.array());
        page(ogg, 0, 1, new byte[] {24}, tags);
        // Lacing values 255 and 45 join into the 300-byte packet and 20 is the short one. The 2 is
        // 0x9B: configuration 19 with frame-count code 3, whose count byte 0 declares no frames.
        page(ogg, 4, 2, new byte[] {(byte) 255, 45, 20, 2}, longPacket, shortPacket, new byte[] {(byte) 0x9B, 0});
        Files.write(new File(files, "packets.ogg").toPath(), ogg.toByteArray());

        assertTrue(new OpusDecoder(audio.cordova).decodeFile("packets"));
        byte[] wav = Files.readAllBytes(new File(files, "comment_1.wav").toPath());
        // Decoding still reports success: 320 bytes for the 20 ms packet, 160 for the 10 ms one,
        // and none from the broken packet.
        assertEquals(320 + 160, wav.length);

        Answers play = call(audio, "startPlayWithSettings", Base64.encodeToString(ogg.toByteArray(), Base64.NO_WRAP));
        // 30 ms is the two decoded packets, 20 + 10.
        assertEquals(30, new JSONObject(play.await(2).getMessage()).getInt("totduration"));
        assertArrayEquals(wav, played.toByteArray());
    }

    @Test
    public void decoderDecodesOggFilesIntoWav() throws Exception {
        record(400);
        File wav = new File(files, "comment_1.wav");

        // decodeFile and decodeOggFile both write the same 21-frame comment_1.wav; a name with no
        // .ogg file makes decodeFile return false.
        assertTrue(new OpusDecoder(audio.cordova).decodeFile("comment"));
        assertEquals(21 * 320, wav.length());
        assertTrue(new OpusDecoder(audio.cordova).decodeOggFile("comment"));
        assertEquals(21 * 320, wav.length());
        assertFalse(new OpusDecoder(audio.cordova).decodeFile("missing"));
    }

    @Test
    public void playbackStreamsRawPcmFromExternalStorage() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "OWeSee/Orders/Current");
        folder.mkdirs();
        byte[] pcm = new byte[3200];
        new Random(1).nextBytes(pcm);
        Files.write(new File(folder, "clip.wav").toPath(), pcm);

        // Playback reads OWeSee/Orders/Current/<name>.wav from external storage and plays it as
        // raw PCM, so random bytes with no header come out unchanged.
        new Playback().playFile("clip", false, null, 0);
        assertArrayEquals(pcm, played.toByteArray());
    }
}
