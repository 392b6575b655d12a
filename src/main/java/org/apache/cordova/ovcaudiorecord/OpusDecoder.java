package org.apache.cordova.ovcaudiorecord;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import org.apache.cordova.CordovaInterface;

public class OpusDecoder {
    private static String TAG = "OVCAUDIORECORD";

    static {
        // Load failures are only logged, so the class still loads; any native method called
        // afterwards then throws UnsatisfiedLinkError.
        try { System.loadLibrary("OpusDecoder"); }
        catch (Exception | UnsatisfiedLinkError e) {
                Log.e(TAG, "Could not load Systemlibrary 'OpusDecoder'");
        }
    }

    private InputStream in;
    private ShortBuffer outputBuffers;
    private int bufferLength = 4096;
    private int decoderSampleRate = 8000;
    private int totOutputBufferCount = 0;
    private int totDecodedBufferLength = 0;
    private int numberOfChannels = 1;
    private int frameSize = 20;

    /**
     * Room for the segments of one packet; a packet longer than this makes ByteBuffer.put throw
     * BufferOverflowException.
     */
    private int decoderBufferMaxLength = 4000;
    private ByteBuffer decoderBuffer = null;
    private int decoderBufferIndex = 0;
    /**
     * Output capacity in samples for 20 ms: 8000 × 1 × 20 / 1000 = 160 here, and 320 once
     * initCodec recomputes it for a two-channel stream.
     */
    private int decoderOutputMaxLength = (decoderSampleRate * numberOfChannels * 20) / 1000;
    private short[] decoderOutputBuffer = null;

    /**
     * Byte length of the encoded input; isWithinAudio checks header and segment reads against it.
     */
    private long nTotalAudioLength = 0;
    private String audioFolder = "/SampleApp/Orders/Current";
    private  String audioFileWav = "comment_1.wav";
    private FileOutputStream fileOutputStreamWav = null;
    private String opusB64DecodedOgg = "comment_b64dec.ogg";
    private FileOutputStream fileOutputStreamB64Decoded = null;

    //CurrentAudioPage - Anatomy
    private int nCurPage = 0;
    /**
     * Number of entries in the current page's segment table, read as an unsigned byte, so 0 to
     * 255.
     */
    private int nCurPageSegTableLength = 0;
    /**
     * Next segment-table entry to consume.
     */
    private int nCurPageSegTableIndex = 0;
    /**
     * Absolute offset of the next segment's data within the encoded bytes.
     */
    private int nCurPageSegTableDataIndex = 0;
    /**
     * Absolute offset where the current page starts, or where the page scan continues.
     */
    private int nCurAudioDataOffset = 0;
    /**
     * Page-relative end of the data consumed so far; after the last segment it equals the whole
     * page's length.
     */
    private int nCurPageDataIndex = 0;

    /**
     * Two copies of the same encoded bytes: the array feeds Arrays.copyOfRange, the buffer serves
     * absolute reads of header fields.
     */
    byte[] allEncodedAudio = null;
    ByteBuffer bufAllEncodedAudio = null;

    /**
     * Running totals over all segments, used only in log output.
     */
    private int nTotPacketLength = 0;
    private int nTotOutputSampleLength = 0;
    private int nTotIndex = 0;
    /**
     * Counts every getNextSegmentAudio result other than -1, including the 0 returned for
     * continued packets.
     */
    private int nDecodedSegmentCount = 0;

    public CordovaInterface appCordovaInterface = null;

    /**
     * frameSize becomes 8000 × 20 / 1000 = 160 samples, one 20 ms frame; the channel count is
     * replaced later by the stream header's value.
     */
    public OpusDecoder(CordovaInterface cordovaIF){
        this.decoderSampleRate = 8000;
        this.numberOfChannels = 1;
        this.frameSize = (decoderSampleRate * 20)/1000;
        this.nTotalAudioLength = 0;
        this.appCordovaInterface = cordovaIF;
    }

    /**
     * The output file is closed before the native decoder is released; a failed close is logged
     * and the release still runs.
     */
    public void close()
    {
        Log.d(TAG, "Closing OpusDecoder. Calling nativeReleaseOpusDecoder");
        if (fileOutputStreamWav != null) {
            try {
                fileOutputStreamWav.close();
                fileOutputStreamWav = null;
            }
            catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        nativeReleaseOpusDecoder();
    }

    /**
     * Any earlier non-empty copy is deleted first; the field stays null if the file cannot be
     * opened.
     */
    public void openB64FileStream() {
        fileOutputStreamB64Decoded = null;
        File outputFilePath = new File(appCordovaInterface.getActivity().getBaseContext().getFilesDir().getAbsolutePath());
        outputFilePath.mkdirs();
        File mOutputFile = new File(outputFilePath, opusB64DecodedOgg);
        if (mOutputFile.length() > 0) {
            mOutputFile.delete();
        }
        try {
            fileOutputStreamB64Decoded = appCordovaInterface.getActivity().getBaseContext().openFileOutput(opusB64DecodedOgg, Context.MODE_PRIVATE);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "Failed creating outputstream for wav" + e.getLocalizedMessage(), e);
        }
    }

    public void closeB64FileStream() {
        if (fileOutputStreamB64Decoded != null) {
            try {
                fileOutputStreamB64Decoded.close();
                fileOutputStreamB64Decoded = null;
            }
            catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Recreates the codec and resets the decoded-length counter, returning false whatever
     * initCodec reports.
     */
    public boolean init() {
        initCodec();
        this.totDecodedBufferLength = 0;
        return false;
    }

    /**
     * decoderBuffer and decoderOutputBuffer are allocated only here, so a beginning-of-stream page
     * has to be met before any audio page is decoded.
     */
    public boolean initCodec() {
        Log.d(TAG, "Initializing OpusDecoder. Calling nativeCreateOpusDecoder");
        boolean b = nativeCreateOpusDecoder(this.decoderSampleRate, this.numberOfChannels, this.frameSize);
        this.decoderBufferMaxLength = 4000;
        this.decoderBuffer = ByteBuffer.allocate(decoderBufferMaxLength);
        decoderBuffer.order(null);
        decoderBufferIndex = 0;
        // Recomputed with the channel count just taken from the stream header.
        decoderOutputMaxLength = (decoderSampleRate * numberOfChannels * 20) / 1000;
        decoderOutputBuffer = new short[decoderOutputMaxLength];
        return b;
    }

    /**
     * Any earlier output is deleted and a fresh stream opened; handleDecodedBuffer writes to it
     * without a null check, so this has to run first.
     */
    private void initOutputStreams() {
        fileOutputStreamWav = null;
        File outputFileWavPath = new File(appCordovaInterface.getActivity().getBaseContext().getFilesDir().getAbsolutePath());
        outputFileWavPath.mkdirs();
        File mOutputFileWav = new File(outputFileWavPath, audioFileWav);
        if (mOutputFileWav.length() > 0) {
            mOutputFileWav.delete();
        }

        try {
            fileOutputStreamWav = appCordovaInterface.getActivity().getBaseContext().openFileOutput(audioFileWav, Context.MODE_PRIVATE);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "Failed creating outputstream for wav" + e.getLocalizedMessage(), e);
        }
    }

    /**
     * File.length is 0 for a missing file as well, so missing and empty files both give null;
     * otherwise the length is stored in nTotalAudioLength, which callers use to size their arrays.
     */
    private FileInputStream initInputStreamForFile(String fileName) {
        File sourceFilePath      = new File(appCordovaInterface.getActivity().getBaseContext().getFilesDir().getAbsolutePath());
        sourceFilePath.mkdirs();
        File mSourceFile           = new File(sourceFilePath, fileName);
        if (mSourceFile.length() <= 0) {
            Log.e(TAG,"Empty file to decode. Cannot DECODE.");
            return null;
        }
        this.nTotalAudioLength = mSourceFile.length();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = appCordovaInterface.getActivity().getBaseContext().openFileInput(fileName);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return fileInputStream;
    }


    /**
     * Writes the decoded samples as little-endian bytes, e.g. 160 samples become 320 bytes; buffer
     * must hold at least that many samples, a non-null wavBuffer at least that many bytes, and no
     * header is written.
     */
    public void handleDecodedBuffer(short[] buffer, int nOutputBufferCount, byte[] wavBuffer) {
        // A negative count is a decoder error and writes nothing.
        int nOutputBufferLength = Math.max(0, nOutputBufferCount);
        ByteBuffer byteBuffer = ByteBuffer.allocate(2 * nOutputBufferLength);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        // Only the decoded samples: a shorter frame fills only the start of the buffer.
        shortBuffer.put(buffer, 0, nOutputBufferLength);
        byte[] out = byteBuffer.array();
        if (wavBuffer != null) {
            System.arraycopy(out, 0, wavBuffer, 0, out.length);
        }
        try {
            fileOutputStreamWav.write(out, 0, out.length);
        }
        catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * A non-empty sampleName reads sampleName plus ".ogg" from the files directory, an empty one
     * decodes audio. Returns false when the file is empty or unreadable or the first page fetch
     * fails; input with no page still returns true.
     */
    public boolean initializeDecoder(String sampleName, byte[] audio) {
        bufAllEncodedAudio = null;
        initOutputStreams();

        if (!sampleName.isEmpty()) {
            Log.e(TAG, "Found Play FILE. Initialize Decoder");
            String fileName = sampleName + ".ogg";
            Log.e(TAG, "TODO: Yet to decode file:" + fileName);
            FileInputStream fpIn = initInputStreamForFile(fileName);
            if (fpIn == null) {
                return false;
            }

            try {
                // Both copies are sized from the length stored by initInputStreamForFile.
                allEncodedAudio = new byte[(int) nTotalAudioLength];
                bufAllEncodedAudio = ByteBuffer.allocate((int) nTotalAudioLength);
                bufAllEncodedAudio.order(null);
                // A single read call; only -1 is treated as failure.
                int nReadLength = fpIn.read(allEncodedAudio);
                fpIn.close();
                if (nReadLength == -1) {
                    Log.e(TAG, "Unable to read from file input stream");
                    return false;
                }
                // put moves the buffer position, but all later reads use absolute indices, so it
                // is never rewound.
                bufAllEncodedAudio.put(allEncodedAudio);

            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                return false;
            }
        } else {
            Log.e(TAG, "Found Play Buffer. Initialize Decoder: BufferLength:"+audio.length);
            allEncodedAudio = audio;
            nTotalAudioLength = audio.length;
            bufAllEncodedAudio = ByteBuffer.allocate((int) nTotalAudioLength);
            bufAllEncodedAudio.order(null);
            bufAllEncodedAudio.put(audio);

            // A copy of the raw input bytes is saved to a private file before decoding.
            openB64FileStream();
            try {
                fileOutputStreamB64Decoded.write(audio, 0, audio.length);
                }
            catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                }
            closeB64FileStream();

        }

        nCurAudioDataOffset  = 0;
        if (!fetchNextAudioPage()) {
            Log.e(TAG, "NO AUDIO PAGE LOCATED. RETURN FALSE");
            return false;
        }
        return true;
    }

    /**
     * Longs keep offset + length from overflowing; with 100 bytes, offset 90 and length 10 passes,
     * length 11 fails.
     */
    private boolean isWithinAudio(long offset, long length) {
        return offset >= 0 && length >= 0 && offset + length <= nTotalAudioLength;
    }

    /**
     * Returns false only for a truncated or invalid stream header or a truncated segment table;
     * when no page remains it returns true and leaves the segment cursor at the table's end, which
     * getNextSegmentAudio turns into -1.
     */
    public boolean fetchNextAudioPage() {
        Log.e(TAG, "fetchNextAudioPage");
        boolean bFound = false;
        byte btType = 0;
        // Stops 32 bytes before the end so the reads at offsets 5, 18 and 26 from a candidate stay
        // in range; a page starting later is not found.
        while (nCurAudioDataOffset < nTotalAudioLength - 32) {
            // "OggS" capture pattern read as a little-endian int
            if (bufAllEncodedAudio.getInt(nCurAudioDataOffset) == 0x5367674F) {
                // In the Ogg page header, byte 5 is the header-type flag and bytes 18 to 21 the
                // page sequence number.
                btType = bufAllEncodedAudio.get(nCurAudioDataOffset + 5);
                nCurPage = bufAllEncodedAudio.getInt(nCurAudioDataOffset + 18);

                Log.e(TAG, "Found NEXT AUDIO PAGE[" + nCurPage + "]");
                // Beginning-of-stream page: byte 37 is taken as the channel count, the codec is
                // created for it, and the scan resumes a fixed 47 bytes on.
                if (btType == 0x02) {
                    if (!isWithinAudio(nCurAudioDataOffset + 37, 1)) {
                        Log.e(TAG, "Truncated stream header page. Offset[" + nCurAudioDataOffset + "]");
                        return false;
                    }
                    byte bchannels = bufAllEncodedAudio.get(nCurAudioDataOffset + 37);
                    if (bchannels < 1) {
                        Log.e(TAG, "Invalid channel count[" + bchannels + "]");
                        return false;
                    }
                    numberOfChannels = bchannels;
                    nCurAudioDataOffset += 47;
                    init();
                    Log.e(TAG, "BEGINNING OF STREAM. Offset[" + nCurAudioDataOffset + "]");
                    continue;
                }
                else if (nCurPage == 1) {
                    nCurAudioDataOffset += 52;
                    Log.e(TAG, "COMMENTS PAGE. Offset[" + nCurAudioDataOffset + "]");
                    continue;
                }
                // The segment count sits at byte 26 and the table starts at byte 27, so with 3
                // segments the data begins at page offset 30, where nCurPageDataIndex starts.
                if (nCurPage > 1) {
                    nCurPageDataIndex = 0;
                    nCurPageSegTableLength = bufAllEncodedAudio.get(nCurAudioDataOffset + 26) & 0xFF;
                    if (!isWithinAudio(nCurAudioDataOffset + 27, nCurPageSegTableLength)) {
                        Log.e(TAG, "Truncated segment table on page[" + nCurPage + "]");
                        nCurPageSegTableLength = 0;
                        return false;
                    }
                    nCurPageSegTableIndex = 0;
                    nCurPageSegTableDataIndex = nCurAudioDataOffset + 27 + nCurPageSegTableLength;
                    nCurPageDataIndex = 27 + nCurPageSegTableLength;
                }
                bFound = true;
                break;
            }
            // Not at a page boundary: scan forward to the next capture pattern
            nCurAudioDataOffset++;
        }

        if (!bFound) {
            return true;
        }

        // The end-of-stream page is set up as current like any other, so getNextSegmentAudio
        // decodes all its segments; the fetch after it finds no page.
        if (btType == 0x04) {//Last Page
            Log.e(TAG, "END OF STREAM");
        }
        return true;
    }

    /**
     * Decodes the next segment of the current page, fetching a new page once the table is used up.
     * Returns the PCM byte count (samples × 2), 0 for a 255-length segment, whose packet goes on
     * in the next one, or -1 at end of data, on a bounds error, on a decoder error, or when the
     * page fetch failed. A non-null audio array
     * receives the PCM bytes and must hold that many.
     */
    public int getNextSegmentAudio(byte[] audio) {
        boolean bPageAvailable = true;
        // nCurPageDataIndex now holds the page's length, so the offset moves just past this page
        // before the next is sought.
        if (nCurPageSegTableIndex >= nCurPageSegTableLength) {
             nCurAudioDataOffset = nCurAudioDataOffset + nCurPageDataIndex;
             bPageAvailable = fetchNextAudioPage();
        }

        // If no new page was found the index is still at the table's end, which is the normal end
        // of data.
        if (nCurPageSegTableIndex >= nCurPageSegTableLength
                || !isWithinAudio(nCurAudioDataOffset + 27 + nCurPageSegTableIndex, 1)) {
            return -1;
        }
        int nSegmentLength = bufAllEncodedAudio.get(nCurAudioDataOffset + 27 + nCurPageSegTableIndex) & 0xFF;
        if (!isWithinAudio(nCurPageSegTableDataIndex, nSegmentLength)) {
            Log.e(TAG, "Segment exceeds audio data. Offset[" + nCurPageSegTableDataIndex + "]");
            return -1;
        }
        // Tracks the page-relative end so the next page can be located once the table is used up.
        nCurPageDataIndex += nSegmentLength;
        // Appends this segment to the packet being gathered.
        decoderBuffer.put(Arrays.copyOfRange(allEncodedAudio, nCurPageSegTableDataIndex, nCurPageSegTableDataIndex + nSegmentLength));

        nCurPageSegTableDataIndex += nSegmentLength;
        decoderBufferIndex += nSegmentLength;
        nTotPacketLength += nSegmentLength;
        int nOutputLength = 0;

        byte[] encodedData;
        if (nSegmentLength < 255) {
            // flip sets the limit to every byte put since the last clear, the segments of a
            // packet longer than 255 bytes included, which is exactly what is copied out for
            // decoding.
            decoderBuffer.flip();
            // For segments of 255, 255 and 10 bytes, the first two calls return 0 and this one
            // copies all 520 bytes.
            encodedData = Arrays.copyOfRange(decoderBuffer.array(), 0, decoderBuffer.limit());
            int sampleLength = nativeOpusDecode(encodedData, decoderOutputBuffer);
            nTotOutputSampleLength += sampleLength;
            // A decoder result of 0 also leaves -1 here, which ends the decodeOggFile loop.
            nOutputLength = -1;
            handleDecodedBuffer(this.decoderOutputBuffer, sampleLength, audio);

            if (sampleLength > 0) {
                nOutputLength = sampleLength * 2;
            }

            // clear readies the buffer for the next packet; later puts overwrite the old bytes.
            decoderBuffer.clear();
            decoderBufferIndex = 0;
        } else {
            // The packet goes on in the next segment: nothing is decoded yet.
            nOutputLength = 0;
            Log.e(TAG, "----------------PACKET LENGTH >= 255: CONTINUED IN NEXT SEGMENT--------------------");
        }

        nCurPageSegTableIndex++;
        nTotIndex++;
        // A failed page fetch turns any result into -1.
        return bPageAvailable ? nOutputLength : -1;
    }

    /**
     * Returns true even when the loop ended on a bounds or decoder error; only a failed
     * initializeDecoder gives false.
     */
    public boolean decodeOggFile(String sampleName) {
        boolean bInitResult;
        bInitResult = initializeDecoder(sampleName, null);
        if (!bInitResult) {
            return false;
        }

        nDecodedSegmentCount = 0;
        while (getNextSegmentAudio(null) != -1) {
            nDecodedSegmentCount++;
        }

        Log.e(TAG, "Decoded ALL AUDIO DATA");
        return true;
    }

    /**
     * Unlike fetchNextAudioPage, the header branches here do not restart the loop, so later checks
     * still see the sequence number read at the page start. Returns false only for an empty or
     * missing file.
     */
    public boolean decodeFile(String fileName) {
        fileName = fileName + ".ogg";


        Log.e(TAG, "TODO: Yet to decode file:"+fileName);
        FileInputStream fpIn = initInputStreamForFile(fileName);
        if (fpIn == null) return false;
        initOutputStreams();

        allEncodedAudio = new byte[(int)this.nTotalAudioLength];
        bufAllEncodedAudio = ByteBuffer.allocate((int)this.nTotalAudioLength);
        bufAllEncodedAudio.order(null);
        try {
            int nReadLength = fpIn.read(allEncodedAudio);
            fpIn.close();
            if (nReadLength == -1) {//No data read
                return true;
            }

            bufAllEncodedAudio.put(allEncodedAudio);
            int sampleLength = 0;
            nCurAudioDataOffset = 0;
            while (nCurAudioDataOffset < nTotalAudioLength-32) {
                // "OggS" capture pattern read as a little-endian int
                if (bufAllEncodedAudio.getInt(nCurAudioDataOffset)==0x5367674F) {
                    int nPageStart = nCurAudioDataOffset;
                    byte btType = bufAllEncodedAudio.get(nCurAudioDataOffset + 5);
                    nCurPage = bufAllEncodedAudio.getInt(nCurAudioDataOffset + 18);

                    if (btType == 0x02) {
                        if (!isWithinAudio(nCurAudioDataOffset + 37, 1)) {
                            Log.e(TAG,"Truncated stream header page. Offset["+nCurAudioDataOffset+"]");
                            break;
                        }
                        byte bchannels = bufAllEncodedAudio.get(nCurAudioDataOffset + 37);
                        if (bchannels < 1) {
                            Log.e(TAG,"Invalid channel count["+bchannels+"]");
                            break;
                        }
                        numberOfChannels = bchannels;
                        nCurAudioDataOffset += 47;
                        init();
                        Log.e(TAG,"BEGINNING OF STREAM. Offset["+nCurAudioDataOffset+"]");

                    }

                    // After the 47-byte skip of a header page with sequence number 0, neither this
                    // branch nor the audio branch runs.
                    if (nCurPage == 1) {
                        nCurAudioDataOffset += 52;
                        Log.e(TAG,"COMMENTS PAGE. Offset["+nCurAudioDataOffset+"]");
                    }

                    if (nCurPage > 1) {
                        if (!isWithinAudio(nCurAudioDataOffset, 27)) {
                            Log.e(TAG,"Truncated page header. Offset["+nCurAudioDataOffset+"]");
                            break;
                        }
                        nCurPageDataIndex = 0;
                        nCurPageSegTableLength = bufAllEncodedAudio.get(nCurAudioDataOffset + 26) & 0xFF;
                        if (!isWithinAudio(nCurAudioDataOffset + 27, nCurPageSegTableLength)) {
                            Log.e(TAG,"Truncated segment table on page["+nCurPage+"]");
                            break;
                        }
                        nCurPageSegTableIndex = 0;
                        nCurPageSegTableDataIndex = nCurAudioDataOffset + 27 + nCurPageSegTableLength;
                        nCurPageDataIndex = 27 + nCurPageSegTableLength;
                        // Decodes every segment of the page in turn, gathering segments of packets
                        // longer than 254 bytes exactly as getNextSegmentAudio does.
                        while (nCurPageSegTableIndex < nCurPageSegTableLength) {
                            int nSegmentLength = bufAllEncodedAudio.get(nCurAudioDataOffset + 27 + nCurPageSegTableIndex) & 0xFF;
                            if (!isWithinAudio(nCurPageSegTableDataIndex, nSegmentLength)) {
                                Log.e(TAG,"Segment exceeds audio data. Offset["+nCurPageSegTableDataIndex+"]");
                                // break leaves only this page's loop; the outer scan goes on from
                                // wherever nCurPageDataIndex reached.
                                break;
                            }
                            nCurPageDataIndex += nSegmentLength;

                            decoderBuffer.put(Arrays.copyOfRange(allEncodedAudio, nCurPageSegTableDataIndex, nCurPageSegTableDataIndex + nSegmentLength));
                            nCurPageSegTableDataIndex = nCurPageSegTableDataIndex + nSegmentLength;
                            decoderBufferIndex = decoderBufferIndex + nSegmentLength;
                            nTotPacketLength+=nSegmentLength;

                            byte[] encodedData;
                            if (nSegmentLength < 255) {
                                decoderBuffer.flip();
                                encodedData = Arrays.copyOfRange(decoderBuffer.array(), 0, decoderBuffer.limit());

                                sampleLength = nativeOpusDecode(encodedData, decoderOutputBuffer);
                                nTotOutputSampleLength += sampleLength;

                                    // A negative decoder result writes nothing.
                                    handleDecodedBuffer(decoderOutputBuffer, sampleLength, null);
                                    decoderBuffer.clear();
                                    decoderBufferIndex = 0;
                            }
                            nTotIndex++;
                            Log.e(TAG,"Index["+nTotIndex+"],Page Index["+nCurPage+"],Page Data Index["+nCurPageDataIndex+"],DecoderBufferIndex["+decoderBufferIndex+"],decoderOutputMaxLength["+decoderOutputMaxLength+"],Total Packet Length["+nTotPacketLength+"],Output Sample Length["+sampleLength+"],Total Output Sample Length["+nTotOutputSampleLength+"]");

                            nCurPageSegTableIndex++;

                        }
                        // Moves past the page by the length its segments added up to.
                        nCurAudioDataOffset = nCurAudioDataOffset + nCurPageDataIndex;
                        Log.e(TAG,"PAGE:[" + nCurPage + "],Offset["+nCurAudioDataOffset+"]");
                    }

                    if (btType == 0x04) {//Last Page
                        Log.e(TAG,"END OF STREAM");
                    }

                    // Ensures progress: a page whose branches did not move the offset, such as one
                    // with sequence number 0 and no header flag, is passed by one byte so the scan
                    // cannot stall.
                    if (nCurAudioDataOffset <= nPageStart) {
                        nCurAudioDataOffset = nPageStart + 1;
                    }
                } else {
                    // Not at a page boundary: scan forward to the next capture pattern
                    nCurAudioDataOffset++;
                }
            }

        }
        catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return true;
    }

    /**
     * initCodec passes 8000, the stream's channel count and 160 samples.
     */
    private native boolean nativeCreateOpusDecoder(int sampleRateInHz, int numberOfChannels, int frameSize);   // Non-static method !
    /**
     * The Java side treats the result as the number of samples written into decodedBuffer and a
     * negative value as an error.
     */
    private native int     nativeOpusDecode(byte[] encodedData, short[] decodedBuffer) ; //Non-static method !
    private native boolean nativeReleaseOpusDecoder() ;                                  //Non-static method !
}
