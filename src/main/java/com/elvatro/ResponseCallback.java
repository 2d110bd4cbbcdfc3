/*
 * Hook run by NetworkClient's response interceptor for each incoming response, receiving the
 * client and the context.
 */
package com.elvatro;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public interface ResponseCallback {
	void onResponse(DefaultHttpClient httpClient, HttpResponse response, HttpContext context);
}
