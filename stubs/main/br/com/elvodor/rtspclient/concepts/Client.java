/*
 * Stand-in for the RTSP client library br.com.elvodor.rtspclient (a fork of RTSPClientLib, not on
 * Maven Central), written from its callers in com.elvefen.rtspplayer.
 */
package br.com.elvodor.rtspclient.concepts;

public interface Client {

	Transport getTransport();
}
