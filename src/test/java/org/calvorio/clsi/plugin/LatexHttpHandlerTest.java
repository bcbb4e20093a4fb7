/*
 * Runs a LatexHttpHandler on an HttpServer set up as LatexEngine.init sets it up, over a temporary
 * home folder, and checks it through real HTTP. Compile requests are posted to the service path,
 * and results are read from response.xml and the file URLs it lists. Status codes are the checks
 * for refused requests and missing files.
 */
package org.calvorio.clsi.plugin;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LatexHttpHandlerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	
	private HttpServer server;
	private LatexHttpHandler handler;
	
	@Before
	public void startService() throws IOException {
		server = HttpServer.create(new InetSocketAddress(0), 0);
		// The home path ends in a slash, the form init produces when it normalises the chosen
		// folder.
		handler = new LatexHttpHandler(server.getAddress().getPort(), tmp.getRoot() + "/site/");
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}
	
	@After
	public void stopService() {
		server.stop(0);
	}
	
	@Test
	public void compilesResourcesGivenInlineAndByUrl() throws IOException {
		// A second loopback server serves the resource given by URL. It is stopped once the POST
		// has returned, so the test expects the download to finish within that request.
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/one.tex", exchange -> {
			byte[] body = "Text from a URL.".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		files.start();
		try {
			assertEquals(200, post(compileRequest("\\input{chapters/one}",
					"<resource path=\"chapters/one.tex\" url=\"http://127.0.0.1:" + files.getAddress().getPort() + "/one.tex\"/>")));
		}
		finally {
			files.stop(0);
		}
		String response = body(handler.getAsyncPath() + "response.xml");
		assertTrue(response, response.contains("<status>success</status>"));
		
		HttpURLConnection pdf = open(fileUrl(response, "pdf"));
		assertEquals("application/pdf", pdf.getContentType());
		// ISO-8859-1 maps each byte to one character, so the first bytes of the PDF can be
		// compared with "%PDF".
		assertTrue(new String(pdf.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		assertEquals("text/plain", open(fileUrl(response, "log")).getContentType());
	}
	
	@Test
	public void failedCompileAndBadRequest() throws IOException {
		assertEquals(200, post(compileRequest("\\input{missing}", "")));
		String response = body(handler.getAsyncPath() + "response.xml");
		assertTrue(response, response.contains("<status>failure</status>"));
		String log = fileUrl(response, "log");
		assertTrue(body(log).contains("missing"));
		
		// Not a compile request: 500, and the outputs of the compile before are gone
		assertEquals(500, post("request=" + URLEncoder.encode("<compile/>", "UTF-8")));
		assertEquals(404, status(log));
		assertEquals(404, status(handler.getAsyncPath() + "response.xml"));
	}
	
	@Test
	public void getServesOnlyThePrefixToLocalClients() throws IOException {
		int port = server.getAddress().getPort();
		// The test expects 401 when the URL does not begin with the async path as handed out, even
		// on the same port, and 404 for an unknown file under it.
		assertEquals(401, status("http://127.0.0.1:" + port + "/out/response.xml"));
		assertEquals(404, status(handler.getAsyncPath() + "unknown.pdf"));
		assertEquals(401, status(handler.getAsyncPath().replace("localhost", "[::1]") + "unknown.pdf"));
	}
	
	@Test
	public void serverMainPrintsAServiceUrlThatAnswers() throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured to read the address that Server.main prints, and restored in
		// finally even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Server.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		// The printed line minus its fixed prefix is the base URL; a missing file under /out/ must
		// answer 404.
		String url = printed.toString().trim().replace("Server is running on ", "");
		assertEquals(404, status(url + "/out/none"));
	}
	
	private String compileRequest(String body, String moreResources) {
		return "<compile><resources><resource path=\"main.tex\"><![CDATA[\\documentclass{article}"
				+ "\\begin{document}" + body + "\\end{document}]]></resource>" + moreResources + "</resources></compile>";
	}
	
	private int post(String request) throws IOException {
		HttpURLConnection connection = open(handler.getServicePath());
		connection.setDoOutput(true);
		try(OutputStream out = connection.getOutputStream()) {
			// Anything not already in the form field is URL-encoded into it, e.g. "<a/>" becomes
			// "request=%3Ca%2F%3E".
			out.write((request.startsWith("request=") ? request
					: "request=" + URLEncoder.encode(request, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		return connection.getResponseCode();
	}
	
	private static String fileUrl(String response, String type) {
		// Finds the first url attribute followed directly by the given type, as in url="…"
		// type="pdf"; any other attribute order would not match.
		Matcher file = Pattern.compile("url=\"([^\"]+)\" type=\"" + type + "\"").matcher(response);
		assertTrue(response, file.find());
		return file.group(1);
	}
	
	private static HttpURLConnection open(String url) throws IOException {
		return (HttpURLConnection)new URL(url).openConnection();
	}
	
	static int status(String url) throws IOException {
		// getResponseCode returns error codes too; a refused connection throws ConnectException
		// instead, which LatexEngineTest relies on.
		return open(url).getResponseCode();
	}
	
	private static String body(String url) throws IOException {
		try(InputStream in = open(url).getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
