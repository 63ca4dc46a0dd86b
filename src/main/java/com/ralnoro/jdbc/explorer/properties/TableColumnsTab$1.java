/*
 * Declares an empty package-private class with no members in this package.
 */
package com.ralnoro.jdbc.explorer.properties;

class TableColumnsTab$1
{
}
