/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.ralnoro.email.client.monitor;

public class BulkEmailWizardPreferences {
}
