/*
 * Runs one pacing thread per media stream; each thread pulls packets from its JitterBuffer at the
 * intervals that buffer computes and hands them to the Listener, which is also told when the
 * threads have ended. start() must be called before queueing or stop(). setAudioEnabled() must be
 * called before start(), because it decides whether the audio thread starts and whether audio
 * packets and offsets are accepted. stop() raises the shared volatile flag, empties both buffers
 * and interrupts the threads.
 */
package com.elvefen.rtspplayer;

public class JitterBufferHandler {

    private JitterBuffer m_video_buffer;
    private JitterBuffer m_audio_buffer;

    private Thread m_video_thread;
    private Thread m_audio_thread;

    /**
     * stop() writes this and both threads read it, so volatile makes the change visible without
     * locking.
     */
    private volatile boolean m_stop_thread = false;
    private volatile boolean m_video_thread_running = false;
    private volatile boolean m_audio_thread_runnung = false;

    private boolean m_enable_audio = false;

    /**
     * Guards the running flags during exit, so the thread that exits last sees both flags false
     * and calls onStop.
     */
    private Object mLock = new Object();
    private Listener mListener;

    public JitterBufferHandler(Listener listener) {
        this.mListener = listener;
    }

    public void setAudioEnabled(boolean enabled) {
        this.m_enable_audio = enabled;
    }

    public void start(int jitterMs, int videoRate, int audioRate) {
        m_video_buffer = new JitterBuffer(jitterMs, videoRate);
        m_video_thread = new Thread("VideoJitter") {
            public void run() {
                m_video_thread_running = true;
                int video_latency = 0;
                while (!m_stop_thread) {
                    try {
                        if (m_video_buffer.ready()) {
                            long video_time = (System.nanoTime() / 1000);
                            int next_interval = m_video_buffer.GetNextInterval();
                            // Subtracts the overrun measured on the previous dispatch, so lateness
                            // does not accumulate.
                            next_interval -= video_latency;
                            // next_interval is in microseconds: 16666 sleeps 16 ms plus 666000 ns.
                            if (next_interval > 0)
                                sleep(next_interval / 1000, (next_interval % 1000) * 1000);
                            RtpPacket v_packet = m_video_buffer.read();
                            if (v_packet == null) {
                                // Sleeps 100 ms when read() finds the queue empty.
                                sleep(100);
                                continue;
                            }
                            mListener.onDispatchVideo(v_packet);
                            // This is the time spent beyond the intended wait, plus 1 µs; for
                            // example, 17000 µs elapsed against 16666 gives 335.
                            video_latency = (int) ((System.nanoTime() / 1000) - video_time - next_interval) + 1;
                            if (video_latency < 0)
                                video_latency = 0;
                        } else {
                            // Not enough is buffered yet, or the queue has drained, so poll again
                            // in 100 ms.
                            sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                synchronized (mLock) {
                    m_video_thread_running = false;
                    checkThreadState();
                }
            }
        };
        m_video_thread.start();

        m_audio_buffer = new JitterBuffer(jitterMs, audioRate);
        m_audio_thread = new Thread("AudioJitter") {
            public void run() {
                m_audio_thread_runnung = true;
                int audio_latency = 0;
                while (!m_stop_thread) {
                    try {
                        if (m_audio_buffer.ready()) {
                            long audio_time = (System.nanoTime() / 1000);
                            int next_interval = m_audio_buffer.GetNextInterval();
                            // Same pacing and overrun correction as the video thread, applied to
                            // the audio buffer.
                            next_interval -= audio_latency;
                            if (next_interval > 0)
                                sleep(next_interval / 1000, (next_interval % 1000) * 1000);
                            RtpPacket a_packet = m_audio_buffer.read();
                            if (a_packet == null) {
                                sleep(100);
                                continue;
                            }
                            mListener.onDispatchAudio(a_packet);
                            audio_latency = (int) ((System.nanoTime() / 1000) - audio_time - next_interval) + 1;
                            if (audio_latency < 0)
                                audio_latency = 0;
                        } else {
                            sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                synchronized (mLock) {
                    m_audio_thread_runnung = false;
                    checkThreadState();
                }
            }
        };
        // Without audio, the thread object exists but never starts, so its running flag stays
        // false and the video thread's exit alone triggers onStop.
        if (m_enable_audio)
            m_audio_thread.start();
    }

    public void stop() {
        // The flag is set before interrupting, so a woken thread sees it and leaves its loop.
        m_stop_thread = true;
        m_video_buffer.reset();
        m_audio_buffer.reset();
        m_video_thread.interrupt();
        m_audio_thread.interrupt();
    }

    public void queueVideo(RtpPacket packet) {
        this.m_video_buffer.write(packet);
    }

    public void queueAudio(RtpPacket packet) {
        // Audio packets are dropped when audio is disabled.
        if (m_enable_audio)
            this.m_audio_buffer.write(packet);
    }

    public void setAudioOffset(long offset) {
        if (m_enable_audio)
            this.m_audio_buffer.SetOffset(offset);
    }

    /**
     * Each thread calls this under mLock as it exits.
     */
    private void checkThreadState() {
        if (!m_video_thread_running && !m_audio_thread_runnung)
            mListener.onStop();
    }

    public interface Listener {
        void onDispatchVideo(RtpPacket packet);

        void onDispatchAudio(RtpPacket packet);

        void onStop();
    }
}
