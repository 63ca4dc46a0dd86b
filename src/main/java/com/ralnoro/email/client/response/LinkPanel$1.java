/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.ralnoro.email.client.response;

class LinkPanel$1 {}
