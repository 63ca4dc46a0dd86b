// Stand-in for the maker's visuals library (not available): static helpers for finding a component's window and showing it busy.
package com.ralnoro.visuals.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;

public class StaticUtils {

	/**
	 * Returns the nearest Dialog among comp and its ancestors, or null.
	 */
	public static Dialog getParentDialog(Component comp) {
		Component parent = comp;
		while (parent != null) {
			if (parent instanceof Dialog)
				return (Dialog) parent;
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Returns the nearest Frame or Dialog among comp and its ancestors, or null.
	 */
	public static Object getParentObject(Component comp) {
		Component parent = comp;
		while (parent != null) {
			if ((parent instanceof Frame) || (parent instanceof Dialog))
				return parent;
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Shows the wait cursor (busy true) or the default cursor over comp and every ancestor up to
	 * its window.
	 */
	public static void setBusy(Component comp, boolean busy) {
		Cursor c = busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor();
		Component parent = comp;
		while (parent != null) {
			parent.setCursor(c);
			parent = parent.getParent();
		}
	}

	/**
	 * As setBusy, and while busy also disables comp and everything inside it. Unlocking enables
	 * them all again, including any that were disabled before.
	 */
	public static void setBusyAndLocked(Component comp, boolean busy) {
		setBusy(comp, busy);
		setLocked(comp, busy);
	}

	private static void setLocked(Component comp, boolean locked) {
		if (comp instanceof Container) {
			Component[] children = ((Container) comp).getComponents();
			for (int i = 0; i < children.length; i++)
				setLocked(children[i], locked);
		}
		// A window itself stays enabled, or it would no longer take input once unlocked.
		if (!(comp instanceof java.awt.Window))
			comp.setEnabled(!locked);
	}
}
