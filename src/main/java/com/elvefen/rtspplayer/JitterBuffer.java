/*
 * Holds RTP packets in arrival order and paces their release. ready() opens once the span of
 * queued timestamps passes the configured delay. GetNextInterval() turns the timestamp step
 * between the last packet read and the next queued packet into a wait in microseconds, shortening
 * it when the buffer is overfilled and lengthening it when the buffer runs low. write() records
 * the newest timestamp, and read() records the last sequence number and timestamp, which the
 * interval depends on.
 */
package com.elvefen.rtspplayer;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class JitterBuffer {
	
	private String TAG = "JitterBuffer";
	
	private long pre_ts;
	private int pre_sq;
    private long offset;
	private long latest_ts;
	private int Jitter_size;
	private long jitter_length;				//unit: timestamp
	private int sample_rate;
	
	
	private boolean ready;
	private ConcurrentLinkedQueue<RtpPacket> queue = new ConcurrentLinkedQueue<RtpPacket>();

	public JitterBuffer(int j_size, int s_rate) {
		super();
		this.Jitter_size = j_size;
		this.sample_rate = s_rate;
		ready = false;
		// Target delay in RTP timestamp units; for example, 90000 Hz with 200 ms gives 18000.
		jitter_length = (this.sample_rate*j_size)/1000;
	}

	public void write(RtpPacket packet) {
		queue.offer(packet);
		latest_ts = packet.getTimestamp();
	}
	
	/**
	 * The offset is in microseconds: 50000 at 48000 Hz adds 2400 ticks to jitter_length, which
	 * only GetNextInterval uses, while ready() still uses Jitter_size.
	 */
	public void SetOffset(long sync_offset){
		this.offset = sync_offset;
		jitter_length += (this.sample_rate*offset)/1000000;
		
	}

	public void reset() {
		queue.clear();
		this.Jitter_size = 0;
		this.ready = false;
		
	}

	public RtpPacket read() {
		RtpPacket packet;
		if (queue.isEmpty())
			return null;
		else {
			packet = queue.poll();
			if(packet!=null){
				pre_sq = packet.getSequenceNumber();
				pre_ts = packet.getTimestamp();
			}
		}

		return packet;
	}
	
	public int size() {
		return queue.isEmpty() ? 0 : queue.size();
	}
	
	public RtpPacket peek(){
		return queue.peek();
	}
	
	/**
	 * This latches: once the span from the head timestamp to the latest written timestamp passes
	 * the threshold, it stays true until the queue empties.
	 */
	public boolean ready() {
		if (!ready) {
			RtpPacket packet = peek();
			if ( packet == null )
				return ready;
			long header_ts = packet.getTimestamp();
			int value = sample_rate * Jitter_size / 1000;
			if (latest_ts - header_ts > value) {
				Log.i(TAG, "Start to play!!");
				ready = true;
			}
		} else {
			if (queue.isEmpty()) {
				ready = false;
				Log.i(TAG, "queue Empty()");
			}
		}
		return ready;
	}

	public int GetNextInterval() {
		int interval = 0;
		RtpPacket packet = peek();
		if ( packet == null )
			return interval;
		long interval_ts = 0;
		long now_ts = packet.getTimestamp();
		int now_sq = packet.getSequenceNumber();
		long tatal_ts = latest_ts - now_ts;

		// There is no pacing before the first read (pre_ts is zero) or when the head shares the
		// previous timestamp, such as further packets of one frame; both cases return 0.
		if (pre_ts != 0 && pre_ts != now_ts) {
			long time_gap = now_ts - pre_ts;
			int sq_gap = now_sq - pre_sq;
			// This is the per-packet step: 3000 ticks over one sequence number gives 3000, and a
			// tatal_ts above 2*jitter_length halves it to 1500.
			interval_ts = Math.abs( sq_gap == 0 ? 0 : (time_gap / sq_gap) );
			
			// speed up playback when the buffer is overfilled, slow it down when it runs low
			if (tatal_ts > 2*jitter_length){
				interval_ts = (interval_ts*5)/10 ;
			}
			else if(tatal_ts > 1.8*jitter_length){
				interval_ts = (interval_ts*55)/100 ;
			}
			else if(tatal_ts > 1.6*jitter_length){
				interval_ts = (interval_ts*60)/100 ;
			}
			else if(tatal_ts > 1.5*jitter_length){
				interval_ts = (interval_ts*65)/100 ;
			}
			else if(tatal_ts > 1.4*jitter_length){
				interval_ts = (interval_ts*70)/100 ;
			}
			else if(tatal_ts > 1.35*jitter_length){
				interval_ts = (interval_ts*75)/100 ;
			}
			else if(tatal_ts > 1.3*jitter_length){
				interval_ts = (interval_ts*80)/100 ;
			}
			else if(tatal_ts > 1.25*jitter_length){
				interval_ts = (interval_ts*85)/100 ;
			}
			else if(tatal_ts > 1.15*jitter_length){
				interval_ts = (interval_ts*90)/100 ;
			}
			else if(tatal_ts > 1.05*jitter_length){
				interval_ts = (interval_ts*95)/100 ;
			}
			else if(tatal_ts <= (jitter_length*6)/10 ){
				interval_ts = (interval_ts*14)/10 ;
			}
			else if(tatal_ts <= (jitter_length*7)/10 ){
				interval_ts = (interval_ts*13)/10 ;
			}
			else if(tatal_ts <= (jitter_length*8)/10 ){
				interval_ts = (interval_ts*12)/10 ;
			}
			else if(tatal_ts <= (jitter_length*9)/10 ){
				interval_ts = (interval_ts*11)/10 ;
			}
			
			// Converts ticks to microseconds; for example, 1500 at 90000 Hz gives 16666.
			interval_ts = (interval_ts*1000000) / this.sample_rate;
		
			// A step longer than one second, such as after a timestamp jump, falls back to 20 ms.
			if (interval_ts > 1000000) {
				interval_ts = 20000;
			}
		}
		
		
		interval = (int)interval_ts;
		return interval;
	}
}
