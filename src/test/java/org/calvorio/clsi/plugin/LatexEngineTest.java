/*
 * Drives LatexEngine.init against a page that records every call made on it into a queue. Each
 * test aims the outbound permission probe at a local socket through the HTTP proxy properties. A
 * helper thread answers the folder dialog, because init blocks until it closes.
 */
package org.calvorio.clsi.plugin;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LatexEngineTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	
	private ServerSocket compileHost;
	private TestPage page = new TestPage();
	private LatexEngine engine = new LatexEngine();
	
	@Before
	public void pointTheCompileHostHere() throws Exception {
		// Port 0 takes any free loopback port; the backlog of 50 lets the probe's TCP connect
		// complete even though accept is never called.
		compileHost = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// With these proxy properties the probe's HttpURLConnection connects to compileHost
		// instead of the named host, so the probe's result depends only on whether this socket is
		// open.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + compileHost.getLocalPort());
		JSObject.page = page;
	}
	
	@After
	public void tearDown() throws Exception {
		compileHost.close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		JSObject.page = null;
	}
	
	@Test
	public void pageWithoutComponentStartsNothing() {
		page.component = false;
		engine.init();
		assertTrue(page.calls.isEmpty());
		engine.destroy();
	}
	
	@Test
	public void failedProbeReportsSandbox() throws Exception {
		// Closing the socket makes the probe's connect fail; hasFullPermissions turns any failure
		// into false, so init reports onSandboxDetected and opens no dialog.
		compileHost.close();
		engine.init();
		assertEquals("onSandboxDetected[]", page.calls.poll(5, TimeUnit.SECONDS));
	}
	
	@Test(timeout = 30000)
	public void chosenFolderIsCreatedAndServiceStarts() throws Exception {
		File folder = new File(tmp.getRoot(), "site");
		answerDialog(folder);
		engine.init();
		String[] paths = readyPaths();
		assertTrue(folder.isDirectory());
		// paths[1] is the async path, the second onReady argument; a 404 for an unknown file under
		// it shows that the server is listening.
		assertEquals(404, LatexHttpHandlerTest.status(paths[1] + "none"));
		// Chosen before and still there: no dialog this time
		assertEquals(folder.getPath(), LatexEngine.getHomeFolderPath());
		engine.destroy();
	}
	
	@Test(timeout = 30000)
	public void cancelledDialogReportsError() throws Exception {
		answerDialog(null);
		engine.init();
		assertEquals("onError[User cancelled root folder selection.]", page.calls.poll(5, TimeUnit.SECONDS));
	}
	
	@Test(timeout = 30000)
	public void destroyStopsTheService() throws Exception {
		answerDialog(tmp.getRoot());
		engine.init();
		String servicePath = readyPaths()[0];
		engine.destroy();
		try {
			LatexHttpHandlerTest.status(servicePath);
			fail("The service still answers.");
		}
		catch(ConnectException expected) { }
	}
	
	@Test(timeout = 30000)
	public void pageCallLoopStartsCompilesAndStopsOnJSException() throws Exception {
		answerDialog(tmp.getRoot());
		// getNextCall will answer in this order: an unknown call, two compiles, then a JSException
		// as if the page had been closed.
		page.nextCalls.add(new String[] { "bogus" });
		page.nextCalls.add(new String[] { "compile" });
		page.nextCalls.add(new String[] { "compile" });
		page.nextCalls.add(new JSException("The page was closed."));
		engine.init();
		readyPaths();
		assertEquals("getNextCall[]", page.calls.take());
		assertEquals("getNextCall[]", page.calls.take());
		assertEquals("onCompile[Hello LaTeX Lab!!]", page.calls.poll(5, TimeUnit.SECONDS));
		// The first compile is over, so the second starts too
		assertEquals("getNextCall[]", page.calls.take());
		assertEquals("onCompile[Hello LaTeX Lab!!]", page.calls.poll(5, TimeUnit.SECONDS));
		assertEquals("getNextCall[]", page.calls.take());
		// The loop is inactive: the page is asked nothing more
		assertNull(page.calls.poll(2500, TimeUnit.MILLISECONDS));
		engine.destroy();
	}
	
	private String[] readyPaths() throws InterruptedException {
		String ready = page.calls.poll(10, TimeUnit.SECONDS);
		assertTrue(ready, ready.startsWith("onReady["));
		// Strips "onReady[" (8 characters) and the final bracket, then splits on the ", " that
		// Arrays.toString puts between arguments; e.g. "onReady[a, b]" gives {"a", "b"}.
		return ready.substring(8, ready.length() - 1).split(", ");
	}
	
	// Approves the folder in the file chooser once it opens, or cancels it for null.
	private static void answerDialog(File folder) {
		// Checks all windows every 100 ms until a showing dialog holds a JFileChooser as its first
		// content component, which is the dialog that getHomeFolderPath opens.
		Thread answer = new Thread(() -> {
			while(true) {
				for(Window window : Window.getWindows()) {
					if(window.isShowing() && window instanceof JDialog
							&& ((JDialog)window).getContentPane().getComponent(0) instanceof JFileChooser) {
						JFileChooser chooser = (JFileChooser)((JDialog)window).getContentPane().getComponent(0);
						// The chooser is answered on the Swing event thread; approving or
						// cancelling returns from showOpenDialog, which lets init go on.
						SwingUtilities.invokeLater(() -> {
							if(folder == null) { chooser.cancelSelection(); return; }
							chooser.setSelectedFile(folder);
							chooser.approveSelection();
						});
						return;
					}
				}
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		});
		// As a daemon, the thread does not keep the JVM alive if no dialog ever opens.
		answer.setDaemon(true);
		answer.start();
	}
	
	/**
	 * The page: its window answers getClsiEngine with itself as the component, records each call
	 * made on it, and answers getNextCall from nextCalls (a String[] as an array, a JSException
	 * thrown).
	 */
	static class TestPage extends JSObject {
		boolean component = true;
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		final BlockingQueue<Object> nextCalls = new LinkedBlockingQueue<Object>();
		
		@Override
		public Object call(String methodName, Object... args) {
			// Answering with itself makes the window and the component one object, so every call,
			// onReady included, lands in the same queue.
			if(methodName.equals("getClsiEngine")) { return component ? this : null; }
			// call("onError", "x") is recorded as "onError[x]"; a call with no arguments is
			// recorded as "name[]".
			calls.add(methodName + (args == null ? "[]" : Arrays.toString(args)));
			// Only getNextCall takes from nextCalls; when that queue is empty the page answers
			// null, as if no call were waiting.
			Object next = methodName.equals("getNextCall") ? nextCalls.poll() : null;
			if(next instanceof JSException) { throw (JSException)next; }
			// A String[] comes back as an array object whose slots are its words, with null past
			// the end.
			return next == null ? null : new TestPage() {
				@Override
				public Object getSlot(int index) {
					String[] words = (String[])next;
					return index < words.length ? words[index] : null;
				}
			};
		}
		
		@Override
		public Object getMember(String name) {
			throw new JSException("No member " + name);
		}
		
		@Override
		public Object getSlot(int index) {
			throw new JSException("Not an array");
		}
	}
}
