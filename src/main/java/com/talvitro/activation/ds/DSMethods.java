/*
 * Asks the registration service, over HTTP GET, for the registration tied to a token and a device
 * ID, and maps its JSON reply to a RegInfo of premises, device and OIB strings.
 */
package com.talvitro.activation.ds;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DSMethods {
	
	public static class RegInfo{
		public String oib;
		public String pp;
		public String nu;
	}
	
	/**
	 * Both values are URL-encoded because they become path segments. A reply with result uses only
	 * its first element's fields; a reply with error, or with neither key, throws.
	 */
	public static RegInfo ProvjeriRegistraciju(String j_token, String deviceID) throws Exception{
		String encT = URLEncoder.encode(j_token, "UTF-8"), encDid = URLEncoder.encode(deviceID, "UTF-8");
		
		String providerAddr = DSParams.getBaseAddr() + "/ProvjeriRegistraciju/" + encT + "/" + encDid;
		
		HttpClient client = new DefaultHttpClient();
		HttpUriRequest httpReq = new HttpGet(providerAddr);
		
		HttpResponse response = client.execute(httpReq);
		HttpEntity ent = response.getEntity();
		
		InputStream stream = ent.getContent();
		
		JSONObject jso = new JSONObject(getJSON(stream));
		
		if (jso.has("result")){
			JSONArray resArray = jso.getJSONArray("result");
			JSONObject fields = resArray.getJSONObject(0).getJSONObject("fields");
			
			RegInfo regInfo = new RegInfo();
			regInfo.pp = fields.getString("PP");
			regInfo.nu = fields.getString("NU");
			regInfo.oib = fields.getString("OIB");
			
			return regInfo;
		} else if (jso.has("error")){
			String error = jso.getString("error");
	    	
			throw new Exception("Greška prilikom provjere autentifikacijskog koda - " + error + ".");
		}
		
	    throw new Exception("Nepoznata greška.");
	}
	
	public static String getJSON(InputStream is){
	    @SuppressWarnings("resource")
		Scanner s = new Scanner(is).useDelimiter("\\A");
	    
	    // The \\A delimiter matches only at the start of input, so the whole stream becomes one
	    // token; an empty stream yields an empty string, which JSONObject then rejects.
	    return s.hasNext() ? s.next() : ""; 
	}
}
