/*
 * Builds a URL query string of key=value pairs joined by '&'. Values are URL-encoded with the
 * given charset, and pairs appear in HashMap iteration order. For example, {"q": "a b"} with UTF-8
 * gives "q=a+b". With null params, getQuery returns null; with an empty map it returns "".
 */
package com.renlavel.mcgl.query;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class QueryBuilder {

	private String query;


	public QueryBuilder(HashMap<String, String> params, String enc) throws UnsupportedEncodingException {
		if(params != null) this.buildQuery(params, enc);
	}

	public String getQuery() {
		return this.query;
	}

	private void buildQuery(HashMap<String, String> params, String enc) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		String keys[] = params.keySet().toArray(new String[params.size()]);

		for(String key : keys) {
			sb.append(key + "=");
			// Only the value is encoded and the key is appended as given.
			sb.append(URLEncoder.encode(params.get(key), enc));
			sb.append("&");
		}

		// remove the trailing '&' (nothing to remove for an empty map)
		if(sb.length() > 0) sb.deleteCharAt(sb.length() - 1);

		this.query = sb.toString();
	}

}
