/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends Exception {
    public NotYetAvailableException(String message) {
        super(message);
    }
}
