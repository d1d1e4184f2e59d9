package org.jalrenor.license.exception;

/**
 * Stand-in for the licence library's error; nothing throws it.
 */
public class LicenseException extends Exception {
}
