/*
 * Empty package-private class with no fields, methods or behavior.
 */
package com.ralnoro.email.send;

class AttachmentManager$1 {
}
