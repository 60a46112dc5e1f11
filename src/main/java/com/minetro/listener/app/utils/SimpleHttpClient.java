/*
 * Thin wrapper over Apache HttpClient GET requests, which builds a new DefaultHttpClient for each
 * call through getEntity. send and getStream return without reading the body. getReader decodes
 * gzip, and getPage reads the whole body into a string. getGReader hands its token to getEntity
 * through the thread-local gAuth. The try variants turn failures into false or null.
 */
package com.minetro.listener.app.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class SimpleHttpClient {
	private static final int BUFSIZE = 2048;
	/**
	 * Kept per thread. It is consumed by the very next request of that thread, and getGReader
	 * clears it however its request ends.
	 */
	private static final ThreadLocal<String> gAuth = new ThreadLocal<String>();
	
	/**
	 * Always asks for gzip. With a non-empty token on the calling thread, it adds a GoogleLogin
	 * Authorization header, sets User-Agent to "gzip" and removes the token.
	 */
	private static HttpResponse getEntity(String url)
			throws ClientProtocolException, IOException {
		
		HttpClient client = new DefaultHttpClient();
		HttpUriRequest request = new HttpGet(url);
		
		if (gAuth.get() != null && !gAuth.get().equals("")) {
			request.setHeader("User-Agent", "gzip");
			request.addHeader("Authorization", "GoogleLogin auth=" + gAuth.get());
			gAuth.remove();
		}		
		request.addHeader("Accept-Encoding", "gzip");
		
		HttpResponse response = client.execute(request);
		return response;
	}

	public static void send(String url) throws ClientProtocolException, IOException {
		getEntity(url);
	}
	
	/**
	 * True whenever execute returns, whatever the HTTP status code.
	 */
	public static boolean trySend(String url) {
		boolean ret = true;
		
		try {
			send(url);
		} catch (Exception e) {
			ret = false;
		}	
		return ret;
	}
	
	public static InputStream getStream(String url) throws ClientProtocolException,
	IOException {
		// Returns the raw body; unlike getReader, nothing here decodes a gzip response.
		return getEntity(url).getEntity().getContent();
	}
	
	public static BufferedReader getReader(String url) throws ClientProtocolException, IOException {
		
		HttpResponse hr = getEntity(url);
		InputStream instream = hr.getEntity().getContent();
		
		Header contentEncoding = hr.getFirstHeader("Content-Encoding");

		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase(
				"gzip")) {
			instream = new GZIPInputStream(instream);
		}	    
		// getContentLength is -1 when the length is unknown. A length from 1 to 2047 gets 32 extra
		// chars, e.g. 500 gives 532; anything else uses 2048.
		int size = (int) hr.getEntity().getContentLength();

		if(BUFSIZE > size && size>0){
			size += 32;
		}
		else {
			size = BUFSIZE;
		}
		return new BufferedReader(new InputStreamReader(instream), size);
	}
	
	/**
	 * Failures are printed and give "".
	 */
	public static String getGReader(String url, String auth) {
		
		gAuth.set(auth);
		String ret = "";
		
		try {
			ret = getPage(url);
		} catch (ClientProtocolException e) {			
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		} finally {
			gAuth.remove();
		}
		
		return ret;
	}
	
	public static String getPage(String url) throws ClientProtocolException,
	IOException {
		StringBuffer sb = new StringBuffer("");
		String nl = System.getProperty("line.separator");

		BufferedReader in = null;

		try {
			in = getReader(url);

			while (true) {
				String line = in.readLine();
				if (line == null) {
					break;
				}
				// Every line, the last included, ends with the platform separator, whatever line
				// endings the server sent.
				sb.append(line + nl);
			}

			String page = sb.toString();
			
			return page;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// Safely ignore, nothing we can do about this
				}
			}
		}
	}
	
	/**
	 * Returns null on any failure, unlike getGReader's "".
	 */
	public static String tryPage(String url) {
		String tmp = null;
		
		try {
			tmp = getPage(url);
		} catch (Exception e) {
			// Safely ignore
		}
		
		return tmp;
	}
}
