package org.talleto.common;

/**
 * Stand-in for the server's system properties: every flag is off.
 */
public class HomeProperties {

    public boolean getBooleanProperty(ConstantValues property) {
        return false;
    }
}
