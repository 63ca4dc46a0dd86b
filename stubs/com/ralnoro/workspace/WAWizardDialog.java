// Stand-in for the maker's workspace library (not available): only its class is used, to name the package whose bundle holds the wizard button texts.
package com.ralnoro.workspace;

/**
 * Named by callers as new WAdminResource(WAWizardDialog.class), which reads the
 * com.ralnoro.workspace PropertyBundle.
 */
public class WAWizardDialog {
}
