package org.jalrenor.repomd.rest;

import org.jalrenor.repomd.Repo;

public interface RestRepo<C extends JaxRsContext> extends Repo<C> {

    /**
     * Redeclared so the JAX-RS context type C is explicit on REST repos.
     * Redeclared to narrow the return type to the JaxRsContext subtype.
     */
    C getWorkContext();
}
