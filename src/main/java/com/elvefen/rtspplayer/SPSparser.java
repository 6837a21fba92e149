/*
 * Reads a frame's width and height in pixels from an H.264 sequence parameter set.
 * getWidthAndHeight first spreads the bytes into one int per bit, most significant first. It then
 * walks the SPS fields in their standard order with get_u, get_ue and get_se, which share a
 * one-element index array as the bit cursor. Most fields are read only to move the cursor past
 * them. The macroblock counts, frame/field flag, chroma format and cropping offsets are kept for
 * the final size.
 */
package com.elvefen.rtspplayer;

class SPSparser {

    public static final String LOG_TAG = "RtspPlayer-SPSparser";

    public int[] getWidthAndHeight(byte[] bSPS) {

        // Holds 8 ints per input byte. Reading beyond the last bit throws
        // ArrayIndexOutOfBoundsException, which this class does not catch.
        int[] SPSBitArray = new int[8*bSPS.length];
        for (int i=0; i<bSPS.length; ++i) {
            // Split each byte into 8 bits, most significant first
            SPSBitArray[8*i+7] = bSPS[i] & 0x01;
            SPSBitArray[8*i+6] = (bSPS[i] & 0x02) >> 1;
            SPSBitArray[8*i+5] = (bSPS[i] & 0x04) >> 2;
            SPSBitArray[8*i+4] = (bSPS[i] & 0x08) >> 3;
            SPSBitArray[8*i+3] = (bSPS[i] & 0x10) >> 4;
            SPSBitArray[8*i+2] = (bSPS[i] & 0x20) >> 5;
            SPSBitArray[8*i+1] = (bSPS[i] & 0x40) >> 6;
            // The & widens the signed byte to int before masking, so a byte of 0x80 still yields
            // bit 1 rather than a negative value.
            SPSBitArray[8*i]   = (bSPS[i] & 0x80) >> 7;
        }

        // A one-element array, so that the helper methods can advance the shared cursor in place.
        int index[] = new int[1];

        int i;
        int width, height;

        // Skip NAL header byte
        skip_u(index, 8);
        // 1. profile_idc 8 bits
        int profile_idc = get_u(SPSBitArray, index, 8);
        // 2. and other parameters, now not used
        skip_u(index, 16);
        // 3. seq_parameter_set_id uev
        get_ue(SPSBitArray, index);

        // 4:2:0 is assumed for the profiles that do not carry chroma_format_idc in the SPS.
        int chroma_format_idc = 1;
        // Different formats has more additional parameters
        if (profile_idc == 100 ||
                profile_idc == 110 ||
                profile_idc == 122 ||
                profile_idc == 244 ||
                profile_idc == 44 ||
                profile_idc == 83 ||
                profile_idc == 86 ||
                profile_idc == 118
                ) {
            // 4.chroma_format_idc uev
            chroma_format_idc = get_ue(SPSBitArray, index);
            if (chroma_format_idc == 3) {
                // 5.residual_colour_transform_flag u(1)
                get_u(SPSBitArray, index, 1);
            }
            // 6.bit_depth_luma_minus8 uev
            get_ue(SPSBitArray, index);
            // 7.bit_depth_chroma_minus8 uev
            get_ue(SPSBitArray, index);
            // 8.qpprime_y_zero_transform_bypass_flag
            get_u(SPSBitArray, index, 1);
            // 9.seq_scaling_matrix_present_flag
            int seq_scaling_matrix_present_flag = get_u(SPSBitArray, index, 1);
            if (seq_scaling_matrix_present_flag == 1) {
                // There are 8 lists, or 12 when chroma_format_idc is 3. Indices 0 to 5 are 4x4
                // lists of 16 entries, and the rest are 8x8 lists of 64 entries.
                int seq_scaling_list_present_flag[] = new int[chroma_format_idc != 3 ? 8 : 12];
                for (i=0; i<(chroma_format_idc != 3 ? 8 : 12); ++i) {
                    // seq_scaling_list_present_flag[ i ]
                    seq_scaling_list_present_flag[i] = get_u(SPSBitArray, index, 1);
                    if (seq_scaling_list_present_flag[i] == 1) {
                        // The list contents are decoded only to advance the cursor.
                        skip_scaling_list(SPSBitArray, index, i < 6 ? 16 : 64);
                    }
                }
            }
        }

        // 10.log2_max_frame_num_minus4
        get_ue(SPSBitArray, index);

        // 11.pic_order_cnt_type uev
        int pic_order_cnt_type = get_ue(SPSBitArray, index);

        // Type 2 has no extra fields, so nothing is read for it.
        if (pic_order_cnt_type == 0) {
            // 12.log2_max_pic_order_cnt_lsb_minus4;
            get_ue(SPSBitArray, index);
        } else if (pic_order_cnt_type == 1) {
            // 12.a delta_pic_order_always_zero_flag
            get_u(SPSBitArray, index, 1);
            // 12.b offset_for_non_ref_pic se
            get_se(SPSBitArray, index);
            // 12.c offset_for_top_to_bottom_field se
            get_se(SPSBitArray, index);
            // 12.d num_ref_frames_in_pic_order_cnt_cycle
            int num_ref_frames_in_pic_order_cnt_cycle = get_ue(SPSBitArray, index);
            int offset_for_ref_frame[] = new int[num_ref_frames_in_pic_order_cnt_cycle];
            for (i=0; i<num_ref_frames_in_pic_order_cnt_cycle; ++i) {
                // offset_for_ref_frame[i] se
                offset_for_ref_frame[i] = get_ue(SPSBitArray, index);
            }
        }

        // 13.num_ref_frames ueV
        get_ue(SPSBitArray, index);
        // 14. gaps_in_frame_num_value_allowed_flag u(1)
        get_u(SPSBitArray, index, 1);
        // 15.pic_width_in_mbs_minus1 uev
        int pic_width_in_mbs_minus1 = get_ue(SPSBitArray, index);
        // 16.pic_height_in_map_units_minus1 uev
        int pic_height_in_map_units_minus1 = get_ue(SPSBitArray, index);

        // 17.frame_mbs_only_flag u(1)
        int frame_mbs_only_flag = get_u(SPSBitArray, index, 1);
        if (frame_mbs_only_flag == 0) {
            // mb_adaptive_frame_field_flag u(1)
            get_u(SPSBitArray, index, 1);
        }
        // 18.direct_8x8_inference_flag u(1)
        get_u(SPSBitArray, index, 1);
        // 19.frame_cropping_flag u(1)
        int frame_cropping_flag = get_u(SPSBitArray, index, 1);
        int crop_left = 0, crop_right = 0, crop_top = 0, crop_bottom = 0;
        if (frame_cropping_flag == 1) {
            crop_left = get_ue(SPSBitArray, index);
            crop_right = get_ue(SPSBitArray, index);
            crop_top = get_ue(SPSBitArray, index);
            crop_bottom = get_ue(SPSBitArray, index);
        }
        // Cropping offsets count in chroma samples. For 4:2:0, one unit is 2 pixels in each
        // direction, and vertically it doubles again when frame_mbs_only_flag is 0, since a map
        // unit is then a field pair.
        int crop_unit_x = (chroma_format_idc == 1 || chroma_format_idc == 2) ? 2 : 1;
        int crop_unit_y = (chroma_format_idc == 1 ? 2 : 1) * (2 - frame_mbs_only_flag);

        // Example for 1920x1080: a width minus1 of 119 gives 120*16 = 1920. A height minus1 of 67
        // gives 68*16 = 1088, and with 4:2:0, frame_mbs_only_flag 1 and crop_bottom 4, the height
        // becomes 1088 - 2*4 = 1080.
        width =(pic_width_in_mbs_minus1 +1)*16 - crop_unit_x*(crop_left + crop_right);
        height =(2 - frame_mbs_only_flag)*(pic_height_in_map_units_minus1 +1)*16 - crop_unit_y*(crop_top + crop_bottom);

        return new int[]{width, height};
    }

    /**
     * Reads length bits, most significant first, and advances the cursor. Bits 0,1,1 with length 3
     * give 3.
     */
    private int get_u(int[] SPSBitArray, int[] index, int length) {
        int i;
        int result = 0;
        for (i=0; i<length; ++i) {
            if (SPSBitArray[index[0] + i] == 1)
                result += (int)Math.pow(2, length - i - 1);
        }
        index[0] += length;
        return result;
    }

    /**
     * Unsigned Exp-Golomb: counts the leading zeros n, skips the 1 bit, reads n more bits and adds
     * 2^n - 1. Bits 00101 give n = 2 and suffix 1, so the result is 3 + 1 = 4 and the cursor moves
     * 2n + 1 = 5 bits. A lone 1 bit gives 0.
     */
    private int get_ue(int[] SPSBitArray, int[] index) {
        int i = 0;
        int length = 0;
        int result = 0;
        while (SPSBitArray[index[0] + i] != 1) {
            i++;
            length++;
        }
        for (i=0; i<length; ++i) {
            if (SPSBitArray[index[0] + length + 1 + i] == 1)
                result += (int)Math.pow(2, length - i - 1);

        }

        result += (int)Math.pow(2, length) - 1;
        index[0] = index[0] + 2*length + 1;

        return result;
    }

    /**
     * Both callers discard the value. Only the cursor movement, the same as in get_ue, matters
     * here.
     */
    private int get_se(int[] SPSBitArray, int[] index) {
        int code = get_ue(SPSBitArray, index);
        return (int)(Math.pow(-1, (code + 1)) * (int)Math.ceil(code/2));
    }

    private void skip_u(int[] index, int length) {
        index[0] += length;
    }

    /**
     * Reads a scaling list only to move the cursor past it. Once nextScale reaches 0 no more
     * deltas are coded, so the remaining entries consume no bits.
     */
    private void skip_scaling_list(int[] SPSBitArray, int[] index, int size) {
        int lastScale = 8;
        int nextScale = 8;
        for (int j=0; j<size; ++j) {
            if (nextScale != 0) {
                int code = get_ue(SPSBitArray, index);
                // Signed Exp-Golomb mapping: odd codes are positive and even codes negative, so 3
                // gives +2 and 4 gives -2.
                int delta_scale = (code % 2 == 1) ? (code + 1) / 2 : -(code / 2);
                // Adding 256 before the modulo keeps the result in 0..255 when the delta is
                // negative.
                nextScale = (lastScale + delta_scale + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }
}
