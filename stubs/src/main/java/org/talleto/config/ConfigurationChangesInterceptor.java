package org.talleto.config;

import org.talleto.descriptor.config.CentralConfigDescriptor;

/**
 * Stand-in for a check the configuration service runs around each save.
 */
public interface ConfigurationChangesInterceptor {

    void onBeforeSave(CentralConfigDescriptor descriptor);

    void onAfterSave(CentralConfigDescriptor descriptor, CentralConfigDescriptor savedDescriptor);
}
