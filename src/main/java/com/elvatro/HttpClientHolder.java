/*
 * Holds the NetworkClient singleton, which is built when this class is first loaded.
 */
package com.elvatro;

class HttpClientHolder 
{
	 public static final NetworkClient instance = new NetworkClient();
}
