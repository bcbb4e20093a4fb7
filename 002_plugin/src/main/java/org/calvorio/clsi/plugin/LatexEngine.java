package org.calvorio.clsi.plugin;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessControlException;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

public class LatexEngine extends Applet {
	private static final long serialVersionUID = 0L;
	
	private static String homePath = null;
	private MonitorProcess monitor;

	public JSObject Win;
	public JSObject Component;
	
	public void init() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) { }
		
		Win = JSObject.getWindow(this);
		// The page must supply getClsiEngine; a null result leaves the applet inactive with no
		// monitor started.
		Component = (JSObject) Win.call("getClsiEngine");
		
		if (Component == null) {
			System.out.println("A required JavaScript component is unavailable or has not yet loaded. ");
			System.out.println("Entering inactive state.");
			return;
		}
		
		System.out.println("Detected JavaScript component.");
		System.out.println("Entering active state.");
		
		if (hasFullPermissions()) {
			// Inform caller that this instance is ready.
			Component.call("onReady");
			
			// Start the main loop.
			monitor = new MonitorProcess(this);
			new Thread(monitor).start();
		} else {
			// A sandbox was detected.
			// Inform the caller that this instance is dormant awaiting full permissions.
			Component.call("onSandboxDetected");
		}
	}

	/**
	 * A sandboxed applet gets an AccessControlException when connecting to another host, so a
	 * completed connect counts as full permissions. Any other failure also yields false.
	 */
	private boolean hasFullPermissions() {
		BufferedReader reader = null;
		boolean hasPermissions = false;
		try {
    		HttpURLConnection.setFollowRedirects(true);
            URL url = new URL("http://www.compileserver.example/");
            
            HttpURLConnection webConnection =
                (HttpURLConnection) url.openConnection();
            
            webConnection.setUseCaches(false);
            webConnection.setDoOutput(true);
            webConnection.connect();
            hasPermissions = true;
        } catch (AccessControlException x) {
        	System.out.println("Applet is running inside sandbox.");
        } catch (Exception x) {
        	x.printStackTrace();
        } finally {
        	try {
        		if (reader != null)
        			reader.close();
        	} catch (IOException x) {}
        }
		
		return hasPermissions;
	}

	public void destroy() {
	}
	
	public static String getHomeFolderPath() {
		// The cached folder is reused only while it still exists as a directory; otherwise the
		// user is asked again.
		if (homePath != null) {
			File home = new File(homePath);
			if (home.exists() && home.isDirectory()) {
				return homePath;
			}
		}
		
		JFileChooser c = new JFileChooser();
		c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		c.setMultiSelectionEnabled(false);
		c.setDialogTitle("Select the folder into which downloaded files should be saved");
		// Blocks on a modal dialog. On cancel the earlier homePath is kept, and it is recreated
		// below if it still names a path.
		int rVal = c.showOpenDialog(null);
		if(rVal == JFileChooser.APPROVE_OPTION) {
			String folder = c.getSelectedFile().getAbsolutePath();
			if (folder.equals(""))
				folder = null;
			homePath = folder;
		}
		
		// No folder was chosen.
		if (homePath == null)
			return null;
		
		File home = new File(homePath);
		// mkdir creates only the last level of the path, and its result is not checked.
		if (!home.exists() || !home.isDirectory())
			home.mkdir();
		
		return homePath;
	}

	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) { }

		new LatexEngine().init();
	}
}
