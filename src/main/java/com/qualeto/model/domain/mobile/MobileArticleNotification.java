package com.qualeto.model.domain.mobile;

/**
 * A notification about an article.
 */
public class MobileArticleNotification extends MobileNotification {
}
