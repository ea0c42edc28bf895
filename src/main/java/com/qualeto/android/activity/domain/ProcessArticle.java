package com.qualeto.android.activity.domain;

import com.qualeto.android.view.ArticlePage;

import java.util.HashSet;
import java.util.Set;

/**
 * An article whose images are being downloaded. It keeps its own copy of the URLs, which the
 * download threads empty while the caller still walks its set; getImageUrls returns that live copy.
 * Equality is identity, since instances serve as locks.
 */
public class ProcessArticle {
	private ArticlePage page;
	private String content;
	private Set<String> imageUrls;

	public ProcessArticle(ArticlePage page, String content, Set<String> imageUrls) {
		this.page = page;
		this.content = content;
		this.imageUrls = new HashSet<String>(imageUrls);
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
