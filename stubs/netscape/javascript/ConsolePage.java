/*
 * Stand-in for the web page that holds the applet, played on the console. Its window answers
 * getClsiEngine with the page's component, or null when the JVM was started with
 * -Dpage.component=none. Each call made on the component is printed as name(arg, arg); getNextCall
 * answers with the next line waiting on standard input, as a JavaScript array of its words, null
 * when no line waits, and throws JSException once standard input has ended (the page was closed).
 */
package netscape.javascript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

class ConsolePage extends JSObject {
	private static final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private static volatile boolean closed = false;

	static {
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while ((line = in.readLine()) != null) {
					lines.add(line);
				}
			} catch (IOException e) { }
			closed = true;
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** The words of an array, or null for the window and the component. */
	private final String[] words;

	ConsolePage(String[] words) {
		this.words = words;
	}

	@Override
	public Object call(String methodName, Object... args) throws JSException {
		if (methodName.equals("getClsiEngine")) {
			return "none".equals(System.getProperty("page.component")) ? null : new ConsolePage(null);
		}
		StringBuilder text = new StringBuilder(methodName).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			text.append(i > 0 ? ", " : "").append(args[i]);
		}
		System.out.println(text.append(')'));
		if (!methodName.equals("getNextCall")) {
			return null;
		}
		String line = lines.poll();
		if (line == null && closed) {
			throw new JSException("The page was closed.");
		}
		return line == null ? null : new ConsolePage(line.trim().split("\\s+"));
	}

	@Override
	public Object getMember(String name) throws JSException {
		throw new JSException("No member " + name + ".");
	}

	@Override
	public Object getSlot(int index) throws JSException {
		return words != null && index < words.length ? words[index] : null;
	}
}
