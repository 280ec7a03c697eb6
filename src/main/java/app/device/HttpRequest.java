package app.device;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import logging.Logger2;

public class HttpRequest
{
	public HttpURLConnection                 connection;
	//request
	public String                            url;
	public String                            method;
	public String                            postbody;
	public final ArrayList<Header>           headers = new ArrayList<Header>();
	/**
	 * Both timeouts are in milliseconds: 30 * 1000 = 30 seconds.
	 */
	public int      						 connectTimeout = 30 * 1000;
	public int      						 readTimeout = 30 * 1000;
	public String							 inputCharset = "UTF-8";
	public String							 outputCharset = "UTF-8";

	//response
	public int								responseCode;
	
	//ssl stuff
	public String							protocol = "TLS";
	/**
	 * Each instance builds its own trust manager array when it is created.
	 */
	public TrustManager[] trustManagers = createTrustManagers();
	
	
	public static class Header
	{
		public String	name;
		public String	value;
	}
	
	/**
	 * Must run before configure, readResponse or writeBody, which all use connection.
	 */
	public final void openConnection() throws IOException, NoSuchAlgorithmException, KeyManagementException
	{      
		URL uri = new URL(url);
		this.connection = (HttpURLConnection)uri.openConnection();
		// An https address is checked through createTrustManagers, which logs each check.
		if (connection instanceof HttpsURLConnection) {
			SSLContext sslContext = SSLContext.getInstance(this.protocol);
			sslContext.init(null, this.trustManagers, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
		}
	}
	
	
	private static X509TrustManager platformTrustManager()
	{
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			for (TrustManager m : tmf.getTrustManagers()) {
				if (m instanceof X509TrustManager) {
					// The first X509TrustManager found is used.
					return (X509TrustManager) m;
				}
			}
		} catch (GeneralSecurityException e) {
			// Initialization failures surface as unchecked IllegalStateException, which can also
			// escape from constructing a HttpRequest.
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("no X509TrustManager available");
	}
	
	public static TrustManager[] createTrustManagers()
	{
		List<TrustManager> mgrlist = new ArrayList<TrustManager>();
		final X509TrustManager platform = platformTrustManager();
		// Every check is delegated to the platform manager after a log line. Its
		// CertificateException passes through unchanged.
		X509TrustManager tm = new X509TrustManager(){
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				Logger2.logInfo("i", "checkClientTrusted");
				platform.checkClientTrusted(chain, authType);
			}
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				Logger2.logInfo("i", "checkServerTrusted");
				platform.checkServerTrusted(chain, authType);
			}
			public X509Certificate[] getAcceptedIssuers(){
				return platform.getAcceptedIssuers();
			}
        };
		
		mgrlist.add(tm);
              
        return mgrlist.toArray(new TrustManager[mgrlist.size()]);
	}
	
	/**
	 * Must run before the connection connects, because HttpURLConnection rejects header and method
	 * changes after that.
	 */
	public final void configure() throws ProtocolException
	{
		//set the headers from request
		for (Header h : this.headers)
		{
			this.connection.setRequestProperty(h.name, h.value);
		}
		
		// Throws ProtocolException if method is not a method HttpURLConnection supports.
		this.connection.setRequestMethod(this.method);
		this.connection.setConnectTimeout(this.connectTimeout);
		this.connection.setReadTimeout(this.readTimeout);
		this.connection.setDoInput(true);
        
        String postbody = this.postbody;
        if (!TextUtils.isEmpty(postbody) && "POST".equals(this.method)) 
        {
            this.connection.setDoOutput(true);
        }
	}
	
	public final void disconnect() 
	{
        // Safe to call before openConnection or more than once.
        if (this.connection == null) {
            return;
        }
        this.connection.disconnect();
	}
	
	public final String readResponse() throws IOException
	{
        // Read the response.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), this.inputCharset));
        try {
        StringBuffer response = new StringBuffer();
        String line = null;
        // readLine strips line terminators, so the lines are joined with no separator.
        while ( null != (line = reader.readLine()) ) {
            response.append(line);
        }
        return response.toString();
        } finally {
            reader.close();
        }
	}
	
	public final void writeBody() throws IOException
	{
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(this.connection
                .getOutputStream(), this.outputCharset));
        writer.write(this.postbody);
        writer.flush();
	}
}
