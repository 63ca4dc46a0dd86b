/*
 * Adds nothing to WebListSupport; all list behavior is inherited unchanged.
 */
package com.ralnoro.email.webapps;

public class ResourceListSupport  extends WebListSupport {
}
