/*
 * Hook run by NetworkClient's request interceptor for each outgoing request, receiving the client
 * and the context.
 */
package com.elvatro;

import org.apache.http.HttpRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public interface RequestCallback {
	void onRequest(DefaultHttpClient httpClient, HttpRequest request, HttpContext context);
}
