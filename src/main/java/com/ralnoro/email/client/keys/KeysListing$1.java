/*
 * Declares an empty package-private class in the keys package, with no members.
 */
package com.ralnoro.email.client.keys;

class KeysListing$1 {    
}
