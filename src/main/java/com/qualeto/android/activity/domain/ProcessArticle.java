package com.qualeto.android.activity.domain;

import com.qualeto.android.view.ArticlePage;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An article whose images are being downloaded. getImageUrls returns the live set, a copy of the
 * one given, which the caller still iterates; equality is identity, since instances serve as locks.
 */
public class ProcessArticle {
	private ArticlePage page;
	private String content;
	private Set<String> imageUrls;

	public ProcessArticle(ArticlePage page, String content, Set<String> imageUrls) {
		this.page = page;
		this.content = content;
		this.imageUrls = new LinkedHashSet<String>(imageUrls);
	}

	public ArticlePage getPage() {
		return page;
	}

	public void setPage(ArticlePage page) {
		this.page = page;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Set<String> getImageUrls() {
		return imageUrls;
	}
}
