package com.qualeto.model.domain.mobile;

/**
 * An update about an article.
 */
public class MobileUpdate {
}
