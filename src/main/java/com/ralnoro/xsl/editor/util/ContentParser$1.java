/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.ralnoro.xsl.editor.util;

class ContentParser$1 {}
