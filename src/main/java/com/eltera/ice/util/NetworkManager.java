package com.eltera.ice.util;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.elvefen.huzza.DeviceCardinfoDelete.HttpDeleteWithBody;

public class NetworkManager {
	/**
	 * Timeout in milliseconds: 10 * 1000 = 10000, so 10 seconds. Each request applies it as both
	 * the connection timeout and the socket read timeout.
	 */
	private static final int HTTP_TIMEOUT = 10 * 1000;
	/**
	 * Static, so every new NetworkManager replaces the context for all instances. Only
	 * getJsonDataForLogin reads it, and it must be set before that method stores user info.
	 */
	private static Context mContext;
	private static String TAG = "NetworkManager";

    /**
     * Besides saving the context, on SDK levels above 9 this installs a permitAll StrictMode
     * policy on the constructing thread, which lifts the policy's checks, including network access
     * on that thread.
     */
    public NetworkManager(Context context) {
    	mContext = context;
    	if (Build.VERSION.SDK_INT > 9) {
    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    		StrictMode.setThreadPolicy(policy); 

    	}	
    }
    
    /**
     * Plain HTTP gets a new DefaultHttpClient. HTTPS gets the client built by
     * ElteraSSLSocketFactory.createSSLHttpClient, so HTTPS connection setup is decided there.
     */
    private static HttpClient getHttpClient(boolean usingSSL) {
        if (usingSSL) {
            return ElteraSSLSocketFactory.createSSLHttpClient();
        } else {
            return new DefaultHttpClient();
        }
    }
    
    /**
     * POSTs the name/value pairs as a URL-encoded UTF-8 form. Failures from execute, from reading
     * the body or from JSON parsing are thrown to the caller, and a null uri returns null without
     * sending anything.
     */
    public ElteraJson postJsonData(String uri, ArrayList<NameValuePair> data) throws Exception {
    	Object json = null;
    	ElteraJson gResponse = null;
    	
        if (uri != null ) {
        	boolean usingSSL = uri.indexOf("https://") == 0 ? true : false;
        	HttpClient httpclient = getHttpClient(usingSSL);

            Log.d("Swing", "postJsonData() uri="+uri);
            
            // These limits go on the client's own parameters. The request below also gets its own
            // parameter set with the same values.
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT);
            HttpPost httppost = new HttpPost(uri);
            // The pairs are percent-encoded as UTF-8. For example, name=a b becomes name=a+b in
            // the body.
            httppost.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));
            
            HttpParams mParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(mParams, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(mParams, HTTP_TIMEOUT);
            httppost.setParams(mParams);
            
            // This blocks the calling thread until a response arrives or a 10-second limit runs
            // out. A timeout or I/O error is thrown from here and stops the method.
            HttpResponse response = httpclient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            String result = null;
            // If the response has no entity, result stays null. The caller still gets a
            // ElteraJson with the status code and a null JSON value.
            if (response.getEntity() == null) {
            	Log.d("Swing", "Entity = null");
            } else {
            	// The whole body is read into memory. UTF-8 is used only when the response's
            	// Content-Type names no charset.
            	result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            }
            
            Log.d("Swing", "statusCode="+statusCode);
            // An empty string or a null body skips parsing and leaves json null.
            if (result != null && result.length() > 0) {
            	// nextValue reads the first JSON value. "{\"a\":1}" gives a JSONObject and "[1,2]"
            	// gives a JSONArray. A bare value such as "ok" or 5 matches neither branch, so
            	// json stays null. Malformed text such as "{" throws a JSONException to the
            	// caller.
            	Object jsonObj = (new JSONTokener(result)).nextValue();
            	if (jsonObj instanceof JSONObject) {
            		json = (JSONObject)jsonObj;
            	} else if (jsonObj instanceof JSONArray) {
            		json = (JSONArray)jsonObj;
            	}
            }
            
            // This is reached for every status code, including 4xx and 5xx. Callers must check
            // getStatusCode rather than treat a non-null result as success.
            gResponse = new ElteraJson();
            gResponse.setStatusCode(statusCode);
            gResponse.setJsonObj(json);
        }
        return gResponse;
    }
    
    /**
     * Method POST with JSONObject
     * @param uri link uri
     * @param jsonObj data
     * @param token login token, only for CVR API.
     * @return 
     * @throws Exception
     */
    public ElteraJson postJsonData(String uri, JSONObject jsonObj, String token) throws Exception {
    	// Holds the parsed body, and stays null unless the response is a JSON object or array.
    	Object json = null;
    	ElteraJson gResponse = null;
    	
        // Both uri and jsonObj must be non-null. Otherwise no request is sent and null is
        // returned.
        if (uri != null && jsonObj != null) {
        	boolean usingSSL = uri.indexOf("https://") == 0 ? true : false;
        	HttpClient httpclient = getHttpClient(usingSSL);
            
            Log.d("Swing", "postJsonData() uri="+uri);
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT);
            HttpPost httppost = new HttpPost(uri);
            // The content type is set on the request header and again on the entity, so the server
            // sees the body as JSON.
            httppost.setHeader(HTTP.CONTENT_TYPE, "application/json");
            // The JSONObject is serialized with toString and encoded as UTF-8 bytes.
            StringEntity se = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
            se.setContentType("application/json");
            httppost.setEntity(se);
            // The CVR headers are added only when the path contains "cvr/v1/user". The Host value
            // is CVR_SERVER with the HTTPS or HTTP prefix removed, and the Authorization value is "GCVR "
            // followed by the token. If the token is null, the header becomes "GCVR null".
            if(uri.contains("cvr/v1/user")){
            	httppost.setHeader("Host", ICEManager.CVR_SERVER.replace(ICEManager.HTTPS, "").replace(ICEManager.HTTP, ""));
            	httppost.setHeader("Authorization", "GCVR "+token);
            }
            
            HttpParams mParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(mParams, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(mParams, HTTP_TIMEOUT);
            httppost.setParams(mParams);
            
            // Errors are not caught here. Timeouts, I/O failures and JSON parse errors all reach
            // the caller as exceptions.
            HttpResponse response = httpclient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            String result = null;
            if (response.getEntity() == null) {
            	Log.d("Swing", "Entity = null");
            } else {
            	result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            }
            
            Log.d("Swing", "statusCode="+statusCode);
            if (result != null && result.length() > 0) {
            	Object jsonResult = (new JSONTokener(result)).nextValue();
            	if (jsonResult instanceof JSONObject) {
            		json = (JSONObject)jsonResult;
            	} else if (jsonResult instanceof JSONArray) {
            		json = (JSONArray)jsonResult;
            	}
            	
            }
            
            gResponse = new ElteraJson();
            gResponse.setStatusCode(statusCode);
            gResponse.setJsonObj(json);
        }
        return gResponse;
    }
    
    /**
     * JSON POST without a token. Instead of the CVR headers, it adds a cookie for a few device
     * endpoints.
     */
    public ElteraJson postJsonData(String uri, JSONObject jsonObj) throws Exception {
    	Object json = null;
    	ElteraJson gResponse = null;
    	
        if (uri != null && jsonObj != null) {
        	boolean usingSSL = uri.indexOf("https://") == 0 ? true : false;
        	HttpClient httpclient = getHttpClient(usingSSL);
            
            Log.d("Swing", "postJsonData() uri="+uri);
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT);
            HttpPost httppost = new HttpPost(uri);
            httppost.setHeader(HTTP.CONTENT_TYPE, "application/json");
            StringEntity se = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
            se.setContentType("application/json");
            httppost.setEntity(se);
            // Each test is a plain substring match anywhere in the URI, query string included. Any
            // URI containing one of the three names gets the cookie, and all others are sent
            // without it.
            if (uri.contains("dev_register.cgi")
            		|| uri.contains("change_wifi.cgi")
            		|| uri.contains("youtube.cgi")) {
            	// The cookie value is read from ICEManager at request time, so it reflects
            	// whatever ICEManager holds when this call runs.
            	httppost.setHeader("Cookie", ICEManager.getCookie());
            }
            
            HttpParams mParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(mParams, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(mParams, HTTP_TIMEOUT);
            httppost.setParams(mParams);
            
            HttpResponse response = httpclient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            String result = null;
            if (response.getEntity() == null) {
            	Log.d("Swing", "Entity = null");
            } else {
            	result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            }
            
            Log.d("Swing", "statusCode="+statusCode);
            if (result != null && result.length() > 0) {
            	Object jsonResult = (new JSONTokener(result)).nextValue();
            	if (jsonResult instanceof JSONObject) {
            		json = (JSONObject)jsonResult;
            	} else if (jsonResult instanceof JSONArray) {
            		json = (JSONArray)jsonResult;
            	}
            }
            
            gResponse = new ElteraJson();
            gResponse.setStatusCode(statusCode);
            gResponse.setJsonObj(json);
        }
        return gResponse;
    }

    /**
     * Method POST without JSONObject
     * @param uri link uri
     * @param token login token, only for CVR API.
     * @return
     * @throws Exception
     */
    public ElteraJson postJsonData(String uri, String token) throws Exception {
        // Holds the parsed body, and stays null unless the response is a JSON object or array.
        Object json = null;
        ElteraJson gResponse = null;

        if (uri != null ) {
            boolean usingSSL = uri.indexOf("https://") == 0 ? true : false;
            HttpClient httpclient = getHttpClient(usingSSL);

            Log.d("Swing", "postJsonData() uri="+uri);
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT);
            // No entity is attached, so this POST has an empty body and no JSON content type. Only
            // uri is checked for null here.
            HttpPost httppost = new HttpPost(uri);
            // The header rule is the same as in the JSON POST with a token: only URIs containing
            // "cvr/v1/user" get Host and Authorization.
            if (uri.contains("cvr/v1/user")) {
                httppost.setHeader("Host", ICEManager.CVR_SERVER.replace(ICEManager.HTTPS, "").replace(ICEManager.HTTP, ""));
                httppost.setHeader("Authorization", "GCVR "+token);
            }

            HttpParams mParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(mParams, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(mParams, HTTP_TIMEOUT);
            httppost.setParams(mParams);

            HttpResponse response = httpclient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            String result = null;
            if (response.getEntity() == null) {
                Log.d("Swing", "Entity = null");
            } else {
                result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            }

            Log.d("Swing", "statusCode="+statusCode);
            if (result != null && result.length() > 0) {
                Object jsonResult = (new JSONTokener(result)).nextValue();
                if (jsonResult instanceof JSONObject) {
                    json = (JSONObject)jsonResult;
                } else if (jsonResult instanceof JSONArray) {
                    json = (JSONArray)jsonResult;
                }
            }

            gResponse = new ElteraJson();
            gResponse.setStatusCode(statusCode);
            gResponse.setJsonObj(json);
        }
        return gResponse;
    }
    
    /**
     * Same flow as the JSON POST with a token, but sent as a PUT through HttpPutWithBody, which
     * carries the JSON entity.
     */
    public ElteraJson putJsonData(String uri, JSONObject jsonObj, String token) throws Exception {
    	Object json = null;
    	ElteraJson gResponse = null;
    	
        if (uri != null && jsonObj != null) {
        	boolean usingSSL = uri.indexOf("https://") == 0 ? true : false;
        	HttpClient httpclient = getHttpClient(usingSSL);
            
            Log.d("Swing", "putJsonData() uri="+uri);
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT);
            HttpPutWithBody httpput = new HttpPutWithBody(uri);
            httpput.setHeader(HTTP.CONTENT_TYPE, "application/json");
            StringEntity se = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
            se.setContentType("application/json");
            httpput.setEntity(se);
            // A URI without "cvr/v1/user" is sent with no Authorization header, even when a token
            // is passed.
            if(uri.contains("cvr/v1/user")){
            	httpput.setHeader("Host", ICEManager.CVR_SERVER.replace(ICEManager.HTTPS, "").replace(ICEManager.HTTP, ""));
            	httpput.setHeader("Authorization", "GCVR "+token);
            }
            
            HttpParams mParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(mParams, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(mParams, HTTP_TIMEOUT);
            httpput.setParams(mParams);
            
            HttpResponse response = httpclient.execute(httpput);
            int statusCode = response.getStatusLine().getStatusCode();
            String result = null;
            if (response.getEntity() == null) {
            	Log.d("Swing", "Entity = null");
            } else {
            	result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            }
            
            Log.d("Swing", "statusCode="+statusCode);
            if (result != null && result.length() > 0) {
            	Object jsonResult = (new JSONTokener(result)).nextValue();
            	if (jsonResult instanceof JSONObject) {
            		json = (JSONObject)jsonResult;
            	} else if (jsonResult instanceof JSONArray) {
            		json = (JSONArray)jsonResult;
            	}
            }
            
            gResponse = new ElteraJson();
            gResponse.setStatusCode(statusCode);
            gResponse.setJsonObj(json);
        }
        return gResponse;
    }

    /**
     * Fire-and-forget PUT: the response is neither read nor returned, so the caller never sees the
     * status code or the body. Send failures still throw, and a null uri or jsonObj sends nothing.
     */
    public void putJsonDataNoAck(String uri, JSONObject jsonObj, String token) throws Exception {

        if (uri != null && jsonObj != null) {
            boolean usingSSL = uri.indexOf("https://") == 0 ? true : false;
            HttpClient httpclient = getHttpClient(usingSSL);

            // Logs under TAG, unlike the other methods, which log under "Swing".
            Log.d(TAG, "putJsonData() uri="+uri);
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT);
            HttpPutWithBody httpput = new HttpPutWithBody(uri);
            httpput.setHeader(HTTP.CONTENT_TYPE, "application/json");
            StringEntity se = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
            se.setContentType("application/json");
            httpput.setEntity(se);
            if(uri.contains("cvr/v1/user")){
                httpput.setHeader("Host", ICEManager.CVR_SERVER.replace(ICEManager.HTTPS, "").replace(ICEManager.HTTP, ""));
                httpput.setHeader("Authorization", "GCVR "+token);
            }

            HttpParams mParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(mParams, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(mParams, HTTP_TIMEOUT);
            httpput.setParams(mParams);

            // The returned HttpResponse is dropped. Its status is not checked, so a server error
            // here passes silently.
            httpclient.execute(httpput);
        }
    }

    /**
     * DELETE that carries a JSON body, using HttpDeleteWithBody from DeviceCardinfoDelete. No
     * Host, Authorization or cookie header is added, whatever the URI.
     */
    public ElteraJson delJsonData(String uri, JSONObject jsonObj) throws Exception {
    	Object json = null;
    	ElteraJson gResponse = null;
    	
        if (uri != null && jsonObj != null) {
            boolean usingSSL = uri.indexOf("https://") == 0 ? true : false;
            HttpClient httpclient = getHttpClient(usingSSL);
            
            Log.d("Swing", "delJsonData() uri="+uri);
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT);
            // HttpDeleteWithBody is used because it accepts an entity, which the plain HttpDelete
            // used by the token overload does not.
            HttpDeleteWithBody httpdel = new HttpDeleteWithBody(uri);
            httpdel.setHeader(HTTP.CONTENT_TYPE, "application/json");
            StringEntity se = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
            se.setContentType("application/json");
            httpdel.setEntity(se);
            
            HttpParams mParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(mParams, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(mParams, HTTP_TIMEOUT);
            httpdel.setParams(mParams);
            
            HttpResponse response = httpclient.execute(httpdel);
            int statusCode = response.getStatusLine().getStatusCode();
            String result = null;
            if (response.getEntity() == null) {
            	Log.d("Swing", "Entity = null");
            } else {
            	result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            }
            
            Log.d("Swing", "statusCode="+statusCode);
            if (result != null && result.length() > 0) {
            	Object jsonResult = (new JSONTokener(result)).nextValue();
            	if (jsonResult instanceof JSONObject) {
            		json = (JSONObject)jsonResult;
            	} else if (jsonResult instanceof JSONArray) {
            		json = (JSONArray)jsonResult;
            	}
            }
            
            gResponse = new ElteraJson();
            gResponse.setStatusCode(statusCode);
            gResponse.setJsonObj(json);
        }
        return gResponse;
    }
    
    /**
     * Bodyless DELETE. Only the CVR headers may be added, and only for URIs containing
     * "cvr/v1/user".
     */
    public ElteraJson delJsonData(String uri, String token) throws Exception {
    	Object json = null;
    	ElteraJson gResponse = null;

    	if (uri != null) {
    		boolean usingSSL = uri.indexOf("https://") == 0 ? true : false;
    		HttpClient httpclient = getHttpClient(usingSSL);

    		Log.d("Swing", "delJsonData() uri="+uri);
    		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT);
    		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT);
    		// The plain HttpDelete class is enough here because this request sends no entity.
    		HttpDelete httpdel = new HttpDelete(uri);
            if(uri.contains("cvr/v1/user")){
            	httpdel.setHeader("Host", ICEManager.CVR_SERVER.replace(ICEManager.HTTPS, "").replace(ICEManager.HTTP, ""));
            	httpdel.setHeader("Authorization", "GCVR "+token);
            }

    		HttpParams mParams = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout(mParams, HTTP_TIMEOUT);
    		HttpConnectionParams.setSoTimeout(mParams, HTTP_TIMEOUT);
    		httpdel.setParams(mParams);

    		HttpResponse response = httpclient.execute(httpdel);
    		int statusCode = response.getStatusLine().getStatusCode();
    		String result = null;
    		if (response.getEntity() == null) {
    			Log.d("Swing", "Entity = null");
    		} else {
    			result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
    		}

            Log.d("Swing", "statusCode="+statusCode);
    		if (result != null && result.length() > 0) {
    			Object jsonResult = (new JSONTokener(result)).nextValue();
    			if (jsonResult instanceof JSONObject) {
    				json = (JSONObject)jsonResult;
    			} else if (jsonResult instanceof JSONArray) {
    				json = (JSONArray)jsonResult;
    			}
    		}

    		gResponse = new ElteraJson();
    		gResponse.setStatusCode(statusCode);
    		gResponse.setJsonObj(json);
    	}
    	return gResponse;
    }
    
    /**
     * Static, so it runs without an instance and never touches mContext. Unlike the POST, PUT and
     * DELETE methods, it catches every exception, so a timeout, an I/O error or a malformed body
     * all return null, as does a null argument.
     */
    public static ElteraJson getJsonData(String uri, JSONObject jsonObj) throws Exception {
    	Object json = null;
    	ElteraJson gResponse = null;
    	if (uri != null && jsonObj != null) {
    		try {
        		boolean usingSSL = uri.indexOf("https://") == 0 ? true : false;
        		HttpClient httpclient = getHttpClient(usingSSL);
        		
        		Log.d("Swing", "getJsonData() uri="+uri);
        		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT);
        		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT);
        		// HttpGetWithBody lets this GET carry the JSON entity built below.
        		HttpGetWithBody httpget = new HttpGetWithBody(uri);
        		httpget.setHeader(HTTP.CONTENT_TYPE, "application/json");
        		StringEntity se = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
        		se.setContentType("application/json");
        		httpget.setEntity(se);
        		
        		HttpParams mParams = new BasicHttpParams();
        		HttpConnectionParams.setConnectionTimeout(mParams, HTTP_TIMEOUT);
        		HttpConnectionParams.setSoTimeout(mParams, HTTP_TIMEOUT);
        		httpget.setParams(mParams);
        		
        		HttpResponse response = httpclient.execute(httpget);
        		int statusCode = response.getStatusLine().getStatusCode();
        		String result = null;
        		if (response.getEntity() == null) {
        			Log.d("Swing", "Entity = null");
        		} else {
        			result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
        		}
                
        		Log.d("Swing", "statusCode="+statusCode);
        		if (result != null && result.length() > 0) {
        			Object jsonObj_ = (new JSONTokener(result)).nextValue();
        			if (jsonObj_ instanceof JSONObject) {
        				json = (JSONObject)jsonObj_;
        			} else if (jsonObj_ instanceof JSONArray) {
        				json = (JSONArray)jsonObj_;
        			}
        		}
        		
        		gResponse = new ElteraJson();
        		gResponse.setStatusCode(statusCode);
        		gResponse.setJsonObj(json);
        	} catch(Exception e) {
        		gResponse = null;
        	}
    	}
    	return gResponse;
    }
    
    /**
     * Delegates with a null token and the default 10-second timeout.
     */
    public ElteraJson getJsonData(String uri) throws Exception {
    	return getJsonData(uri,( String)null, HTTP_TIMEOUT);
    }
    
    /**
     * Delegates with the given token and the default 10-second timeout.
     */
    public ElteraJson getJsonData(String uri, String token) throws Exception {
    	return getJsonData(uri, token, HTTP_TIMEOUT );
    }
    
    /**
     * GET whose timeout argument, in milliseconds, is applied to the client's parameters. Any
     * exception gives a null result, and so does a null uri, so callers cannot tell the two apart.
     */
    public ElteraJson getJsonData(String uri,String token , int timeout) throws Exception {
    	Object json = null;
    	ElteraJson gResponse = null;
    	
    	if (uri != null) {
    		try {
                boolean usingSSL = uri.indexOf("https://") == 0 ? true : false;
                HttpClient httpclient = getHttpClient(usingSSL);
                
                Log.d("Swing", "getJsonData() uri="+uri.split("\\?")[0]);
                httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
                httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
                
                HttpGet httpget = new HttpGet(uri);
                // The branches are exclusive and the CVR test runs first. A URI matching both
                // substrings gets only the CVR headers and no cookie.
                if (uri.contains("cvr/v1/user")) {
                	httpget.setHeader("Host", ICEManager.CVR_SERVER.replace(ICEManager.HTTPS, "").replace(ICEManager.HTTP, ""));
                	httpget.setHeader("Authorization", "GCVR "+token);
                } else if (uri.contains("wlan_site_survey.cgi")) {
                	httpget.setHeader("Cookie", ICEManager.getCookie());
                }
                
                // This request-level parameter set always uses HTTP_TIMEOUT, not the timeout
                // argument.
                HttpParams mParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(mParams, HTTP_TIMEOUT);
                HttpConnectionParams.setSoTimeout(mParams, HTTP_TIMEOUT);
                httpget.setParams(mParams);
                
                HttpResponse response = httpclient.execute(httpget);
                int statusCode = response.getStatusLine().getStatusCode();
                String result = null;
                if (response.getEntity() == null) {
                	Log.d("Swing", "Entity = null");
                } else {
                	result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                }

                Log.d("Swing", "statusCode="+statusCode);
                // Response headers are only kept for login and index requests
                Header[] allHeader = null;
                // Both branches store the same headers. Any other URI leaves allHeader null, so
                // the ElteraJson header is null.
                if (uri.contains("v1/user/login")) {
                	allHeader = response.getAllHeaders();
                } else if (uri.contains("index.html")) {
                	allHeader = response.getAllHeaders();
                }

                if (result != null && result.length() > 0) {
                	Object jsonObj = (new JSONTokener(result)).nextValue();
                	if (jsonObj instanceof JSONObject) {
                		json = (JSONObject)jsonObj;
                	} else if (jsonObj instanceof JSONArray) {
                		json = (JSONArray)jsonObj;
                	}
                }
                
                gResponse = new ElteraJson();
                gResponse.setStatusCode(statusCode);
                gResponse.setJsonObj(json);
                // Header is set only in this method, so ElteraJson objects from the other methods
                // never get one.
                gResponse.setHeader(allHeader);
    		} catch (Exception e) {
    			gResponse = null;
    		}
    	}
    	return gResponse;
    }
    
    /**
     * Login GET that sends the caller's Authorization value unchanged and sets Host from
     * DEV_SERVER. Exceptions are not caught, and a null uri returns null. When isSaveUserInfo is
     * true and the reply holds global_session, the session and account fields are written through
     * Utility.
     */
    public ElteraJson getJsonDataForLogin(String uri, String header, boolean isSaveUserInfo) throws Exception {
    	Object json = null;
    	ElteraJson gResponse = null;
    	
        if (uri != null) {
        	boolean usingSSL = uri.indexOf("https://") == 0 ? true : false;
        	HttpClient httpclient = getHttpClient(usingSSL);

            Log.d("Swing", "getJsonDataForLogin() again uri="+uri);
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT);
            HttpGet httpget = new HttpGet(uri.toString());
            String devServer = ICEManager.DEV_SERVER;
            if(devServer.contains("https://")){
            	devServer = devServer.replace("https://", "");
            }else if(devServer.contains("http://")){
            	devServer = devServer.replace("http://", "");
            }
            httpget.setHeader("Host", devServer);
            // The header string is used as-is, with no "GCVR " prefix added, unlike the
            // token-based methods.
            httpget.setHeader("Authorization", header);
            
            HttpParams mParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(mParams, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(mParams, HTTP_TIMEOUT);
            httpget.setParams(mParams);
            
            HttpResponse response = httpclient.execute(httpget);
            int statusCode = response.getStatusLine().getStatusCode();
            String result = null;
            if (response.getEntity() == null) {
            	Log.d("Swing", "Entity = null");
            } else {
            	result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            }

            Log.d("Swing", "statusCode_again="+statusCode);
            if (result != null && result.length() > 0) {
            	Object jsonResult = (new JSONTokener(result)).nextValue();
            	if (jsonResult instanceof JSONObject) {
            		json = (JSONObject)jsonResult;
            	} else if (jsonResult instanceof JSONArray) {
            		json = (JSONArray)jsonResult;
            	}
            }

            gResponse = new ElteraJson();
            gResponse.setStatusCode(statusCode);
            gResponse.setJsonObj(json);
            
            // parse client token and local user info
            if(json != null && ((JSONObject)json).has("global_session") && isSaveUserInfo){
	            // Values are written one at a time in this order. If info.account or one of its
	            // keys is missing, getJSONObject or getString throws JSONException after the token
	            // and expiration are already saved. Utility receives mContext, so the constructor
	            // must have run.
	            Utility.setClientToken(mContext, ((JSONObject)json).getJSONObject("global_session").getString("token"));
	            Log.d("Swing", "expiration:"+((JSONObject)json).getJSONObject("global_session").getString("expiration"));
	            Utility.setExpiration(mContext, ((JSONObject)json).getJSONObject("global_session").getString("expiration"));
	            Utility.setUserName(mContext, ((JSONObject)json).getJSONObject("info").getJSONObject("account").getString("username"));
	            Utility.setUserId(mContext, ((JSONObject)json).getJSONObject("info").getJSONObject("account").getString("uid"));
	            Utility.setUserEmail(mContext, ((JSONObject)json).getJSONObject("info").getJSONObject("account").getString("email"));
            }
        }
        // The ElteraJson is returned whether or not user info was saved, and for any status code.
        return gResponse;
    }

     
}
