/*
 * Starts the local compile server on its own, without the applet, on an OS-chosen free port and
 * prints the secret service URL that clients must use.
 */
package org.calvorio.clsi.plugin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class Server {
	public static void main(String[] args) throws IOException {
    	InetSocketAddress addr = new InetSocketAddress(0);
    	HttpServer server = HttpServer.create(addr, 0);
    	int port = server.getAddress().getPort();
    	// Fixed site root passed on to each CompilerProcess instead of a folder chosen by the
    	// user.
    	LatexHttpHandler handler = new LatexHttpHandler(port, "c:\\Program Files\\LaTeX Lab\\");
    	server.createContext("/", handler);
    	server.setExecutor(Executors.newCachedThreadPool());
    	server.start();
    	System.out.println("Server is running on " + handler.getServicePath());
	}
}
