package com.qualeto.model.domain.mobile;

/**
 * Anything identified by a string id.
 */
public interface IdModel {

    /**
     * Implementations expose a string id; nothing else is required.
     */
    String getId();
}
