/*
 * Posts a SOAP envelope over HTTP to a fixed URI with a fixed SOAPAction and parses the reply with
 * XOM. sendRequest stores the raw response and the parsed document in fields, so getResponse,
 * getDocument and getBody read the result of the latest call and must come after it. An optional
 * CustomErrorListener turns a 5xx reply document into an exception message. getSadrzaj then takes
 * the payload element out of a parsed envelope's Body.
 */
package com.calnetra;

import com.jalrenix.FiskalParams;
import com.xml.fiskal.FiskalUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class SoapHttp {
	
	private HttpResponse response = null;
	private nu.xom.Document document = null;
	private String uri;
	private String action;
	private CustomErrorListener errorListener = null;
	
	/**
	 * Called only for 5xx replies. It may receive a null document when the reply had no body, and
	 * a null or empty return falls back to the status line message.
	 */
	public interface CustomErrorListener {
		public String response5xx(Document response);
	}

	public SoapHttp(String uri, String action) {
		this.uri = uri;
		this.action = action;
	}
	
	public HttpResponse getResponse() {
		return this.response;
	}
	
	public nu.xom.Document getDocument() {
		return this.document;
	}
	
	public void setCustomErrorListener(CustomErrorListener l) {
		this.errorListener = l;
	}

	/**
	 * Returns the raw XML response
	 * @throws IOException
	 */
	public String getBody() throws IOException {
		// Requires a prior sendRequest, because response is null until then.
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			return EntityUtils.toString(entity);
		}
		return null;
	}
	
	public nu.xom.Document getDocument(HttpResponse response) {
		Builder parser = new Builder();
		nu.xom.Document doc = null;
		try {
			// Any failure, including a missing entity or malformed XML, is printed and yields null
			// rather than an exception.
			doc = parser.build(response.getEntity().getContent());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	public Document sendRequest(SoapEnvelope soapData) throws ClientProtocolException, IOException, ParsingException {
		Document doc = null;
		// Cleared first so that a call that throws before a reply arrives leaves nothing from the
		// previous reply visible through the getters.
		response = null;
		document = null;
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		
		// Postavljanje timeout-a na spajanje
		int timeoutConnection = FiskalUtil.CONNECTION_TIMEOUT;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);

		// Postavljanje timeout-a za dohvat podataka
		int timeoutSocket = FiskalUtil.SOCKET_TIMEOUT;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Allows up to 100 pooled connections and waits at most 30 seconds to obtain one from the
		// manager.
		ConnManagerParams.setMaxTotalConnections(httpParameters, 100);
		ConnManagerParams.setTimeout(httpParameters, 30 * 1000);

		HttpPost post = new HttpPost(uri);

		HttpEntity he = new ByteArrayEntity(soapData.toXMLWithEncoding()
				.getBytes());
		post.setEntity(he);

		post.addHeader("SOAPAction", action);
		post.addHeader("Content-Type", "application/soap+xml");

		// A new connection manager and a new client are built on every call, so no pool is shared
		// between requests.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				httpParameters, FiskalParams.getScheme());

		DefaultHttpClient httpclient = new DefaultHttpClient(cm, httpParameters);

		response = httpclient.execute(post);

		// get the response, buffered so that getBody can still read it after the parse below
		HttpEntity resEntity = response.getEntity();
		if (resEntity != null) {
			resEntity = new BufferedHttpEntity(resEntity);
			response.setEntity(resEntity);
		}
		if (resEntity != null) {
			Builder parser = new Builder();
			try {
				// Only ValidityException is caught here; other ParsingException subtypes propagate
				// to the caller, even when the reply is a 5xx.
				doc = parser.build(resEntity.getContent());
				this.document = doc;
			} catch (ValidityException e) {
				e.printStackTrace();
			}
		}

		// response and document stay set when this throws, so the caller can still inspect the
		// failed reply. For example, with no listener, a 503 with reason phrase "Service
		// Unavailable" gives "Error 503. Service Unavailable".
		if (response.getStatusLine().getStatusCode() >= 500
				&& response.getStatusLine().getStatusCode() < 600) {
			String message = "";
			
			if(this.errorListener != null) {
				message = this.errorListener.response5xx(doc);
			}
			if(message == null || message.isEmpty()) {
				message = "Error " + response.getStatusLine().getStatusCode() + ". " + response.getStatusLine().getReasonPhrase();
			}
			throw new ClientProtocolException(message);
		}

		return doc;
	}
	
	public Element getSadrzaj(Element e) {
		// Returns the first child element of the envelope's Body. Returns null when there is no
		// Body in the SOAP envelope namespace or when the Body has no child elements.
		Element body = e.getFirstChildElement("Body", "http://schemas.xmlsoap.org/soap/envelope/");
		Elements children = null;
		Element r = null;
		
		if(body != null) {
			children = body.getChildElements();
			if (children.size() > 0) {
				r = children.get(0);
			}
		}
		
		return r;
	}
	
	private String inputStreamToString(InputStream inputStream) {
		BufferedReader bReader = new BufferedReader(new InputStreamReader(
				inputStream));
		String line = "";
		String response = "";
		try {
			while ((line = bReader.readLine()) != null) {
				response += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}
}
