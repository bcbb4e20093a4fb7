/*
 * Stand-in for the Java Plug-in's LiveConnect bridge (netscape.javascript), which no browser ships
 * any more: the error that a call into the page raises.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
	private static final long serialVersionUID = 0L;

	public JSException(String message) {
		super(message);
	}
}
