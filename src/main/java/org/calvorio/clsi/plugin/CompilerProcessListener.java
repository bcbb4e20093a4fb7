/*
 * Callback through which a compile run reports its result message.
 */
package org.calvorio.clsi.plugin;

public interface CompilerProcessListener {
	public void onCompile(String msg);
}
