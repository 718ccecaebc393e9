/*
 * Stand-in for the Start.io ad SDK's Ad, which the listeners receive.
 */
package com.startapp.sdk.adsbase;

public class Ad {}
