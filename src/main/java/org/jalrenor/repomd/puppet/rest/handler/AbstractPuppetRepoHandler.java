package org.jalrenor.repomd.puppet.rest.handler;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of the Puppet handlers: the mapper that reads the releases index.
 */
public abstract class AbstractPuppetRepoHandler implements PuppetRepoHandler {

    /**
     * Unknown properties in a stored index are ignored.
     */
    protected ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
}
