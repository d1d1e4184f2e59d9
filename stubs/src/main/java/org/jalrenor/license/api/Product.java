package org.jalrenor.license.api;

import java.util.Date;

/**
 * Stand-in for a licensed product. No instance is ever made: the constructor is private and
 * there is no factory; the getters only let callers compile.
 */
public final class Product {

    public enum Type {
        OSS, TRIAL, COMMERCIAL, ENTERPRISE
    }

    private Product() {
    }

    public Date getExpires() {
        return null;
    }

    public Type getType() {
        return null;
    }

    public String getOwner() {
        return null;
    }
}
