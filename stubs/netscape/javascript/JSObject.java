/*
 * Stand-in for the Java Plug-in's LiveConnect bridge (netscape.javascript), which no browser ships
 * any more: a JavaScript object of the page that holds the applet. getWindow hands out the page
 * played on the console (ConsolePage), or the page that a test has set in JSObject.page.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
	/** The window that getWindow hands out; null for the console page. */
	public static JSObject page = null;

	public abstract Object call(String methodName, Object... args) throws JSException;

	public abstract Object getMember(String name) throws JSException;

	public abstract Object getSlot(int index) throws JSException;

	public static JSObject getWindow(Applet applet) throws JSException {
		return page != null ? page : new ConsolePage(null);
	}
}
