package org.calvorio.clsi.plugin;

import com.sun.net.httpserver.HttpServer;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.AccessControlException;
import java.util.concurrent.Executors;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

import org.calvorio.clsi.protocol.ClsiServiceCancellationException;

/**
 * Applet that runs a local CLSI HTTP service and reports back to the page's JavaScript component
 * through onReady, onError or onSandboxDetected.
 */
public class LatexEngine extends Applet {
	private static final long serialVersionUID = 0L;

	// The selected CLSI engine base path, if one is selected
	private static String homePath = null;
	
	// Variables that store the engine's state
	private LatexHttpHandler latexHandler;
	private HttpServer latexServer;
	private MonitorProcess monitor;
	
	public JSObject Win; // JSObject that refers to the Javascript invoking the applet
	public JSObject Component;
		
	// Method executed to initialize the engine
	@Override
	public void init() {
		try {
	        // Try to enforce OS' native look and feel
	        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    }	      
	    catch (Exception e) { /* Don't care */ }
		
        // Check whether this deployment method's engine was loaded
        // If it wasn't, enter inactive mode
		String homePath;
        Win = JSObject.getWindow(this);
        // The page must define getClsiEngine; a null result leaves the applet inactive, with no
        // server started.
        Component = (JSObject)Win.call("getClsiEngine");
        if(Component == null) {
            System.out.println("A required JavaScript component is unavailable or has not yet loaded. ");
            System.out.println("Entering inactive state.");
        }
        else {
        	System.out.println("Detected JavaScript component.");
            System.out.println("Entering active state.");
            // Without full permissions no folder is chosen and no socket is opened; only
            // onSandboxDetected is reported.
            if(hasFullPermissions()) {
	        	try {
	        		homePath = getHomeFolderPath();
	        		// Normalise to forward slashes with a trailing slash, e.g. "C:\tex" becomes
	        		// "C:/tex/", so file names can be appended directly.
	        		homePath = homePath.replace("\\", "/");
	        		if(!homePath.endsWith("/")) { homePath += "/"; }
	        		
	        		// Launch service on a random free port
	            	InetSocketAddress addr = new InetSocketAddress(0);
	            	// Backlog 0 takes the system default; the real port is read back because port
	            	// 0 was requested.
	            	latexServer = HttpServer.create(addr, 0);
	            	int port = latexServer.getAddress().getPort();
	            	latexHandler = new LatexHttpHandler(port, homePath);
	            	latexServer.createContext("/", latexHandler);
	            	latexServer.setExecutor(Executors.newCachedThreadPool());
	            	latexServer.start();
	            	
	            	System.out.println("Server running on " + latexHandler.getRootPath());
	
	            	// If all goes well, notify the JS engine we're up
	            	Component.call("onReady", latexHandler.getServicePath(), latexHandler.getAsyncPath());
	            	
	            	// Start the main loop.
	            	monitor = new MonitorProcess(this);
	            	new Thread(monitor).start();
	        	}
	        	catch(ClsiServiceCancellationException ex) {
	        		// Let client know user cancelled file selection
	        		Component.call("onError", "User cancelled root folder selection.");
	        	}
	        	catch(IOException ex) {
	        		// Notify client of other I/O errors
	        		Component.call("onError", ex.getMessage());
	        	}
            }
            else {
            	// Notify client of sandbox environment
            	Component.call("onSandboxDetected");
            }
        }	   
        
	}
	
	/**
	 * Probes for permissions by opening an outbound connection. A sandboxed applet gets
	 * AccessControlException, and any other failure also returns false, so a network error reads
	 * the same as no permission.
	 */
	private boolean hasFullPermissions() {
		boolean hasPermissions = false;
		try {
			HttpURLConnection.setFollowRedirects(true);
			URL url = new URL("http://www.compile-host.example/");
			
			HttpURLConnection webConnection = (HttpURLConnection)url.openConnection();
			webConnection.setUseCaches(false);
			webConnection.setDoOutput(true);
			webConnection.connect();
			webConnection.disconnect();
			hasPermissions = true;
		}
		catch (java.security.AccessControlException ex) {
			System.out.println("Applet is running inside sandbox.");
		}
		catch (Exception ex) { ex.printStackTrace();  }
		return hasPermissions;
	}
	
	// Method executed when the engine is terminated
	@Override
	public void destroy() {
		if(latexServer != null) { latexServer.stop(0); }
	}
	
	// Helper method to either select the local home CLSI folder, or create it if it doesn't exist
	public static String getHomeFolderPath() throws ClsiServiceCancellationException {
		// A folder chosen earlier is reused while it still exists as a directory, so the dialog
		// appears only once per JVM.
		if(homePath != null) {
			File home = new File(homePath);
			if(home.exists() && home.isDirectory()) {
				return homePath;
			}
		}
		
		// Let the user choose the folder
		JFileChooser chooser = new JFileChooser(); 
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setDialogTitle("Select the folder into which downloaded files should be saved");
		int result = chooser.showOpenDialog(null);
		if(result == JFileChooser.APPROVE_OPTION) {
			String folder = chooser.getSelectedFile().getAbsolutePath();
			// An empty absolute path is stored as null.
			if(folder.equals("")) { folder = null; }
			homePath = folder;
		}
		// Cancelling is raised as an exception so init can send its own onError message.
		if(result == JFileChooser.CANCEL_OPTION) {
			throw new ClsiServiceCancellationException("User canceled out of the folder selection dialog.");
		}
		File home = new File(homePath);
		// A missing chosen folder is created as a single directory; mkdir does not create parent
		// directories.
		if(!home.exists() || !home.isDirectory()) {
			home.mkdir();
		}
		return homePath;
	}
	
	/**
	 * Starts the engine outside a browser; init still needs a JavaScript window.
	 */
	public static void main(String[] args) {
		try {
	        // Try to enforce OS' native look and feel
	        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    }	      
	    catch (Exception e) { /* Don't care */ }
		LatexEngine ApplicationInstance = new LatexEngine();
		ApplicationInstance.init();
	}
}
