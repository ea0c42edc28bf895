package com.qualeto.model.domain.mobile;

/**
 * First actions that show a hint once.
 */
public enum MobilePrompt {
    /**
     * Jackson writes these constants by name by default; renaming one changes the JSON.
     */
    FIRST_ITEM_LIKE, FIRST_COMMENT_LIKE, FIRST_COMMENT
}
