package org.jalrenor.repomd.rest;

import org.jalrenor.repomd.Repo;

public interface RestRepo<C extends JaxRsContext> extends Repo<C> {

    /**
     * Redeclared to narrow the return type to the JaxRsContext subtype.
     */
    public C getWorkContext();

}
