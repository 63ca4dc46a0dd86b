/*
 * Declares an empty package-private class with no members in this package.
 */
package com.ralnoro.jdbc.util.viewer;

class JDBCTable$1
{
}
