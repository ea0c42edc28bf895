/*
 * Keeps a stack of inflated article pages so an unattached page can be reused: get returns the
 * newest page while it has no parent, and inflates and stacks a new one otherwise.
 */
package com.qualeto.android.model.service;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import com.qualeto.android.R;
import com.qualeto.android.view.ArticlePage;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class ArticlePageFactory {

	private Context context;
	private LinkedList<ArticlePage> pages;

	public ArticlePageFactory(Context context) {
		this.context = context;
		this.pages = new LinkedList<ArticlePage>();
	}

	public ArticlePage get() {
		ArticlePage result;
		try {
			// On an empty list getLast throws, which falls through to inflating the first page.
			result = pages.getLast();
			ViewParent parent = result.getParent();
			result = parent != null ? prepare() : result;
		} catch (NoSuchElementException e) {
			result = prepare();
		}

		return result;
	}

	/**
	 * Destroys and drops only the newest page; with no pages getLast throws
	 * NoSuchElementException.
	 */
	public void destroy() {
		pages.getLast().destroy();
		pages.removeLast();
		// ensure a prepared page remains after the stored one is destroyed
		if (pages.isEmpty()) {
			prepare();
		}
	}

	public ArticlePage prepare() {
		ArticlePage page = (ArticlePage) View.inflate(context,
				R.layout.article_page, null);
		pages.add(page);
		return page;
	}
}
