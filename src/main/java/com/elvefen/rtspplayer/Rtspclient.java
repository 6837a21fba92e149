/*
 * Sets up an RTSP session over an RTSPClient with a plain TCP transport. It sends OPTIONS, then
 * DESCRIBE, then SETUP for video and optionally audio, then PLAY, and each step is sent from the
 * response callback for the step before it. The state fields record which request is outstanding,
 * so timeouts can resend it and late or repeated 200 responses are ignored. A 401 response builds
 * a digest header from the challenge and resends OPTIONS or DESCRIBE. Once PLAY succeeds, a new
 * thread hands the transport, SPS, PPS and parsed SDP to the listener.
 */
package com.elvefen.rtspplayer;

import br.com.elvodor.rtspclient.MissingHeaderException;
import br.com.elvodor.rtspclient.RTSPClient;
import br.com.elvodor.rtspclient.concepts.Client;
import br.com.elvodor.rtspclient.concepts.ClientListener;
import br.com.elvodor.rtspclient.concepts.Request;
import br.com.elvodor.rtspclient.concepts.Response;
import br.com.elvodor.rtspclient.concepts.Transport;
import br.com.elvodor.rtspclient.transport.PlainTCP;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * This object is its own client listener, so each request after OPTIONS is sent from inside the
 * response handler of the previous one.
 */
class Rtspclient implements ClientListener {

	/**
	 * The three failure callbacks are only raised while mIsConnecting is true, and stopConnection
	 * clears that flag first, so at most one of them fires per startConnection.
	 */
	public interface RtspclientListener {
		public void onConnectionFailed();
		public void onConnectionEstablished(Transport transport, String sps, String pps, MediaDescriptor descriptor);
		public void onAuthenticationFailed();
		public void onCodecNotSupported();
	}
	
	private static final String LOG_TAG    = "RtspPlayer-Rtspclient";
	
	/**
	 * RESULT_RETRY marks a transient error that tryToSendRequest sends again, while RESULT_FAILED
	 * ends the attempt at once.
	 */
	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_RETRY   = 1;
	private static final int RESULT_FAILED  = -1;

	/**
	 * These pick which request sendRequest issues and are kept separate from the STATE_ values.
	 * REQUEST_PAUSE actually sends TEARDOWN.
	 */
	private static final int REQUEST_OPTIONS  = 0;
	private static final int REQUEST_DESCRIBE = 1;
	private static final int REQUEST_SETUP    = 2;
	private static final int REQUEST_PLAY     = 3;
	private static final int REQUEST_PAUSE    = 4;

	/**
	 * The order matters: the response handler compares states with less-than. For example, once
	 * DESCRIBE is sent (state 1), a late OPTIONS 200 fails the check 1 < 1 and is dropped.
	 */
	private static final int STATE_STOPPED          = -1;
	private static final int STATE_REQUEST_OPTION   = 0;
	private static final int STATE_REQUEST_DESCRIBE = 1;
	private static final int STATE_REQUEST_SETUP_VIDEO = 2;
	private static final int STATE_REQUEST_SETUP_AUDIO = 3;
	private static final int STATE_REQUEST_PLAY = 4;
	private static final int STATE_PLAYING      = 5;
	
	private int mRequestState = STATE_STOPPED;
	/**
	 * Records whether the outstanding OPTIONS or DESCRIBE carried the digest, so that
	 * requestTimeout resends it the same way.
	 */
	private boolean mRequestStateIsAuthentication = false;
	/**
	 * Each counter is raised by one per timeout or per 401. Once a counter reaches its MAX_
	 * constant, the next event reports failure.
	 */
	private int mTimeoutRetryTimes = 0;
	private int mAuthenticationRequestTimes = 0;
	/**
	 * mIsConnecting is true from startConnection until PLAY succeeds or the attempt is stopped.
	 * mConnectionCanceled stops the callbacks from sending further requests.
	 */
	private boolean mIsConnecting = false;
	private boolean mConnectionCanceled = false;
	
	private static final int MAX_TIMEOUT_RETRY_TIMES = 6;
	/**
	 * This is the number of sends per tryToSendRequest call. For example, three IOExceptions in a
	 * row end in setConnectionFailed.
	 */
	private static final int MAX_ERROR_RETRY_TIMES = 3;
	private static final int MAX_AUTHENTICATION_REQUEST_TIMES = 3;
	
	/**
	 * Holds what do_setup sends for one track: the track name, a port from nextPort, and a
	 * proposed pair of interleaved channels. The channels the server actually assigns are parsed
	 * from the SETUP reply into the descriptor instead.
	 */
	public class MediaResource {
		
		String resource;
		int port;
		int mediaType;
		int channel1;
		int channel2;
		
		public MediaResource(int type, String r, int p) {

			mediaType = type;
			resource = r;
			port = p;
			
			// media type 0 is video, otherwise audio
			if (type == MediaDescriptor.MEDIA_TYPE_VIDEO) {
				channel1 = 0;
				channel2 = 1;
			} else {
				channel1 = 2;
				channel2 = 3;
			}
		}
	}
	
	private MediaResource mVideoResource;
	private MediaResource mAudioResource;
	
	private RTSPClient mClient; 
	private RtspclientListener mRtspclientListener;
	
	private String mRequestURI;
	private String mControlURI;
	private String mUsername;
	private String mPassword;
	private String mAuthenticationDigest;
	
	private MediaDescriptor mMediaDescriptor;
	private boolean mOverSSL;
	
	/**
	 * Handed out by nextPort in steps of two, so video gets 9009 and audio gets 9011.
	 */
	private int mPort = 9009;
	private boolean mAudioEnabled = false;
	
	private String mSPS;
	private String mPPS;
	
	/**
	 * Only builds the client and wires the callbacks. Nothing is sent on the network until
	 * startConnection.
	 */
	public Rtspclient(RtspclientListener rtspclientListener, String requestURI, RtspPlayer.Config config) {
		
		mRtspclientListener = rtspclientListener;
		mRequestURI = requestURI;
		mAudioEnabled = config.audio;
		mOverSSL = config.ssl;
		mUsername = config.authentication_username;
		mPassword = config.authentication_password;
		
		mClient = new RTSPClient(mOverSSL);
		mClient.setTransport(new PlainTCP());
		mClient.setClientListener(this);		
	}
	
	/**
	 * Sends OPTIONS synchronously. Every later step is driven by the response callbacks.
	 */
	public void startConnection() {
		
		mIsConnecting = true;
		mConnectionCanceled  = false;
		tryToSendRequest(REQUEST_OPTIONS, false);
	}
	
	/**
	 * While connecting, this cancels the attempt and drops the transport. Otherwise it sends
	 * TEARDOWN. setConnectionFailed only calls it while connecting, so that path always takes the
	 * cancel branch.
	 */
	public void stopConnection() {
		
		if (mIsConnecting) {
			
			mIsConnecting = false;
			mConnectionCanceled  = true;
			
			Log.d(LOG_TAG, "connection interrupted");

			if (mClient.getTransport().isConnected())
				mClient.getTransport().disconnect();
			
		} else {
			
			tryToSendRequest(REQUEST_PAUSE, false);
		}
	}
	
	/* internal methods */
	private void tryToSendRequest(int request, boolean authentication) {
				
		// RESULT_RETRY loops again. Three retries in a row, or any RESULT_FAILED, fall through to
		// the failure report.
		for (int i = 0; i < MAX_ERROR_RETRY_TIMES; i++) {
			
			int result = sendRequest(request, authentication);
			
			if (result == RESULT_SUCCESS)
				return;
				
			if (result == RESULT_FAILED)
				break;
		}
		
		setConnectionFailed();
	}
	
	// media type 0 is video, otherwise audio
	private void tryToSendRequest(int request, int mediaStreamFeature) {
		
		if (mediaStreamFeature == 0)
			mRequestState = STATE_REQUEST_SETUP_VIDEO;
		else
			mRequestState = STATE_REQUEST_SETUP_AUDIO;
			
		tryToSendRequest(request, false);
	}
	
	/**
	 * Sets the state before the request goes out, so a timeout or response arriving during the
	 * call already sees the new step.
	 */
	private int sendRequest(int requestEvent, boolean authentication) {
		
		int result = RESULT_SUCCESS;
		
		try {
					
			switch (requestEvent) {

				case REQUEST_OPTIONS: { 

					mRequestState = STATE_REQUEST_OPTION;
					mRequestStateIsAuthentication = authentication;
					
					do_option(authentication); 
					break;
				}
					
				case REQUEST_DESCRIBE: 
					
					mRequestState = STATE_REQUEST_DESCRIBE;
					mRequestStateIsAuthentication = authentication;
					
					do_describe(authentication); 
					break;

				// mRequestState was already set by the two-argument tryToSendRequest, and do_setup
				// reads it.
				case REQUEST_SETUP: // keep current state
					
					mRequestStateIsAuthentication = false;
					
					do_setup(); 
					break;
					
				case REQUEST_PLAY: 
					
					mRequestState = STATE_REQUEST_PLAY;
					mRequestStateIsAuthentication = false;
					
					do_play(); 
					break;
				
				// TEARDOWN leaves the state as is. As a result, a timeout afterwards resends
				// whatever setup step was recorded last, if any.
				case REQUEST_PAUSE: // keep current state
					
					do_pause(); 
					break;
					
				default: 
					result = RESULT_FAILED;
					break;
			}
			
		} catch (UnknownHostException e) { 
			
			// UnknownHostException is a subclass of IOException, so this clause has to come before
			// the IOException one. Because of that order, an unknown host is not retried.
			Log.w(LOG_TAG, "request exception : UnknownHostException"); 
			result = RESULT_FAILED;
			
		} catch (URISyntaxException e) { 
			
			Log.w(LOG_TAG, "request exception : URISyntaxException"); 
			result = RESULT_FAILED;
			
		} catch (IOException e) { 
			
			Log.w(LOG_TAG, "request exception : IOException"); 
			result = RESULT_RETRY;

		} catch (MissingHeaderException e) { 
			
			Log.w(LOG_TAG, "request exception : MissingHeaderException"); 
			result = RESULT_RETRY;
		}
		
		return result;
	}
	
	private void do_option(boolean authentication) throws UnknownHostException, URISyntaxException, IOException, MissingHeaderException {
				
		Log.d(LOG_TAG, "send request : option");

		// Without authentication, null is passed as the digest, so the first attempt goes out
		// without credentials.
		mClient.options(new URI(mRequestURI), (authentication)? mAuthenticationDigest : null);
	}
	
	private void do_describe(boolean authentication) throws URISyntaxException, IOException, MissingHeaderException {

		Log.d(LOG_TAG, "send request : describe");

		mClient.describe(new URI(mRequestURI), (authentication)? mAuthenticationDigest : null);
	}
	
	private void do_setup() throws URISyntaxException, IOException, MissingHeaderException {
		
		Log.d(LOG_TAG, "send request : setup");
		
		MediaResource resource;
		
		// The audio branch is only reached after the response handler has checked that
		// mAudioResource exists.
		if (mRequestState == STATE_REQUEST_SETUP_VIDEO)
			resource = mVideoResource;
		else
			resource = mAudioResource;
		
		// mControlURI is the URI of the DESCRIBE request, stored when its 200 arrived.
		mClient.setup(new URI(mControlURI), resource.port, resource.mediaType, resource.resource, resource.channel1, resource.channel2);
	}
	
	private void do_play() throws URISyntaxException, IOException, MissingHeaderException {
		
		Log.d(LOG_TAG, "send request : play");
		
		mClient.play();
	}
	
	private void do_pause() throws UnknownHostException, URISyntaxException, IOException, MissingHeaderException {
		
		Log.d(LOG_TAG, "send request : teardown");
		
		mClient.teardown();
	}
	
	/* implements listener */
	@Override
	public void response(Client client, Request request, Response res) { 
		
		System.out.println("Got response: \n" + res);
        System.out.println("for the request: \n" + request);

		Log.v(LOG_TAG, "====================<Response>====================");
		Log.v(LOG_TAG, res.toString());
		Log.v(LOG_TAG, "-------------------<of Request>-------------------");
		Log.v(LOG_TAG, request.toString());
		Log.v(LOG_TAG, "==================================================");
		
		// Each 401 recomputes the digest from that response's challenge. Up to
		// MAX_AUTHENTICATION_REQUEST_TIMES authenticated resends are allowed in total, and only
		// OPTIONS and DESCRIBE can be retried this way.
		if (res.getStatusCode() == 401) { // unauthorized

			if (mConnectionCanceled)
				return;
			
			// The digest is parsed before the count check, so mAuthenticationDigest is overwritten
			// even when the limit has been reached.
			if (parseAuthenticationParameters(request, res) && 
				mAuthenticationRequestTimes < MAX_AUTHENTICATION_REQUEST_TIMES) {
				
				mAuthenticationRequestTimes += 1;	
			
                Log.d(LOG_TAG, "unauthorized, send request of authentication, times = " + mAuthenticationRequestTimes);

                switch (request.getMethod()) {

	                case OPTIONS: 	tryToSendRequest(REQUEST_OPTIONS, true); break;
	                case DESCRIBE: 	tryToSendRequest(REQUEST_DESCRIBE, true); break;
	                
	                default:
	                	setAuthenticationFailed();
	                	break;
                }
			
			} else {
				
				setAuthenticationFailed();
			}
			
		} else if (res.getStatusCode() == 200) { // OK

			switch (request.getMethod()) {

				case OPTIONS:
					
					// The check passes only while DESCRIBE has not yet been sent, so a second
					// OPTIONS 200 does not send a second DESCRIBE.
					if (mRequestState < STATE_REQUEST_DESCRIBE && !mConnectionCanceled)
						tryToSendRequest(REQUEST_DESCRIBE, false);
						
					break;
				
				case DESCRIBE:

					// setMediaResource reads mMediaDescriptor, which the mediaDescriptor callback
					// fills from the SDP.
					if (mRequestState < STATE_REQUEST_SETUP_VIDEO && !mConnectionCanceled) {
						
						setMediaResource();
						
						// This is the URI the DESCRIBE was sent to, and the SETUP requests use it
						// as their base.
						mControlURI = request.getURI();
						
						if (mVideoResource != null) {
							tryToSendRequest(REQUEST_SETUP, 0);
						} else {
							setCodecNotSupported();
						}
					}
					
					break;
				
				case SETUP:	

					// The reply's interleaved channels go into the video descriptor. Audio is set
					// up next only if a supported audio track exists and config enabled audio.
					if (mRequestState == STATE_REQUEST_SETUP_VIDEO && !mConnectionCanceled) {
						
						if ( parseMediaChannel(0, res) ) {
							
							if (mAudioResource != null && mAudioEnabled)
								tryToSendRequest(REQUEST_SETUP, 1);
							else
								tryToSendRequest(REQUEST_PLAY, false);

						} else {
							
							setConnectionFailed();
						}

					} else if (mRequestState == STATE_REQUEST_SETUP_AUDIO && !mConnectionCanceled) {
						
						if ( parseMediaChannel(1, res) ) {
							
							tryToSendRequest(REQUEST_PLAY, false);
						
						} else {
							
							setConnectionFailed();
						}
					}
					
					break;
				
				case PLAY:
					
					Log.d(LOG_TAG, "receive play response");
					
					// PLAYING is entered only once. If stopConnection ran while PLAY was
					// outstanding, the session is torn down instead of streamed.
					if (mRequestState < STATE_PLAYING) {
						
						mRequestState = STATE_PLAYING;
						mIsConnecting = false;

						if (mConnectionCanceled) { 

							tryToSendRequest(REQUEST_PAUSE, false);

						} else {

							// TCP data is switched on before the listener receives the transport.
							// The listener call runs on a new thread, so it does not block the
							// response callback.
							client.getTransport().setTCPDataRun(true);
							new Thread(new Runnable() {
								@Override
								public void run() {
									startStreaming();
								}}).start();
						}
					}

					break;
					
				case TEARDOWN:
					
					Log.d(LOG_TAG, "receive teardown response");

					break;
			}
			
		} else {
			
			// Any status other than 200 or 401 ends the attempt. After PLAY has succeeded,
			// mIsConnecting is false, so this only logs.
			Log.w(LOG_TAG, "response failed : " + request.getMethod() + " " + res.getStatusCode());
			
			setConnectionFailed();
		}
	}
		
	/**
	 * The outstanding request is resent according to mRequestState. In STOPPED or PLAYING no case
	 * matches, so nothing is sent, but the counter still rises.
	 */
	@Override
	public void requestTimeout() {
		
		if (mTimeoutRetryTimes < MAX_TIMEOUT_RETRY_TIMES && !mConnectionCanceled) {
		
			mTimeoutRetryTimes += 1;
			
			Log.w(LOG_TAG, "request time out, retry times = " + mTimeoutRetryTimes);
			
			switch (mRequestState) {
			
				case STATE_REQUEST_OPTION:
					tryToSendRequest(REQUEST_OPTIONS, mRequestStateIsAuthentication);
					break;
			
				case STATE_REQUEST_DESCRIBE:
					tryToSendRequest(REQUEST_DESCRIBE, mRequestStateIsAuthentication);
					break;
			
				case STATE_REQUEST_SETUP_VIDEO:
					tryToSendRequest(REQUEST_SETUP, 0);
					break;
					
				case STATE_REQUEST_SETUP_AUDIO:
					tryToSendRequest(REQUEST_SETUP, 1);
					break;
			
				case STATE_REQUEST_PLAY:
					tryToSendRequest(REQUEST_PLAY, false);
					break;
			}
			
		} else {
			
			setConnectionFailed();
		}
	}

	@Override
	public void generalError(Client client, Throwable t) {
		
		Log.w(LOG_TAG, "general error");
		t.printStackTrace();
			
		setConnectionFailed();
	}
	
	@Override
	public void requestFailed(Client client, Request request, Throwable t) {
		
		Log.w(LOG_TAG, "request failed : " + request.getMethod() + ", cause : " + t);
			
		setConnectionFailed();
	}
	
	@Override
	public void mediaDescriptor(Client client, String sdp) {
		
		Log.d(LOG_TAG, "======================<SDP>=======================");
		Log.d(LOG_TAG, sdp);
		Log.d(LOG_TAG, "==================================================");

		SDPparser parser = new SDPparser();
			
		mMediaDescriptor = parser.parse(sdp);
		
		String description = new String("media description :");
		
		description += "\nvideo format = " + mMediaDescriptor.getVideo().mediaFormat;
		description += ", encoding name = " + mMediaDescriptor.getVideo().encodingName;
		description += ", sample rate = " + mMediaDescriptor.getVideo().sampleRate;
		description += ", frame rate = " + mMediaDescriptor.getVideo().frameRate;
		description += ", track = " + mMediaDescriptor.getVideo().trackName;
		
		description += "\naudio format = " + mMediaDescriptor.getAudio().mediaFormat;
		description += ", encoding name = " + mMediaDescriptor.getAudio().encodingName;
		description += ", sample rate = " + mMediaDescriptor.getAudio().sampleRate;
		description += ", audio channel = " + mMediaDescriptor.getAudio().audioChannel;
		description += ", track = " + mMediaDescriptor.getAudio().trackName;
		
		Log.d(LOG_TAG, description);
		
		if ( mMediaDescriptor.getVideo().encodingName.equals("H264")) {
	
			if (!parseParameterSet(sdp))
				setConnectionFailed();
		}
	}
	
	/**
	 * Returns the current port and advances by two.
	 */
	private int nextPort() {
		
		int port = mPort;
		mPort += 2;
		return port;
	}
	
	/**
	 * stopConnection clears mIsConnecting before the listener is told, so a second failure in the
	 * same attempt is not reported.
	 */
	private void setConnectionFailed() {
		
		if (mIsConnecting) {
			stopConnection();
			mRtspclientListener.onConnectionFailed();
		}
	}
	
	private void setAuthenticationFailed() {
		
		if (mIsConnecting) {
			stopConnection();
			mRtspclientListener.onAuthenticationFailed();
		}
	}
	
	private void setCodecNotSupported() {
		
		if (mIsConnecting) {
			stopConnection();
			mRtspclientListener.onCodecNotSupported();
		}
	}
	
	/**
	 * Runs on the thread started from the PLAY response.
	 */
	private void startStreaming() {
		
		Transport transport = mClient.getTransport();
		
		mRtspclientListener.onConnectionEstablished(transport, mSPS, mPPS, mMediaDescriptor);
		
	}
	
	/**
	 * Audio is only considered when the video format is supported. Video therefore takes the first
	 * port and audio the second.
	 */
	private void setMediaResource() {

		if (mMediaDescriptor.getVideo().matchSupportedMediaFormat()) {
			
			mVideoResource = new MediaResource(MediaDescriptor.MEDIA_TYPE_VIDEO, mMediaDescriptor.getVideo().trackName, nextPort());
			
			if (mMediaDescriptor.getAudio().matchSupportedMediaFormat()) {
				
				mAudioResource = new MediaResource(MediaDescriptor.MEDIA_TYPE_AUDIO, mMediaDescriptor.getAudio().trackName, nextPort());
				
			} else {
				
				String audioEncodingName = mMediaDescriptor.getAudio().encodingName;
				
				if (audioEncodingName.equals("none"))
					Log.w(LOG_TAG, "audio info not found");
				else
					Log.w(LOG_TAG, "unsupported audio format : " + audioEncodingName);
			}

		} else {
			
			String videoEncodingName = mMediaDescriptor.getVideo().encodingName;
			
			if (videoEncodingName.equals("none"))
				Log.e(LOG_TAG, "video info not found");
			else
				Log.e(LOG_TAG, "unsupported video format: " + videoEncodingName);
		}
	}
	
	/**
	 * Builds mAuthenticationDigest from the realm and nonce quoted in the 401 response. It returns
	 * false if there is no Digest challenge or no credentials, which makes the caller report an
	 * authentication failure.
	 */
	private boolean parseAuthenticationParameters(Request request, Response response) {
		
		String responseString = response.toString();
		
		if (!responseString.contains("Digest")) {
			
			Log.e(LOG_TAG, "Only digest authentication supported!");
			return false;
		
		} else if (mUsername == null || mPassword == null) {
           
           Log.e(LOG_TAG, "Empty username or password for authentication!");
           return false;
		
        } else {

        	try {
				//===== extract realm value =====//
				String realmKey = "realm=\"";
				// The value runs from after the key to the next double quote. For example,
				// realm="cam", nonce="n1" gives the realm cam.
				String realmValue = responseString.substring(responseString.indexOf(realmKey) + realmKey.length());
				realmValue = realmValue.substring(0, realmValue.indexOf("\""));
				
				//===== extract nonce value =====//
				String nonceKey = "nonce=\"";
				String nonceValue = responseString.substring(responseString.indexOf(nonceKey) + nonceKey.length());
				nonceValue = nonceValue.substring(0, nonceValue.indexOf("\""));
				
				//===== generate md5 =====//
				//-----md5 step 1
				String md5_1 = mUsername + ":" + realmValue + ":" + mPassword;
				String step1 = MD5Generator.Generate(md5_1);
				//-----md5 step 2
				String md5_2 = request.getMethod().toString() + ":" +  mRequestURI;
				String step2 = MD5Generator.Generate(md5_2);
				//-----md5 step 3
				String md5 = step1 + ":" + nonceValue + ":" + step2;
				String response_md5 = MD5Generator.Generate(md5);
				Log.d(LOG_TAG,"anthentication response md5 generated");
				
				//===== generate authentication digest =====//
				mAuthenticationDigest = new String("Digest ");
				mAuthenticationDigest += "username=\"" + mUsername + "\", ";
				mAuthenticationDigest += "realm=\"" + realmValue + "\", ";
				mAuthenticationDigest += "nonce=\"" + nonceValue + "\", ";
				mAuthenticationDigest += "uri=\"" + mRequestURI + "\", ";
				mAuthenticationDigest += "response=\"" + response_md5 + "\"";
			} catch (NumberFormatException e) {
				Log.e(LOG_TAG, "Parse authentication parameters failed!");
				return false;				
			}

           return true;
      }
	}

	/**
	 * Reads the channel pair the server put in the SETUP reply's Transport header. For example,
	 * interleaved=0-1;mode gives channel1 0 and channel2 1.
	 */
	private boolean parseMediaChannel(int mediaStreamFeature, Response response) {
		
		String responseString = response.toString();

		try {
			//===== extract channel value =====//
			String interleavedKey = "interleaved=";
			String interleavedValue = responseString.substring(responseString.indexOf(interleavedKey) + interleavedKey.length());
			
			String channel1String = interleavedValue.substring(0, interleavedValue.indexOf("-"));
			// The second number ends at the first semicolon, CR or LF. If there is no dash or no
			// terminator, a negative index causes an exception that is caught below.
			String channel2String = interleavedValue.substring(interleavedValue.indexOf("-") + 1, findDivisionCharacter(interleavedValue));
			int channel1 = Integer.parseInt(channel1String);
			int channel2 = Integer.parseInt(channel2String);

			//===== set channel value into descriptor =====//
			if (mediaStreamFeature == 0 && mVideoResource != null) {
				
				Log.d(LOG_TAG, "video channel = " + channel1 + " & " + channel2);
				mMediaDescriptor.getVideo().interleavedChannel1 = channel1;
				mMediaDescriptor.getVideo().interleavedChannel2 = channel2;
				
			} else if (mediaStreamFeature == 1 && mAudioResource != null) {

				Log.d(LOG_TAG, "audio channel = " + channel1 + " & " + channel2);
				mMediaDescriptor.getAudio().interleavedChannel1 = channel1;
				mMediaDescriptor.getAudio().interleavedChannel2 = channel2;
				
			} else {

				Log.e(LOG_TAG, "Check media channel failed!");
				return false;
			}
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "Parse channel failed!");
			Log.e(LOG_TAG, "Check media channel failed!");
			return false;
		}
				
		return true;
	}
	
	/**
	 * Splits the sprop-parameter-sets value at its first comma. For example,
	 * sprop-parameter-sets=AAA,BBB; gives SPS AAA and PPS BBB. With a value such as A,B,C followed
	 * by CR, the PPS becomes B,C.
	 */
	private boolean parseParameterSet(String SDP) {
		
		String sdp = new String(SDP);
		String key, value;
		
		try {
			//===== extract SPS and PPS =====//
			key = "sprop-parameter-sets=";
			value = sdp.substring(sdp.indexOf(key) + key.length());
	
			mSPS = value.substring(0, value.indexOf(","));
			// If no terminator follows, findDivisionCharacter returns -1 and substring throws,
			// which returns false.
			mPPS = value.substring(value.indexOf(",") + 1, findDivisionCharacter(value));
		} catch (IndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "Parse SPS and PPS failed!");
			return false;
		}
		
		Log.d(LOG_TAG, "SPS = " + mSPS + ", PPS = " + mPPS);
		return true;
	}

	/**
	 * Returns the earliest position of CR, LF or a semicolon, or -1 if none occur. For example,
	 * 0-1;mode gives 3.
	 */
	private int findDivisionCharacter(String string) {
		
		int position_CR = string.indexOf("\r");
		int position_LF = string.indexOf("\n");
		int position_semicolon = string.indexOf(";");

		if (position_CR == -1 && position_LF == -1 && position_semicolon == -1)
			return -1;
		
		// At least one position is non-negative here, so the MAX_VALUE starting point is always
		// replaced.
		int min_position = Integer.MAX_VALUE;
		
		if (position_CR != -1 && position_CR < min_position)
			min_position = position_CR;

		if (position_LF != -1 && position_LF < min_position)
			min_position = position_LF;

		if (position_semicolon != -1 && position_semicolon < min_position)
			min_position = position_semicolon;
		
		return min_position;
	}
}
