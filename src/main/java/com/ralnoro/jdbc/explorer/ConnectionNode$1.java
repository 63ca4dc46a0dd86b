/*
 * Declares an empty class visible only within this explorer package.
 */
package com.ralnoro.jdbc.explorer;

class ConnectionNode$1 {}
