/*
 * Process-wide HTTP client, reached through getInstance, that sends GET requests over a shared
 * thread-safe Apache connection manager. The constructor sets timeouts, a six-connection pool, and
 * the http, https and ftp schemes, choosing the https socket factory from
 * AppConfig.useBksKeyStore. Each request passes through execute, which adds authentication,
 * identification, cache and extra headers and then runs the client with one shared context.
 * Installed interceptors feed TrafficStats, optional byte estimates and the registered callback
 * lists, with callbacks last.
 */
package com.elvatro;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class NetworkClient {

	/**
	 * Applied to the shared params only when non-null, so once set it stays on later requests even
	 * if this field is cleared.
	 */
	protected String userAgent = null;
	
	/**
	 * Basic authentication is sent only when both username and password are non-null.
	 */
	private String username = null;
	private String password = null;
	/**
	 * Running size estimates, updated only while logTraffic is true.
	 */
	private long requestBytes = 0;
	private long responseBytes = 0;
	
	/**
	 * Read by both interceptors on every message, so a change applies from the next request or
	 * response.
	 */
	boolean logTraffic = false;
	/**
	 * Copied into the client params before every execute.
	 */
	private boolean handleRedirects = true;
	private boolean noCache;
	/**
	 * Applied after the built-in headers, and setHeader replaces a header of the same name, so an
	 * entry here overrides them.
	 */
	private Map<String, String> extraHeaders;
    
	/**
	 * Callbacks run in list order for each request or response.
	 */
	LinkedList<RequestCallback> requestInterceptors = null;
	LinkedList<ResponseCallback> responseInterceptors = null;
	
	/**
	 * Decode options shared by users of this client, where one marks bitmaps purgeable and the
	 * other decodes only dimensions.
	 */
	protected BitmapFactory.Options purgeableOptions;
	
	protected BitmapFactory.Options boundsOptions;
	
	private ThreadSafeClientConnManager connManager;
	
	DefaultHttpClient httpClient;
	/**
	 * One context is shared by every execute call, so attributes the client stores in it carry
	 * over between requests.
	 */
	private HttpContext httpContext;

	/**
	 * Shared by the connection manager and the client, and execute mutates it to set the user
	 * agent.
	 */
	private HttpParams params;

	/**
	 * Package-private so that instances come from HttpClientHolder, and any failure while building
	 * the schemes surfaces as IllegalStateException.
	 */
	NetworkClient()
    {
		this.requestInterceptors = new LinkedList<RequestCallback>();
		this.responseInterceptors = new LinkedList<ResponseCallback>();
		this.params = new BasicHttpParams();
		
		this.purgeableOptions = new BitmapFactory.Options();
		this.boundsOptions = new BitmapFactory.Options();
		
		purgeableOptions.inPurgeable = true;
		boundsOptions.inJustDecodeBounds = true;
		
		httpContext = new BasicHttpContext();
		
		// Allows 25 s to connect and 25 s of read inactivity, both in milliseconds.
		params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 25000);
	    params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 25000);
	    
	    // Total and per-route limits are equal, so a single host can take the whole pool.
	    final int MAX_CONNECTIONS = 6;
	    
	    params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(MAX_CONNECTIONS));
	    params.setIntParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, MAX_CONNECTIONS); 
	    // A request waits up to 25 s for a pooled connection before failing.
	    params.setLongParameter(ConnManagerPNames.TIMEOUT, 25000); 
	    
	    try {
	    	final Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
	    	final Scheme ftp = new Scheme("ftp", PlainSocketFactory.getSocketFactory(), 21);
		    SocketFactory sslFactory = null;
		    final Scheme https;
		    
		    // The BKS path trusts the system roots plus the key store's certificates. The other
		    // path uses the platform default trust with browser-compatible host name checks.
		    if (AppConfig.useBksKeyStore) {
		    	sslFactory = new KeyStoreSocketFactory(KeyStore.getInstance("BKS"));
		    	https = new Scheme("https", sslFactory, 443);
		    } else {
		    	KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		        // load(null, null) turns the new store into an empty, initialised one that can be
		        // handed to the factory.
		        trustStore.load(null, null);

		        sslFactory = new DefaultTrustSocketFactory(trustStore);
		        ((SSLSocketFactory) sslFactory).setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		    	https = new Scheme("https", sslFactory, 443);
		    }
	  
		    SchemeRegistry sr = new SchemeRegistry();
		    sr.register(http);
		    sr.register(https);
		    sr.register(ftp);
		
		    // The registry supplies the default port for each scheme when a URL omits one.
		    connManager = new ThreadSafeClientConnManager(params, sr);
	    } catch (Exception e) {
	    	throw new IllegalStateException(e);
	    }
	    
	    httpClient = new DefaultHttpClient(connManager, params);
	  
	    httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

			@Override
			public void process(HttpRequest request, HttpContext context) {
				// accountRequest runs before the callbacks, so headers they add are not in the
				// estimate.
				TrafficStats.track(request);
				
				if(logTraffic) {
					accountRequest(request);
				}
				
				if (requestInterceptors != null) {
					for (RequestCallback it : requestInterceptors)
						it.onRequest(httpClient, request, context);
				}
			}
	    });
	    
	    httpClient.addResponseInterceptor(new HttpResponseInterceptor() {

			@Override
			public void process(HttpResponse response, HttpContext context) {
				// The response estimate is taken before TrafficStats and the callbacks see the
				// response.
				if (logTraffic) {
					accountResponse(response);
				}
				
				TrafficStats.track(response);

				if (responseInterceptors != null) {
					for (ResponseCallback it : responseInterceptors)
						it.onResponse(httpClient, response, context);
				}
			}
	    });
    }
	
	 /**
	  * Every caller gets the same instance and shares its state and callback lists.
	  */
	 public static NetworkClient getInstance() {
	        return HttpClientHolder.instance;
	 }
	 
	 /**
	  * Spaces are escaped before the request is built, and execute then validates the URL.
	  */
	 public HttpResponse get(String url) throws IOException, AuthenticationException {
		 final String urlNormalized = normalizeUrl(url);
		 final HttpGet request = new HttpGet(urlNormalized);
		 return execute(urlNormalized, request);
	 }
	 
	 /**
	  * Sets headers, then the redirect flag, then runs the request. After an SSO failure flag from
	  * the server it releases the body and throws AuthenticationException; otherwise the caller
	  * owns the response entity.
	  */
	 private HttpResponse execute(String url, HttpRequestBase request) throws IOException, AuthenticationException {
			if (url == null) {
				throw new MalformedURLException("URL is null!");
		    }

		    if (!url.contains("http://") && !url.contains("https://")) {
		    	 throw new MalformedURLException("URL is malformed! {" + url + "}");
		    }
		    
		    if (AppConfig.debug) {
		    	DebugLog.logDebug("n7commons", "request : " + url);
		    }
		
		    try {
			    
			    HttpResponse response = null;
			    
			    if (userAgent != null) {
				    // Writes to the params object shared with the client, so the value persists.
				    HttpProtocolParams.setUserAgent(params, userAgent);
			    }

			    if (username != null && password != null) {
					String basicScheme = username + ":" + password;
					// The value is Basic followed by Base64 of user:password, built from the
					// platform default charset bytes.
					request.setHeader("Authorization", "Basic " + Base64Encoder.encode(basicScheme.getBytes()));
			    }
			    
			    // Carries the URL after space escaping.
			    request.setHeader("X-Original-Url", url);
			    request.setHeader("X-N7App-Version", "3");
			    
			    if (noCache) {
				    request.setHeader("Cache-Control", "no-cache");
				    request.setHeader("Pragma", "no-cache");
			    }
			    
			    if (extraHeaders != null) {
			    	Set<String> keys = extraHeaders.keySet();
			    	if (keys != null && keys.size() > 0) {
			    		for (String key : keys) {
			    			String value = extraHeaders.get(key);
							request.setHeader(key, value);
						}
			    	}
			    }
			    
				// Set on the client's params on every call, so the latest handleRedirects value
				// wins.
				httpClient.getParams().setParameter("http.protocol.handle-redirects", handleRedirects);
				
				// Finally execute
				response = httpClient.execute(request, httpContext);
				
				// Check for AUTH error for SSO service, if failed - throw exception here
				final Header authFail = response.getFirstHeader("X-N7-ERROR");
				
				// Any other value of this header passes through as a normal response.
				if (authFail != null && authFail.getValue().equals("SSO-Authorization-Failed")) {
					// Release the entity before failing
					HttpEntityUtils.consumeQuietly(response.getEntity());
					throw new AuthenticationException("SSO not authorized!");
				}
				
				return response;
			} catch (IllegalArgumentException e) {
				// Any IllegalArgumentException during setup or execution is reported as a
				// malformed URL, and its cause is dropped.
				throw new MalformedURLException("URL is malformed!");
			} catch (IllegalStateException e) {
				// IllegalStateException becomes a plain IOException that keeps only the message.
				throw new IOException(e.getMessage());
			}
	}
	 
	 
	/**
	 * Only spaces are escaped, so a b.png becomes a%20b.png, and other characters reach HttpGet
	 * unchanged.
	 */
	private String normalizeUrl(String url) throws IOException {
		if (url != null) {
    		final String urlEscaped = url.replaceAll(" ", "%20");
    		return urlEscaped;
		} else {
			throw new IOException("Url is null!");
		}
	}
	 
	/**
	 * Estimates wire size as the status line plus CRLF, each header plus colon, space and CRLF,
	 * the blank line, the body length and a fixed 170. For example, a 15-character status, one
	 * 20+10 header and a 100-byte body give 17+34+2+100+170 = 323.
	 */
	private void accountResponse(HttpResponse response) {
		int size = 0;
		
		String statusLine = response.getStatusLine().toString();
		
		size += statusLine.length() + 2;
		
		Header[] headers = response.getAllHeaders();
		
		for(Header h : headers) {
			String headerName = h.getName();
			String headerValue = h.getValue();
			
			size += headerName.length() + headerValue.length() + 2 + 2;  
		}
		
		size += 2; //CRLF
		
		if (response.getEntity() != null) {
			// An unknown length is reported as -1, which lowers the sum by one, and the long is
			// narrowed into the int total.
			size += response.getEntity().getContentLength();
		}
		
		size += 170;
		
		responseBytes += size;
	}
	
	/**
	 * Uses the same line and header arithmetic as responses plus fixed additions of 54 and 182,
	 * and never counts the body.
	 */
	private void accountRequest(HttpRequest request) {
		int size = 0;
		
		String statusLine = request.getRequestLine().toString();
		
		size += statusLine.length() + 2;
		
		Header[] headers = request.getAllHeaders();
		
		for(Header h : headers) {
			String headerName = h.getName();
			String headerValue = h.getValue();
			
			size += headerName.length() + headerValue.length() + 2 + 2;  
		}
		
		size += 2; //CRLF
		
		size += 54;		
		
		size += 182;
		
		requestBytes += size;
	}

}
