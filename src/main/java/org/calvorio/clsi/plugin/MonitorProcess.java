/*
 * Polls a JavaScript component once a second for its next requested call and runs compiles on a
 * worker thread. run starts a Swing timer whose ticks call actionPerformed, which fetches the next
 * call through getNextCall, turns the returned array into Java objects and, for a "compile" call
 * with no compile in progress, starts a CompilerProcess on a new thread. That process reports back
 * through onCompile, which forwards the message to the component and clears the shared process
 * field so the next compile can start.
 */
package org.calvorio.clsi.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Vector;

import javax.swing.Timer;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class MonitorProcess implements Runnable, ActionListener, CompilerProcessListener  {
	private LatexEngine parent;
	private Timer clock;
	/**
	 * Written by the compile thread in onCompile and read on the timer's thread, so it is
	 * volatile; non-null means a compile is running.
	 */
	private volatile CompilerProcess process;

	public MonitorProcess(LatexEngine engine) {
		parent = engine;
	}
	
	/* CompilerProcessListener interface method */
	public void onCompile(String msg) {
		// Forward response to caller.
		try {
			parent.Component.call("onCompile", msg);
		} catch (Exception x) {
			printMessage("Failed on onCompile(" + msg + ").");
			x.printStackTrace();
		}
		// The compile is over: the next "compile" starts a new process.
		process = null;
	}
	
	/**
	 * Reads indexes 0, 1, 2 and so on until a lookup fails, returns null or yields the string
	 * "undefined"; for ["compile", "a"] it returns two items.
	 */
	private Object[] toObjectArray(JSObject arrayObject) {
		Vector paramsVector = new Vector();
		try {
	        int i = 0;
	
	        while (true) {
	        	Object item = null;
	        	try {
	        		item = arrayObject.getSlot(i);
	        	} catch (Exception x1) {
	        		try {
	        			item = arrayObject.getMember(String.valueOf(i));
	        		} catch (Exception x2) {
	        			break;
	        		}
	        	}
	 			
	        	try {
	        		if (item == null) {
	        			break;
	        		}
	        		// A non-String item throws ClassCastException here, which is swallowed so the
	        		// item is still kept.
	        		if (((String) item).equalsIgnoreCase("undefined")) {
	        			break;
	        		}
	        	} catch (Exception e) {}
	        			
	        	paramsVector.add(i, item);
	        	i++;
	        }
		} catch (Exception e) {
			
		}
		
		return paramsVector.toArray();
	}

	public void stop() {
		if (clock != null) {
			clock.stop();
			clock = null;
		}
		if (process != null) {
			process.stop();
		}
	}

	public void run() {
		clock = new Timer(1000, this);
		clock.start();
	}
	
	/**
	 * Listens to the timer.
	 * Calls the next requested function if applicable.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			// ask javascript component for another function to call
			Object o = parent.Component.call("getNextCall", null);
			
			if (o == null) {
				printMessage("No new action requested.");
				return;
			}
			
			Object[] item = toObjectArray((JSObject) o);
			
			if (item.length < 1) {
				printMessage("Invalid call.");
				return;
			}
			
			// Parse method name.
			String action = (String) item[0];
			if (action == null || action.equals("")) {
				printMessage("Unspecified method name.");
				return;
			}
			
			printMessage("Next action is " + action);
			
			// Currently, only compile is supported.
			if (!action.equals("compile")) {
				printMessage("Unrecognized method call.");
				return;
			}
			
			// Is there another compile process running?
			// If not, we start a new process.
			if (process == null) {
				printMessage("Start compile.");
				// Assigned before the thread starts, so later ticks skip starting a second
				// compile.
				process = new CompilerProcess(this, "CLSI request should be passed to the constructor.");
				new Thread(process).start();
			}
			
		} catch (JSException x) {
			printMessage("A required JavaScript component is unavailable or has not yet loaded. This worker instance will switch to an inactive state.");
			// Stops the timer, ending all further polling.
			stop();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	private void printMessage(String message) {
		System.out.println(new Date() + " - " + message);
	}
}
