/*
 * Declares an empty package-private class with no members in this package.
 */
package com.ralnoro.jdbc.util.connections.manager;

class ManagerTree$1
{
}
