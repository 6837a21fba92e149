/*
 * Names RTP payload encodings and maps static payload type numbers to them. The lookup returns
 * "undefined" for any number without a case, including 4, 12, 13, 16 to 24, 27, 29, 30, 34 to 95
 * and all negatives. Names are later compared with equals, so their exact case matters.
 */
package com.elvefen.rtspplayer;

public class MediaEncodingNames
{
	/**
	 * "none" marks a field never filled and differs from "undefined", which the lookup returns for
	 * an unknown number.
	 */
	public final static String ENCODING_NAME_NOT_SET = "none";
	public final static String ENCODING_NAME_UNDEFINED = "undefined";
	public final static String ENCODING_NAME_DYNAMIC = "dynamic"; 

	public final static String ENCODING_NAME_H264 = "H264";

	public final static String ENCODING_NAME_JPEG = "JPEG";

	public final static String ENCODING_NAME_PCMU = "PCMU";
	public final static String ENCODING_NAME_1016 = "1016";
	public final static String ENCODING_NAME_G721 = "G721";
	public final static String ENCODING_NAME_GSM = "GSM";
	public final static String ENCODING_NAME_DVI4 = "DVI4";
	public final static String ENCODING_NAME_LPC = "LPC";
	public final static String ENCODING_NAME_PCMA = "PCMA";
	public final static String ENCODING_NAME_G722 = "G722";
	public final static String ENCODING_NAME_L16 = "L16";
	public final static String ENCODING_NAME_MPA = "MPA";
	public final static String ENCODING_NAME_G728 = "G728";
	
	public final static String ENCODING_NAME_MP2T = "MP2T";
	public final static String ENCODING_NAME_MPV = "MPV";
	

	public final static String ENCODING_NAME_H261 = "H261";
	public final static String ENCODING_NAME_CELB = "CelB";
	public final static String ENCODING_NAME_NV = "nv";

	
	public final static String ENCODING_NAME_MPEG4_GENERIC = "MPEG4-GENERIC";
	

	// maps an RTP payload type number to its encoding name
	public static String getEncondingNameByMediaFormat(int format)
	{
		String encodingName = ENCODING_NAME_UNDEFINED;
		
		switch(format)	{
		
			case 0:
				encodingName = ENCODING_NAME_PCMU;
				break;

			case 1:
				encodingName = ENCODING_NAME_1016;
				break;
				
			case 2:
				encodingName = ENCODING_NAME_G721;
				break;
				
			case 3:
				encodingName = ENCODING_NAME_GSM;
				break;

			// Numbers 5 and 6 both give DVI4, and 10 and 11 both give L16, so the name alone
			// cannot tell which number was used.
			case 5:
				encodingName = ENCODING_NAME_DVI4;
				break;
				
			case 6:
				encodingName = ENCODING_NAME_DVI4;
				break;
				
			case 7:
				encodingName = ENCODING_NAME_LPC;
				break;
				
			case 8:
				encodingName = ENCODING_NAME_PCMA;
				break;

			case 9:
				encodingName = ENCODING_NAME_G722;
				break;
				
			case 10:
				encodingName = ENCODING_NAME_L16;
				break;
				
			case 11:
				encodingName = ENCODING_NAME_L16;
				break;

			case 14:
				encodingName = ENCODING_NAME_MPA;
				break;
				
			case 15:
				encodingName = ENCODING_NAME_G728;
				break;

			case 25:
				encodingName = ENCODING_NAME_CELB;
				break;
				
			case 26:
				encodingName = ENCODING_NAME_JPEG;
				break;
				
			case 28:
				encodingName = ENCODING_NAME_NV;
				break;
				
			case 31:
				encodingName = ENCODING_NAME_H261;
				break;
				
			case 32:
				encodingName = ENCODING_NAME_MPV;
				break;
				
			case 33:
				encodingName = ENCODING_NAME_MP2T;
				break;
				
			// Only 96 gives "dynamic"; 97 and above fall through to "undefined", and neither name
			// passes the video or audio support checks.
			case 96:
				encodingName = ENCODING_NAME_DYNAMIC;
				break;
			
		}
		
		return encodingName;
	}
	
	
}
