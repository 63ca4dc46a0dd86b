/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ralnoro.email.server;

class BatchSASExtension$1 {
	
}
