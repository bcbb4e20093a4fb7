package org.calvorio.clsi.plugin;

/**
 * Runnable started on its own thread by MonitorProcess; run reports a single message through the
 * listener.
 */
public class CompilerProcess implements Runnable {
	private CompilerProcessListener handler;
	private String request;
	
	public CompilerProcess(CompilerProcessListener handler, String request) {
		this.handler = handler;
		this.request = request;
	}
	
	public void stop() {}

	public void run() {
		onCompile("Hello LaTeX Lab!!");
	}
	
	private void onCompile(String msg) {
		handler.onCompile(msg);
	}
}
