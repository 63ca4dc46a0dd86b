/*
 * Callback through which an expression panel asks its host to refresh its own buttons.
 */
package com.ralnoro.email.client.content;

public interface ExpressionParentInterface {
	/**
	 * Called on every text change and at the end of panel setup, before the panel's constructor
	 * returns.
	 */
	public void setButtonStates();
}
