/*
 * Turns an SDP session description into a MediaDescriptor for one video and one audio stream.
 * parse splits the text into lines and feeds each one to parseLine in order. An m= line sets the
 * current section, and the a=control, a=rtpmap, a=fmtp and a=framerate lines after it fill in that
 * section's fields. Static payload types get their codec settings from the payload number. Dynamic
 * ones are remembered so that only the matching rtpmap and fmtp lines apply. The state and the
 * returned MediaDescriptor persist across calls, so a second parse on the same instance adds to
 * the first result.
 */
package com.elvefen.rtspplayer;

import java.util.ArrayList;

class SDPparser {

    private static final String LOG_TAG = "RtspPlayer-SDPparser";

    /**
     * Which media section the following attribute lines belong to. It is NONE before the first m=
     * line and after an m= line naming any other media.
     */
    private static final int DESCRIPTOR_NONE = -1;
    private static final int DESCRIPTOR_VIDEO = 0;
    private static final int DESCRIPTOR_AUDIO = 1;

    MediaDescriptor mMediaDescriptor;
    int mCurrentDescriptor = DESCRIPTOR_NONE;

    /**
     * Dynamic payload types (96 and up) taken from the m= lines, or -1 until one is seen. An
     * rtpmap or fmtp line applies only when its payload number equals the current section's value
     * here.
     */
    int mDynamicVideoFormat = -1;
    int mDynamicAudioFormat = -1;

    public SDPparser() {
        mMediaDescriptor = new MediaDescriptor();
    }

    public MediaDescriptor parse(String descriptor) {
        ArrayList<String> lineOfDescriptor = new ArrayList<String>();

        // Splitting on CR and then on LF accepts CRLF, LF-only or CR-only line ends. The length
        // checks drop the empty pieces that a CRLF pair or a blank line leaves.
        String[] subDescriptor = descriptor.split("\r");
        for (int i=0; i<subDescriptor.length; ++i) {
            if (subDescriptor[i].length() > 0) {
                String[] subSubDescriptor = subDescriptor[i].split("\n");
                for (int j=0; j<subSubDescriptor.length; ++j) {
                    if (subSubDescriptor[j].length() > 0) {
                        lineOfDescriptor.add(subSubDescriptor[j]);
                    }
                }
            }
        }

        // Lines must be handled in document order, because each attribute line depends on the
        // section set by the last m= line.
        for (int i=0; i<lineOfDescriptor.size(); ++i) {
            parseLine(lineOfDescriptor.get(i));
        }

        return mMediaDescriptor;
    }

    private void parseLine(String line) {
        if (line.startsWith("m=")) {
            // Example: "m=video 0 RTP/AVP 96" gives four tokens, with media[3] = "96" as the first
            // payload type. Any further payload types on the line are ignored.
            String[] media = line.split(" ");
            if (media.length >= 4) {
                if (media[0].equals("m=video")) {
                    mCurrentDescriptor = DESCRIPTOR_VIDEO;
                } else if (media[0].equals("m=audio")) {
                    mCurrentDescriptor = DESCRIPTOR_AUDIO;
                } else {
                    mCurrentDescriptor = DESCRIPTOR_NONE;
                }

                // Payload types below 96 are static RTP assignments whose codec follows from the
                // number. Types 96 and above are dynamic and need a later rtpmap line. A
                // non-numeric format is logged, but the section switch above still stands.
                try {
                    int mediaFormat = Integer.parseInt(media[3]);
                    if (mCurrentDescriptor == DESCRIPTOR_VIDEO) {
                        mMediaDescriptor.getVideo().mediaFormat = mediaFormat;
                        if (mediaFormat < 96) {
                            mMediaDescriptor.getVideo().setEncodingParamsByFormat(mediaFormat);
                        } else {
                            mDynamicVideoFormat = mediaFormat;
                        }
                    } else if (mCurrentDescriptor == DESCRIPTOR_AUDIO) {
                        mMediaDescriptor.getAudio().mediaFormat = mediaFormat;
                        if (mediaFormat < 96) {
                            mMediaDescriptor.getAudio().setEncodingParamsByFormat(mediaFormat);
                        } else {
                            mDynamicAudioFormat = mediaFormat;
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.e(LOG_TAG, "parse SDP failed : \"m=\"");
                }
            } else {
                Log.e(LOG_TAG, "parse SDP failed : \"m=\"");
            }
        } else if (line.startsWith("a=control:")) {
            if (line.length() > 10) {
                // "a=control:" is 10 characters, so "a=control:trackID=1" stores "trackID=1". An
                // empty value is logged, and the section keeps its previous track name.
                String trackName = line.substring(10);
                if (mCurrentDescriptor == DESCRIPTOR_VIDEO) {
                    mMediaDescriptor.getVideo().trackName = trackName;
                } else if (mCurrentDescriptor == DESCRIPTOR_AUDIO) {
                    mMediaDescriptor.getAudio().trackName = trackName;
                }
            } else {
                Log.e(LOG_TAG, "parse SDP failed : \"a=control:\"");
            }
        } else if (line.startsWith("a=rtpmap:")) {
            try {
                // Example: "a=rtpmap:96 H264/90000" yields payload 96 and the parameters [H264,
                // 90000]. A line with no space makes indexOf return -1, so substring throws and
                // the line is only logged.
                int rtpPayloadType = Integer.parseInt(line.substring(9, line.indexOf(" ")));
                String[] mediaParameters = line.substring(line.indexOf(" ") + 1).split("/");
                if (mCurrentDescriptor == DESCRIPTOR_VIDEO && rtpPayloadType == mDynamicVideoFormat) {
                    if (mediaParameters.length >= 2) {
                        mMediaDescriptor.getVideo().setEncodingParams(mediaParameters[0], Integer.parseInt(mediaParameters[1]));
                    }
                } else if (mCurrentDescriptor == DESCRIPTOR_AUDIO && rtpPayloadType == mDynamicAudioFormat) {
                    // Audio may carry a third field, the channel count, as in
                    // "mpeg4-generic/44100/2". With only a name and a clock rate, the two-argument
                    // overload is used.
                    if (mediaParameters.length >= 3) {
                        mMediaDescriptor.getAudio().setEncodingParams(mediaParameters[0], Integer.parseInt(mediaParameters[1]), Integer.parseInt(mediaParameters[2]));
                    } else if (mediaParameters.length == 2) {
                        mMediaDescriptor.getAudio().setEncodingParams(mediaParameters[0], Integer.parseInt(mediaParameters[1]));
                    }
                }
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                Log.e(LOG_TAG, "parse SDP failed : \"a=rtpmap:\"");
            }
        } else if (line.startsWith("a=fmtp:")) {
            try {
                int rtpPayloadType = Integer.parseInt(line.substring(7, line.indexOf(" ")));
                // Example: "a=fmtp:97 mode=AAC-hbr; config=1210; sizelength=13" splits into
                // parameters. Each one is trimmed and matched by a case-insensitive prefix, and
                // unknown keys are skipped.
                String[] parameters = line.substring(line.indexOf(" ") + 1).split(";");
                if (mCurrentDescriptor == DESCRIPTOR_VIDEO && rtpPayloadType == mDynamicVideoFormat) {
                    // Video format parameters are not used
                } else if (mCurrentDescriptor == DESCRIPTOR_AUDIO && rtpPayloadType == mDynamicAudioFormat) {
                    if (parameters != null) {
                        for (int i=0; i<parameters.length; ++i) {
                            parameters[i] = parameters[i].trim();
                            if (parameters[i].regionMatches(true, 0, "mode=", 0, 5)) {
                                mMediaDescriptor.getAudio().mode = parameters[i].substring(5);
                            } else if (parameters[i].regionMatches(true, 0, "config=", 0, 7)) {
                                // config is hexadecimal, so "1210" becomes 0x1210 = 4624. A bad
                                // number throws out of the loop, so the parameters after it on
                                // that line are not read.
                                int config = Integer.parseInt(parameters[i].substring(7), 16);
                                mMediaDescriptor.getAudio().config = config;
                            } else if (parameters[i].regionMatches(true, 0, "sizelength=", 0, 11)) {
                                int sizelength = Integer.parseInt(parameters[i].substring(11));
                                mMediaDescriptor.getAudio().sizeLength = sizelength;
                            } else if (parameters[i].regionMatches(true, 0, "indexlength=", 0, 12)) {
                                int indexlength = Integer.parseInt(parameters[i].substring(12));
                                mMediaDescriptor.getAudio().indexLength = indexlength;
                            } else if (parameters[i].regionMatches(true, 0, "indexdeltalength=", 0, 17)) {
                                int indexdeltalength = Integer.parseInt(parameters[i].substring(17));
                                mMediaDescriptor.getAudio().indexDeltaLength = indexdeltalength;
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                Log.e(LOG_TAG, "parse SDP failed : \"a=fmtp:\"");
            }
        } else if (line.startsWith("a=framerate:")) {
            if (line.length() > 12) {
                try {
                    // Fractional rates are truncated, so "a=framerate:29.97" gives 29. The value
                    // is kept only inside a video section, and a line with nothing after the colon
                    // is silently ignored.
                    int frameRate = (int) Float.parseFloat(line.substring(12));
                    if (mCurrentDescriptor == DESCRIPTOR_VIDEO) {
                        mMediaDescriptor.getVideo().frameRate = frameRate;
                    }
                } catch (IndexOutOfBoundsException | NumberFormatException e) {
                    Log.e(LOG_TAG, "parse SDP failed : \"a=framerate:\"");
                }
            }
        }
    }
}
