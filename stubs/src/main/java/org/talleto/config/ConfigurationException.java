package org.talleto.config;

/**
 * Stand-in for the error that rejects a configuration save.
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message) {
        super(message);
    }
}
