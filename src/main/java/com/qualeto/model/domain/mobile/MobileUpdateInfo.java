/*
 * Pairs an update with the article it concerns; both are set at construction with no setters, and
 * the package-private constructor leaves them null.
 */
package com.qualeto.model.domain.mobile;

public class MobileUpdateInfo {

    private MobileUpdate update;

    private MobileArticle article;

    MobileUpdateInfo() {
    }

    public MobileUpdateInfo(MobileUpdate update, MobileArticle article) {
        this.update = update;
        this.article = article;
    }

    public MobileUpdate getUpdate() {
        return update;
    }

    public MobileArticle getArticle() {
        return article;
    }

    @Override
    public String toString() {
        return "MobileUpdateInfo [update=" + update + ", article=" + article + "]";
    }
}
