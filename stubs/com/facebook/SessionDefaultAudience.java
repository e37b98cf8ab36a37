/*
 * Stand-in for the Facebook SDK 3 (sign-in and upload service, not rebuilt here): just the members
 * that the publish dialog calls.
 */
package com.facebook;

public enum SessionDefaultAudience { FRIENDS }
