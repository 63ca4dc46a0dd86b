// Stand-in for the maker's workspace library (not available): small helpers for finding a component's frame and for pausing a thread.
package com.ralnoro.workspace;

import java.awt.Component;
import java.awt.Frame;

public class WorkspaceUtil {

	/**
	 * The nearest Frame among comp and its ancestors (a window's ancestor is its owner), or
	 * null.
	 */
	public static Frame getParentFrame(Component comp) {
		Component parent = comp;
		while (parent != null) {
			if (parent instanceof Frame)
				return (Frame) parent;
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Sleeps for the given milliseconds; an interrupt only ends the sleep early.
	 */
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
