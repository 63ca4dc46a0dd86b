// Stand-in for the maker's workspace library (not available): only its class is used, to name the package whose bundle holds the progress dialog texts.
package com.ralnoro.workspace;

/**
 * Named by callers as new WAdminResource(OpRequestUI.class), which reads the
 * com.ralnoro.workspace PropertyBundle.
 */
public class OpRequestUI {
}
