package com.qualeto.model.domain.mobile;

/**
 * Who may see a collection folder.
 */
public enum MobilePrivacy {
    /**
     * Jackson writes enum constants by name by default, so renaming one changes the JSON.
     */
    PUBLIC, PRIVATE
}
