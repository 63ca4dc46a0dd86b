/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.ralnoro.email.client.content;

class ContentParser$1
{
}
