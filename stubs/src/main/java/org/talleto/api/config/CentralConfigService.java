package org.talleto.api.config;

import org.talleto.descriptor.config.CentralConfigDescriptor;

/**
 * Stand-in for the server's configuration service (the host registers none).
 */
public interface CentralConfigService {

    CentralConfigDescriptor getDescriptor();
}
