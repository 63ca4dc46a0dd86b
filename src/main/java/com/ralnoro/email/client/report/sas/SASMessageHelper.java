/*
 * Declares an empty class with no fields or methods.
 */
package com.ralnoro.email.client.report.sas;

public class SASMessageHelper {
}
