/*
 * Parses one RTP packet from a byte array, either behind a 4-byte TCP interleave header ('$',
 * channel, 16-bit length) or bare, in which case the length argument is the packet length. It
 * reads the 12-byte fixed header and copies the payload that follows the CSRC list; extension and
 * padding are only flagged and stay inside the payload. Getters return header fields only when the
 * recorded length is at least 12, otherwise 0, -1 or false, and read failures surface as
 * BrokenPacketException.
 */
package com.elvefen.rtspplayer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class RtpPacket {
	private String TAG = "RtpPacket";
	private int tcp_interleave_frame = 4;
	private int version =2;
	private int channel = 0;
	private boolean padding = false;
	private boolean extensions = false;
	private int cc = 0;
	private boolean marker = false;
	private int payloadType;
	private int seqNumber;
	private long timestamp;
	private long ssrc;
	private byte[] payload;
	private int rtp_len;
	
	public RtpPacket(byte[] buf, int length) throws BrokenPacketException {
		super();
		
		try {
			DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(buf));
			int temp = 0;
			
			temp = dataInput.read() & 0xFF;
			// A version-2 RTP header starts with a byte from 0x80 to 0xBF, so '$' (0x24) can only
			// open an interleave header.
			if (temp == '$') {
				// connection : tcp interleaved
				channel = dataInput.read() & 0xFF;
	
				temp = (dataInput.read() & 0xFF) << 8;
				temp = temp | (dataInput.read() & 0xFF);
				
				rtp_len = temp;
	
				// Reading the first RTP byte here lets both paths share the header parsing below.
				temp = dataInput.read() & 0xFF;
			}
			else
				rtp_len = length; // connection : udp
			
			version = (temp & 0xC0) >> 6;
			padding = ((temp & 0x20) == 0x20) ? true : false;
			extensions = ((temp & 0x10) == 0x10) ? true : false;
			cc = temp & 0x0F;
			
			temp = dataInput.read() & 0xFF;
			marker = ((temp & 0x80) == 0x80) ? true : false;
			payloadType = temp & 0x7F;
			
			temp = (dataInput.read() & 0xFF) << 8;
			temp = temp | (dataInput.read() & 0xFF);
			seqNumber = temp;
			
			// The top two bytes are masked as long so a byte of 0x80 or more shifted by 24 cannot
			// turn the value negative.
			timestamp = (dataInput.read() & 0xFFL) << 24;
			timestamp |= (dataInput.read() & 0xFFL) << 16;
			timestamp |= (long)((dataInput.read() & 0xFF) << 8);
			timestamp |= (long)(dataInput.read() & 0xFF);
			
			ssrc = (dataInput.read() & 0xFFL) << 24;
			ssrc |= (dataInput.read() & 0xFFL) << 16;
			ssrc |= (long)((dataInput.read() & 0xFF) << 8);
			ssrc |= (long)(dataInput.read() & 0xFF);

			// Payload length is rtp_len minus 12 minus 4 per CSRC; rtp_len 1412 with two CSRCs
			// gives 1392. A negative result is caught below as a broken packet.
			payload = new byte[getPayloadLength()];
			dataInput.read(payload, 0, getPayloadLength());
		    
			dataInput.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new BrokenPacketException("read packet failed");
		} catch (NegativeArraySizeException e) {
			e.printStackTrace();
			throw new BrokenPacketException("negative payload length");
		}
	}
	
	public int getChannel() {
		// Over UDP the channel stays 0.
		return (rtp_len >= 12) ? channel : -1;
	}

	public int getLength() {
		return rtp_len;
	}
	
	public int getHeaderLength() {
		return ((rtp_len >= 12) ? (12+4*getCscrCount()) : rtp_len);
	}

	public int getPayloadLength() {
		return ((rtp_len >= 12) ? (rtp_len-getHeaderLength()) : 0);
	}
	
	public int getVersion() {
		return (rtp_len >= 12) ? version : 0;
	}
	
	public boolean hasPadding() {
		return (rtp_len >= 12) ? padding : false;
	}
	
	public boolean hasExtension() {
		return (rtp_len >= 12) ? extensions : false;
	}
	
	public int getCscrCount() {
		return (rtp_len >= 12) ? cc : 0;
	}
	
	public int getRTPLength() {
		return rtp_len;
	}

	public boolean hasMarker() {
		return (rtp_len >= 12) ? marker : false;
	}

	public int getPayloadType() {
		return (rtp_len >= 12) ? payloadType : -1;
	}

	public int getSequenceNumber() {
		return (rtp_len >= 12) ? seqNumber : 0;
	}

	public long getTimestamp() {
		return (rtp_len >= 12) ? timestamp : 0;
	}
	
	public long getSscr() {
		return (rtp_len >= 12) ? ssrc : 0;
	}
	
	public byte[] getPayload() {
		return payload;
	}
	
	/**
	 * Maps a signed byte into 0 to 255; -1 becomes 255.
	 */
	private static int getInt(byte b) {
		return (b+256)%256;
	}
	
	private static long getLong(byte[] buffer, int start, int end) {
		long sum = 0;
		
		for(int i=start; i<end; i++) {
			sum <<= 8;
			sum += (buffer[i]&0xFF);
		}
		
		return sum;
	}
	
	private static int getInt(byte[] buffer, int start, int end) {
		return (int)(getLong(buffer, start, end));
	}
	
	private static boolean getBit(byte b, int bit) {
		return ((b>>bit) == 1) ? true : false;
	}
}
