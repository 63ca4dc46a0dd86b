/*
 * Declares an empty package-private class holding no state or behavior.
 */
package com.ralnoro.email.client;

class URLcredentials$1 {
}
