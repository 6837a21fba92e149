/*
 * Declares writers that pack recorded video NAL units and optional audio into a file. getInstance
 * picks AVI or MP4, and subclasses supply the header, sample, trailer and log output.
 */
package com.elvefen.rtspplayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

abstract class VideoContainer {

    public static VideoContainer getInstance(int width, int height, byte[] SPS, byte[] PPS, MediaDescriptor.AudioDescriptor audio, int recordingPreference) {
        if (audio != null && audio.encodingName.endsWith("PCMU")) {
            // PCMU audio is always recorded as AVI
            return new AVIContainer(width, height, SPS, PPS, audio);
        } else if (recordingPreference == 0) {
            return new AVIContainer(width, height, SPS, PPS, audio);
        } else {
            return new MP4Container(width, height, SPS, PPS, audio);
        }
    }

    public abstract void writeFileHeader(FileOutputStream fileOutputStream) throws IOException;
    public abstract void writeFileTrailer(FileOutputStream fileOutputStream, RandomAccessFile timeStampFile) throws IOException;
    public abstract void writeSample(FileOutputStream fileOutputStream, byte[] nalu, boolean isKeyFrame, boolean isAudio) throws IOException;
    public abstract void showLog();
}
