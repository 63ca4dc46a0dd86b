/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ralnoro.email.client;

class JobsModel$1{}
