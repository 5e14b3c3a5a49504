/*
 * Mutable holder of a public boolean returnValue and a package-private string outJson.
 */
package com.dorririx.sky;

class NotificationMessageResultRef
{
    public boolean returnValue;
    String outJson;
}
