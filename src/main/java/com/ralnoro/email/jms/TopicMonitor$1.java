/*
 * Declares an empty package-private class with no members.
 */
package com.ralnoro.email.jms;

class TopicMonitor$1 {}
