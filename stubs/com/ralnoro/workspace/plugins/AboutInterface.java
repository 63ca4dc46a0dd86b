// Stand-in for the maker's workspace library (not available): what an About dialog tells about its product.
package com.ralnoro.workspace.plugins;

import java.util.Vector;

public interface AboutInterface {

	public String getFormalName();

	public String getVersion();

	public String getCopyright();

	/** Further lines shown in the dialog's list. */
	public Vector getAdditionalInfo();
}
