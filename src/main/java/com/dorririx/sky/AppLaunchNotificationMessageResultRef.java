/*
 * Mutable holder of a public boolean returnValue and a package-private string outJson.
 */
package com.dorririx.sky;

class AppLaunchNotificationMessageResultRef
{
    public boolean returnValue;
    String outJson;
}
