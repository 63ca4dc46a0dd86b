/*
 * Empty marker interface implemented by the command classes; it declares no methods.
 */
package com.ralnoro.email.client.ebtool;

public interface ebCommandInterface {
}
