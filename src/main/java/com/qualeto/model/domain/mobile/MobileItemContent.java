/*
 * Pairs an item's content string with a list of big-image thumbnail URLs; both are set at
 * construction and only read afterwards.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

public class MobileItemContent {

    private String itemContent;

    private List<String> bigImageThumbnailUrls;

    public MobileItemContent(String itemContent, List<String> bigImageThumbnailUrls) {
        this.itemContent = itemContent;
        this.bigImageThumbnailUrls = bigImageThumbnailUrls;
    }

    /**
     * Package-private and leaves both fields null.
     */
    MobileItemContent() {
    }

    public String getItemContent() {
        return itemContent;
    }

    public List<String> getBigImageThumbnailUrls() {
        return bigImageThumbnailUrls;
    }
}
