package org.calvorio.clsi.plugin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

import org.calvorio.clsi.protocol.ClsiServiceCompileRequest;
import org.calvorio.clsi.protocol.ClsiServiceFormatException;

public class LatexHttpHandler implements HttpHandler {
	private int port;
	/**
	 * Secret path segment made in the constructor; every accepted URL must begin with "/" plus
	 * this value, so clients need the URLs handed out by the getters.
	 */
	private String sig;
	private String siteRoot;
	/**
	 * Maps web paths such as "/out/doc.pdf" to what should be served; a concurrent map because
	 * compile callbacks write it while GET requests on other server threads read it.
	 */
	private ConcurrentHashMap<String, HttpContent> content;
	
	public LatexHttpHandler(int port, String siteRoot) {
		this.port = port;
		this.siteRoot = siteRoot;
		
		content = new ConcurrentHashMap<String, HttpContent>();
		
		SecureRandom random = new SecureRandom();
		// A random 130-bit number written in base 32, giving at most 26 characters.
		sig = new BigInteger(130, random).toString(32);
	}
	
	public String getRootPath() {
		return "http://localhost:" + port + "/" + sig;
	}
	
	public String getServicePath() {
		return getRootPath();
	}
	
	public String getAsyncPath() {
		// Trailing slash so that appending an output name yields the "/out/<name>" path the
		// compile callbacks register.
		return getRootPath() + "/out/";
	}
	
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// Retrieve request parameters
		String requestMethod = exchange.getRequestMethod();
		String clientIp = exchange.getRemoteAddress().getAddress().getHostAddress();

		// Output request log info
		System.out.println("Received " + requestMethod + " request for " + exchange.getRequestURI().getPath() + " from " + clientIp);
		
		// Validate request origin (localhost only)
		if(!clientIp.equals("127.0.0.1")) {
			exchange.sendResponseHeaders(401, 0);
			exchange.getResponseBody().close();
			return;
		}
		
		// Validate request target
		if(requestMethod.equalsIgnoreCase("GET")) {
			String contentPath = exchange.getRequestURI().getPath();
			if(!contentPath.startsWith("/" + sig)) {
				exchange.sendResponseHeaders(401, 0);
				exchange.getResponseBody().close();
				return;
			}
			else {
				// Drops the leading slash and secret so only the map key remains, e.g.
				// "/abc/out/x.pdf" with sig "abc" gives substring(4) = "/out/x.pdf".
				contentPath = contentPath.substring(sig.length() + 1);
			}
			
			HttpContent entry = content.get(contentPath);
			if(entry != null)	{
				
				switch(entry.getSource()) {
					case FILE:
						File rvFile = new File(entry.getValue());
						if(rvFile.exists()) {
							Headers responseHeaders = exchange.getResponseHeaders();
							responseHeaders.set("Content-Type", entry.getContentType());
							// Length 0 selects chunked encoding, so the file size need not be
							// known before streaming.
							exchange.sendResponseHeaders(200, 0);
							OutputStream responseBody = exchange.getResponseBody();
	
							// Preprare streams and buffers
							FileInputStream fileStream = new FileInputStream(rvFile);
							byte[] buffer = new byte[1024];
							
							// Copy file to response stream
							int read;
							// The finally block closes the file even if writing to the client
							// fails midway.
							try {
								while( (read = fileStream.read(buffer)) >= 0) {
									responseBody.write(buffer, 0, read);
								}
							}
							finally {
								// Close streams
								fileStream.close();
							}
							responseBody.close();
						}
						else {
							exchange.sendResponseHeaders(404, 0);
							exchange.getResponseBody().close();
						}
						break;
					case STRING:
						Headers responseHeaders = exchange.getResponseHeaders();
						responseHeaders.set("Content-Type", entry.getContentType());								
						exchange.sendResponseHeaders(200, 0);
						OutputStream responseBody = exchange.getResponseBody();
						
						// Write the string content directly
						responseBody.write(entry.getValue().getBytes());
						
						// Close stream and exit method
						responseBody.close();
						break;
				}
				
			}
			else {
				exchange.sendResponseHeaders(404, 0);
				exchange.getResponseBody().close();
			}
		}
		else if(requestMethod.equalsIgnoreCase("POST")) {
			String servicePath = exchange.getRequestURI().getPath();
			if(!servicePath.startsWith("/" + sig)) {
				exchange.sendResponseHeaders(401, 0);
				exchange.getResponseBody().close();
				return;
			}
			
			// Cleared before the body is parsed, so earlier outputs stop being served even when
			// this request turns out malformed.
			content.clear(); // Clear all existing content on each new compilation request
			
			OutputStream responseBody = exchange.getResponseBody();
			
			// Read entire request
			String req = read(exchange.getRequestBody());
			req = URLDecoder.decode(req, "UTF-8");
			// Removes the 8-character "request=" form field prefix left after URL decoding, so
			// parse receives only the field value.
			if(req.startsWith("request")) { req = req.substring(8); }
			
			try	{
				// Parse compile request
				ClsiServiceCompileRequest clsiReq;
				clsiReq = ClsiServiceCompileRequest.parse(req);
				
				// Launch a new compiler process
				CompilerProcess compiler = new CompilerProcess(siteRoot, clsiReq, new CompilerProcess.CompilerFileOutputHandler() {
					@Override
					public String onFileOutput(File outputFile, String mimeType) {
						// Only the file's name is used as the key, so two outputs with the same
						// name overwrite each other's entry.
						String webPath = "/out/" + outputFile.getName();
						
						// Register output file for serving
						content.put(webPath, new HttpContent(HttpContent.HttpContentSource.FILE, 
								outputFile.getPath(), mimeType));
						
						// Output async URL for the file
						return getRootPath() + webPath;
					}

					@Override
					public String onFileOutput(String contents, String name, String mimeType) {
						String webPath = "/out/" + name;
						
						// Register output content for serving
						content.put(webPath, new HttpContent(HttpContent.HttpContentSource.STRING, 
								contents, mimeType));
						
						// Output async URL for the content
						return getRootPath() + webPath;
					}
				});
				compiler.execute();
			}
			catch(ClsiServiceFormatException e) {
				e.printStackTrace();
				// A malformed request gets 500 with an empty body and registers no new content,
				// since the map was already cleared.
				exchange.sendResponseHeaders(500, 0);
				exchange.getResponseBody().close();
				return;
			}
			
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/html");
			// The success reply carries only headers and an empty body; outputs are fetched
			// afterwards by GET on their /out/ URLs.
			exchange.sendResponseHeaders(200, 0);
			
			responseBody.close();
		}
	}
	
	/**
	 * Reads the whole stream as UTF-8 into a string, 1024 chars at a time, and closes it once the
	 * reader returns -1 at end of stream.
	 */
	private String read(InputStream stream) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[1024];
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		int read;
		while( (read = reader.read(buffer)) >= 0) {
			sb.append(buffer, 0, read);
		}
		stream.close();	
		return sb.toString();
	}
	
	/**
	 * One servable entry: for FILE the value is a disk path opened at request time, for STRING the
	 * value itself is the body; the content type goes into the Content-Type header.
	 */
	public static class HttpContent {
		public enum HttpContentSource {
			FILE,
			STRING
		}
		
		private HttpContentSource source;
		private String value;
		private String contentType;
		
		public HttpContent(HttpContentSource source, String value, String contentType) {
			super();
			this.source = source;
			this.value = value;
			this.contentType = contentType;
		}
		
		public HttpContentSource getSource() {
			return source;
		}
		public void setSource(HttpContentSource source) {
			this.source = source;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public String getContentType() {
			return contentType;
		}
		public void setContentType(String contentType) {
			this.contentType = contentType;
		}
	}
}
