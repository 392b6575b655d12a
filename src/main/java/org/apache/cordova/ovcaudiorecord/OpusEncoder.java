package org.apache.cordova.ovcaudiorecord;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.LOG;

/**
 * Java interface to the native opus encoder. Writes the encoded OGG pages and the raw PCM (WAV) data
 * to the app's internal files directory, not to the SDCARD, and hands every buffer to the audio buffer handler.
 */

public class OpusEncoder {
	// Tag for LogCat
	private static String TAG = "OVCAUDIORECORD";
	/* OPUS encoding settings */
	/* OGG Opus Header Settings */
	private int numberOfChannels = 1;
	/**
	 * The encoder runs at this same rate, so one 20 ms packet holds 8000 * 20 / 1000 = 160 samples
	 * per channel.
	 */
	private int originalSampleRate = 8000;
	private int encoderSampleRate = 8000;
	private int maxBuffersPerPage = 40;
	private int encoderApplication = 2049;
	private int encoderFrameSize = 20;
	/* Stores our CRC table */
	private int[] checksumTable = new int[256];
	/* OGG COUNTERS */
	private int pageIndex = 0;
	/**
	 * Opus granule positions always count 48 kHz samples, whatever the input rate, so each packet
	 * adds 20 * 48 = 960.
	 */
	private long granulePosition = 0;
	/**
	 * Starts below any real position, so the first pages after the headers still carry granule 0
	 * rather than -1.
	 */
	private long lastPositiveGranulePosition = -1;
	/* Static sized buffers */

	private ByteBuffer segmentData = ByteBuffer.allocate(65025);
	private int segmentDataIndex = 0;
	private ByteBuffer segmentTable = ByteBuffer.allocate(255);
	private int segmentTableIndex = 0;
	private int buffersInPage = 0;
	private byte headerType = 0;

	/* Encoder Variables */
	private int encoderSamplesPerChannelPerPacket = encoderSampleRate * encoderFrameSize / 1000;
	private int encoderBufferLength = encoderSamplesPerChannelPerPacket * numberOfChannels;
	private ShortBuffer encoderBuffer;
	private byte[] encoderOutputBuffer;

	private String audioFolder = "/OWeSee/Orders/Current";
	private String audioFile = "comment.ogg";
	private String audioFileWav = "comment.wav";
	private FileOutputStream fileOutputStream = null;
	private FileOutputStream fileOutputStreamWav = null;
	private int encoderBufferIndex = 0;
	private int encoderOutputMaxLength = 4000;

	private OVCAudioBufferHandler oOVCAudioBufferHandler = null;

	public CordovaInterface appCordovaInterface = null;

	static {
		/* Find and Load OPUS Encoder Native Library */
		try {			
			System.loadLibrary("OpusEncoder");
			Log.e(TAG, "Loaded Systemlibrary 'OpusEncoder'");
		} catch (Exception | UnsatisfiedLinkError oException) {
			Log.e(TAG, "Could not load Systemlibrary 'OpusEncoder'");
		}
	}

	/*
	 * Init Opus Encoding Code
	 */
	public OpusEncoder(OVCAudioBufferHandler oOVCAudioBufferHandler, CordovaInterface oCordovaInterface) {
		/* Initializing File Output Streams */
		this.oOVCAudioBufferHandler = oOVCAudioBufferHandler;
		this.appCordovaInterface = oCordovaInterface;
		
		// Streams must exist before the header pages below, because generatePage writes every page
		// to them. If opening fails, the stream is left null.
		initOutputStreams();

		Log.e(TAG, "Create: nativeCreateOpusEncoder");
		// The same fields that initCodec sizes the PCM frame from.
		nativeCreateOpusEncoder(encoderSampleRate, numberOfChannels, encoderFrameSize, encoderOutputMaxLength);
		
		encoderFrameSize = 20;
		numberOfChannels = 1;
		originalSampleRate = 8000;
		encoderSampleRate = 8000;
			
		// Ogg and Opus header fields are little-endian. The buffer must be in that order, or every
		// multi-byte field, including the magic words, is written reversed.
		segmentData.order(null);
		segmentTable.order(null);
		
		/* Initializing Opus Codec Components */		
		this.initChecksumTable();
		// Must run after the rate, channel and frame fields are set, since buffer sizes are
		// derived from them.
		this.initCodec();
		/* Generate OGG Headers */
		this.generateIdPage();
		this.generateCommentPage();
	}

	

	private void initOutputStreams() {

		fileOutputStream = null;
		fileOutputStreamWav = null;

		File folder = new File(appCordovaInterface.getActivity().getBaseContext().getFilesDir().getAbsolutePath());
		LOG.d(TAG, appCordovaInterface.getActivity().getBaseContext().getFilesDir().getAbsolutePath());

		folder.mkdirs();

		LOG.d(TAG, "LOG A");
		File oggFile = new File(folder, audioFile);
		LOG.d(TAG, "LOG B");
		File wavFile = new File(folder, audioFileWav);
		LOG.d(TAG, "LOG C");
		if (oggFile.length() > 0) {
			oggFile.delete();
		}
		LOG.d(TAG, "LOG D");
		if (wavFile.length() > 0) {
			wavFile.delete();
		}	

		
		LOG.d(TAG, "LOG E");
		try {
			// Mode 0 opens the file private and truncated. The earlier delete only matters when
			// the file is non-empty.
			fileOutputStream = appCordovaInterface.getActivity().getBaseContext().openFileOutput(audioFile, 0);
			LOG.d(TAG, "LOG F");
		} catch (FileNotFoundException e) {

			Log.e(TAG, "Failed creating outputstream for ogg" + e.getLocalizedMessage(), e);
		}

		try {
			fileOutputStreamWav = appCordovaInterface.getActivity().getBaseContext().openFileOutput(audioFileWav, 0);
			
		} catch (FileNotFoundException e) {

			Log.e(TAG, "Failed creating outputstream for wav" + e.getLocalizedMessage(), e);
		}
	}

	
	
	/*
	 * 
	 * This function closes the OGG File pages and outputstream. Also it is reponsible for cleanup of OPUS Encoder
	 */
	public void close() throws IOException {
		/* Encode the complete buffer in what we currently have */
		this.encodeFinalFrame();

		// encodeFinalFrame writes the last page, so it must run before the streams close.
		fileOutputStream.close();
		fileOutputStreamWav.close();

		/* Call native cleanup */
		nativeReleaseOpusEncoder();
	}

	/*
	 * Force the encode of the last frame
	 */
	public void encodeFinalFrame() {
		// Pads with zeros to exactly the rest of the current 160-sample frame, so encode completes
		// one last packet. With an empty frame it pads a full 160 samples. The padding also
		// reaches the WAV stream.
		short[] finalBuffer = new short[encoderBufferLength - encoderBufferIndex];

		this.encode(finalBuffer);
		Log.e(TAG, "Encoding Final Frame:");
		/* Set Stream End for Header Type */
		this.headerType = (byte) (headerType + 4);
		/* Generate Final Page */
		this.generatePage();
	}

	/*
	 * Generates a lookup table for use when calculating check sums.
	 */
	public void initChecksumTable() {
		int r = 0;

		for (int i = 0; i < 256; i++) {
			// Builds the Ogg CRC-32 table: polynomial 0x04c11db7, MSB-first, no reflection.
			r = i << (32 - 8);
			for (int j = 0; j < 8; j++) {
				if ((r & 0x80000000) != 0) {
					r = (r << 1) ^ 0x04c11db7;
				} else {
					r <<= 1;
				}
			}

			this.checksumTable[i] = (r & 0xffffffff);
		}
	}

	/*
	 * Generate a check sum for a byte buffer
	 * @returns Checksum
	 */

	public int getChecksum(ByteBuffer buffer) {
		int crc_reg = 0;

		while (buffer.hasRemaining()) {
			int bite = buffer.get();
			// Initial register 0 and no final XOR, as Ogg requires.
			crc_reg = (crc_reg << 8) ^ this.checksumTable[(((crc_reg >>> 24) & 0xff) ^ bite) & 0xff];
		}

		return crc_reg >>> 0;
	}

	/*
	 * Setup the codec
	 */
	public void initCodec() {
		encoderSamplesPerChannelPerPacket = encoderSampleRate * encoderFrameSize / 1000;
		encoderBufferLength = encoderSamplesPerChannelPerPacket * numberOfChannels;
		encoderBuffer = ShortBuffer.allocate(encoderBufferLength);
		encoderOutputBuffer = new byte[encoderOutputMaxLength];
	}

	/*
	 * Generates the Id page
	 */
	public void generateIdPage() {
		// The ID header is 8 + 1 + 1 + 2 + 4 + 2 + 1 = 19 bytes, which must equal the single
		// lacing value below.
		segmentData.putInt(0x7375704F);
		// 'Opus'
		segmentData.putInt(0x64616548);
		// 'Head'
		segmentData.put((byte) 0x01);
		// Version
		segmentData.put((byte) numberOfChannels);
		// Channel count
		segmentData.putShort((short) 0x0f00);
		// Pre-Skip
		segmentData.putInt(originalSampleRate);
		// Original Sample Rate
		segmentData.putShort((short) 0);
		// Output Gain
		segmentData.put((byte) 0);
		// Channel Mapping Family
		/* Set segment table */
		segmentTableIndex = 1;
		segmentDataIndex = 19;
		segmentTable.put((byte) 19);
		headerType = 0x02;
		this.generatePage();
	}

	/*
	 * Generates a Comment page
	 */
	public void generateCommentPage() {
		// The comment header is six 4-byte fields, 24 bytes in all, matching the lacing value
		// below.
		segmentData.putInt(0x7375704F);
		// 'Opus'
		segmentData.putInt(0x73676154);
		// 'Tags'
		segmentData.putInt(0x08);
		// Vendor Length
		segmentData.putInt(0x6F636552);
		// Vendor String (first 4 bytes)
		segmentData.putInt(0x72656472);
		// Vendor String (last 4 bytes)
		segmentData.putInt(0);
		// User Comment List Length
		// No User Comments...
		/* Set segment table */
		segmentTableIndex = 1;
		segmentDataIndex = 24;
		segmentTable.put((byte) 24);
		headerType = 0x00;
		this.generatePage();
	}

	/*
	 * Generates an Ogg page with all the data in the buffers
	 */
	public void generatePage() {
		/* Create Buffer */

		long granulePositionToSet = -1;
		// An unchanged position means no packet completed since the last page, so the page gets
		// -1.
		if (this.lastPositiveGranulePosition == this.granulePosition) {
			granulePositionToSet = -1;
		} else {
			granulePositionToSet = this.granulePosition;
		}

		// Page size is the 27-byte fixed header, plus one byte per segment, plus the data. The ID
		// page is 27 + 1 + 19 = 47 bytes.
		ByteBuffer page = ByteBuffer.allocate(27 + this.segmentTableIndex + this.segmentDataIndex);
		page.order(null);
		/* Create Page */
		page.putInt(0x5367674F);
		// OggS
		page.put((byte) 0x00);
		// Stream Structure Version
		page.put(this.headerType);
		// Header Type
		page.putLong(granulePositionToSet);
		// Granule Position
		page.putInt(0);
		// Bitstream Serial Number
		page.putInt(this.pageIndex);
		// Page Number
		page.putInt(0);
		// Checksum
		page.put((byte) this.segmentTableIndex);
		/* Flip Segment Table & Add to buffer */
		((Buffer) this.segmentTable).flip();
		page.put(this.segmentTable);
		/* Flip Segment Data & Add to buffer */
		((Buffer) this.segmentData).flip();
		page.put(this.segmentData);
		/* Set Page's checksum */
		((Buffer) page).flip();
		// The CRC is taken over the whole page with its checksum field still zero, then stored at
		// byte offset 22.
		page.putInt(22, this.getChecksum(page.asReadOnlyBuffer()));
		/* Reset Segment Table, Segment Data & Buffer Counter */
		((Buffer) this.segmentTable).clear();
		this.segmentTableIndex = 0;
		this.segmentDataIndex = 0;
		((Buffer) this.segmentData).clear();
		this.buffersInPage = 0;

		if (granulePositionToSet > 0) {
			this.lastPositiveGranulePosition = granulePositionToSet;
		}


		/* Write to file */
		try {

			Log.e(TAG, "WRITING PAGE[" + pageIndex + "]: Position[" + page.position() + "],Limit[" + page.limit() + "],Remaining[" + page.remaining() + "],Capacity[" +page.capacity());
			
			fileOutputStream.write(page.array(), 0, page.limit());
			// false marks an Ogg page. writeToWavFile passes true for raw PCM.
			this.oOVCAudioBufferHandler.handleAudioBuffer(false, page.array(), page.limit());
			
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			
		}

		/* Increment Page Index */
		this.pageIndex++;
	}

	public short[] interleave(short[][] data) {
		// Channel y, sample i lands at i * channels + y. Every channel array must be at least as
		// long as data[0].
		short[] out = new short[data[0].length * numberOfChannels];

		for (int i = 0; i < data[0].length; i++) {
			for (int y = 0; y < numberOfChannels; y++) {
				out[i * numberOfChannels + y] = data[y][i];
			}
		}

		return out;
	}

	public void writeToWavFile(short[] input) {
		
		// Two bytes per sample, little-endian 16-bit PCM. Only samples are written here.
		ByteBuffer buffer = ByteBuffer.allocate(input.length * 2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.asShortBuffer().put(input);
		byte[] byteOutput = buffer.array();
		
		try {

			fileOutputStreamWav.write(byteOutput, 0, byteOutput.length);
			this.oOVCAudioBufferHandler.handleAudioBuffer(true, byteOutput, byteOutput.length);
			
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			
		}
	}

	/*
	 * Encode the 16-bit signed PCM Audio you give me.
	 */
	public void encode(short[] input) {

		/*
		 * This copies from our audio sample array into our encode buffer. 
		 * If the encode buffer is full it triggers an encode and writes the data to an Ogg page
		 */
		
		writeToWavFile(input);
		
		// Number of shorts in buffer
		int encodeBufferIndex = 0;

		while (encodeBufferIndex < input.length) {
			// Takes no more than fits in the current 160-sample frame. Input longer than a frame
			// is encoded across several packets in one call.
			int chunkSize = Math.min(encoderBufferLength - encoderBufferIndex, input.length - encodeBufferIndex);

			/* Add to buffer */
			this.encoderBuffer.put(Arrays.copyOfRange(input, encodeBufferIndex, encodeBufferIndex + chunkSize));
			encoderBufferIndex += chunkSize;

			/* Trigger encode & write data into OGG page if filled */
			if (encoderBufferIndex == encoderBufferLength) {
				/*
				 * OPUS ENCODE
				 */
				int encodeSize = this.nativeOpusEncode(this.encoderBuffer.array(), encoderOutputBuffer);
				segmentPacket(encodeSize);
				((Buffer) this.encoderBuffer).clear();
				encoderBufferIndex = 0;
			}
			/* Move pointer */
			encodeBufferIndex += chunkSize;
		}
		// Counts encode calls, not packets. A page is forced after 40 calls even if it holds few
		// packets.
		this.buffersInPage++;

		/* Generate Page if Full */
		if (this.buffersInPage >= this.maxBuffersPerPage) {
			this.generatePage();
		}
	}

	public void segmentPacket(int encoderOutputBufferSize) {
		int currentSegmentLength = encoderOutputBufferSize;
		int currentOffset = 0;

		// Uses >= 0 so a packet whose length is a multiple of 255 still ends with a 0 lacing
		// value. 300 bytes gives 255, 45, and 510 gives 255, 255, 0.
		while (currentSegmentLength >= 0) {

			// The table is full mid-packet. The packet continues on the next page, which must
			// carry the continuation flag.
			if (segmentTableIndex == 255) {
				this.generatePage();

				/* Set to Continuation */
				this.headerType = 0x01;
			}

			int segmentSize = Math.min(currentSegmentLength, 255);
			segmentTable.put((byte) segmentSize);
			segmentTableIndex++;

			this.segmentData.put(Arrays.copyOfRange(this.encoderOutputBuffer, currentOffset, currentOffset + segmentSize));
			segmentDataIndex += segmentSize;

			currentSegmentLength -= 255;
			currentOffset += segmentSize;
		}

		this.granulePosition += encoderFrameSize * 48;

		/* Set to Unset */
		if (this.segmentTableIndex == 255) {
			// Flushes a full table at a packet boundary, so the next page does not carry the
			// continuation flag.
			this.generatePage();
			this.headerType = 0x00;
		}
	}

	/** Native Stuff ... */

	/** Create Reference to native Opus Encoder */
	private native boolean nativeCreateOpusEncoder(int sampleRate, int channels, int frameSizeInMs, int outputMaxSize);

	/** Encode short Array and throw result in byte[] */
	private native int nativeOpusEncode(short[] pShortPCMBuffer, byte[] pByteEncodedBuffer);

	/** Release Resources from Opus Encoder */
	private native boolean nativeReleaseOpusEncoder();

}
