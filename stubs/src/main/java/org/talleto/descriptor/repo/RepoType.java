package org.talleto.descriptor.repo;

/**
 * Stand-in for the repository package types the configuration check and its example use.
 */
public enum RepoType {
    Conan, Generic, Npm
}
