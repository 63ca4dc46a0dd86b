/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ralnoro.email.client.monitor;

class SchedulingTab$1 {}
