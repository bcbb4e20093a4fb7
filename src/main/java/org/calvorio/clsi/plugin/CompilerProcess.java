package org.calvorio.clsi.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.calvorio.clsi.protocol.ClsiServiceCompileRequest;

/**
 * Runnable started on its own thread by MonitorProcess; run reports a single message through the
 * listener. For the HTTP service, execute compiles a CLSI request in the site root and hands its
 * outputs and the CLSI response to a CompilerFileOutputHandler.
 */
public class CompilerProcess implements Runnable {
	private CompilerProcessListener handler;
	private String request;
	
	private String siteRoot;
	private ClsiServiceCompileRequest compileRequest;
	private CompilerFileOutputHandler outputHandler;
	
	/**
	 * Registers each output for serving and returns the URL that it is served at.
	 */
	public interface CompilerFileOutputHandler {
		String onFileOutput(File outputFile, String mimeType);
		String onFileOutput(String contents, String name, String mimeType);
	}
	
	public CompilerProcess(CompilerProcessListener handler, String request) {
		this.handler = handler;
		this.request = request;
	}
	
	public CompilerProcess(String siteRoot, ClsiServiceCompileRequest request, CompilerFileOutputHandler handler) {
		this.siteRoot = siteRoot;
		this.compileRequest = request;
		this.outputHandler = handler;
	}
	
	public void stop() {}

	public void run() {
		onCompile("Hello LaTeX Lab!!");
	}
	
	private void onCompile(String msg) {
		handler.onCompile(msg);
	}
	
	/**
	 * Writes the resources under the site root, runs the compiler there and waits for it, then
	 * hands on the outputs that it made and the CLSI compile response.
	 */
	public void execute() throws IOException {
		File root = new File(siteRoot);
		for(ClsiServiceCompileRequest.Resource resource : compileRequest.getResources()) {
			File file = new File(root, resource.getPath());
			file.getParentFile().mkdirs();
			if(resource.getUrl() != null) {
				try(InputStream in = new URL(resource.getUrl()).openStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			else {
				Files.write(file.toPath(), resource.getContent().getBytes(StandardCharsets.UTF_8));
			}
		}
		
		// The compiler names its outputs after the root resource, in the folder it runs in
		String name = new File(compileRequest.getRootResourcePath()).getName().replaceFirst("\\.[^.]*$", "");
		String format = compileRequest.getOutputFormat();
		File output = new File(root, name + "." + format);
		File log = new File(root, name + ".log");
		output.delete();
		
		Process compiler = new ProcessBuilder(compileRequest.getCompiler(), "-interaction=nonstopmode",
				compileRequest.getRootResourcePath()).directory(root).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			compiler.waitFor();
		}
		catch(InterruptedException e) {
			throw new InterruptedIOException("Interrupted while compiling.");
		}
		
		StringBuilder response = new StringBuilder("<compile>\n");
		response.append("  <status>").append(output.exists() ? "success" : "failure").append("</status>\n");
		response.append("  <output>");
		if(output.exists()) {
			String mimeType = format.equals("dvi") ? "application/x-dvi" : "application/pdf";
			response.append(file(outputHandler.onFileOutput(output, mimeType), format, mimeType));
		}
		response.append("</output>\n  <logs>");
		if(log.exists()) {
			response.append(file(outputHandler.onFileOutput(log, "text/plain"), "log", "text/plain"));
		}
		response.append("</logs>\n</compile>\n");
		outputHandler.onFileOutput(response.toString(), "response.xml", "text/xml");
	}
	
	private static String file(String url, String type, String mimeType) {
		return "<file url=\"" + url + "\" type=\"" + type + "\" mimetype=\"" + mimeType + "\"/>";
	}
}
