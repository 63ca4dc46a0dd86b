/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.ralnoro.email.client.execute;

class DistributionVariablesTab$1 {}
