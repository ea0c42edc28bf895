/*
 * Static helpers that write comment, account and count text into TextViews, coloring parts by
 * appending Html.fromHtml spans and picking colors or drawables from the skin mode. The mention
 * pattern colors names inside comments, while the reply-prefix pattern removes a leading name from
 * dialog text.
 */
package com.qualeto.android.util;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

	public static final String REPLIED_USER_NAME = "^@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+)([:：]\\s*)";
	/**
	 * Names are 2 to 14 CJK, letter, digit, underscore or hyphen characters; a longer run still
	 * matches its first 14 characters.
	 */
	public static final Pattern AT_SCREEN_NAME_PATTERN = Pattern
			.compile("@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]{2,14})");

	public static void setCommentContent(TextView contentView, String comment,
			String posterScreenName) {
		String pureComment = comment.trim();
		contentView.setText("");
		if (posterScreenName != null) {
			contentView.append(Html.fromHtml(String.format(
					"<font color=\"#3c6b90\">%1$s</font>", posterScreenName)));
			contentView.append(" : ");
		}
		if (pureComment.length() > 0) {
			// Text between matches is appended plainly and each match in color; for 'hi @bob x'
			// this gives 'hi ', a colored '@bob', then ' x'.
			int lastEnd = 0;
			Matcher matcher = AT_SCREEN_NAME_PATTERN.matcher(pureComment);
			while (matcher.find()) {
				contentView.append(pureComment.substring(lastEnd,
						matcher.start()));

				String user = "@" + matcher.group(1);
				contentView.append(Html.fromHtml(String.format(
						"<font color=\"#3c6b90\">%1$s</font>", user)));
				lastEnd = matcher.end();
			}
			contentView.append(pureComment.substring(lastEnd));
		}
	}

	public static void setAccountInfo(TextView textView, String info,
			String key, boolean emphasize, SkinMode skin) {
		textView.setText("");
		int dayColor = textView.getResources().getColor(R.color.color_2);
		int nightColor = textView.getResources().getColor(R.color.color_4);
		// Masking off the alpha byte leaves six hex digits for the font tag; for example
		// 0xFF3C6B90 becomes '3c6b90'.
		String curColor = String.format("%06x", (skin == SkinMode.DAY ? dayColor
				: nightColor) & 0xffffff);
		String model = "<font color=\"#" + curColor + "\">%1$s</font>";
		textView.append(Html.fromHtml(String.format(model, key + "：")));
		// The value is appended only when it is not blank; emphasize switches to the second color
		// pair, whose night color is the same as the key's.
		if ((info.trim()).length() > 0) {
			int dayColor2 = textView.getResources().getColor(R.color.color_5);
			int nightColor2 = textView.getResources().getColor(R.color.color_4);
			String curColor2 = String.format("%06x",
					(skin == SkinMode.DAY ? dayColor2 : nightColor2) & 0xffffff);
			String model2 = "<font color=\"#" + curColor2 + "\">%1$s</font>";
			textView.append(Html.fromHtml(String.format(emphasize ? model2
					: model, info)));
		}
	}

	public static void setNum(TextView textView, long num, Boolean liked,
			SkinMode skin) {
		if (num > 0) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(String.valueOf(num));
			// A null liked leaves the background as it was.
			if (liked != null) {
				if (skin == SkinMode.DAY) {
					textView.setBackgroundResource(liked ? R.drawable.ic_liked
							: R.drawable.ic_unliked);
				} else {
					textView.setBackgroundResource(liked ? R.drawable.ic_liked
							: R.drawable.ic_unliked_night);
				}
			}
		} else {
			textView.setVisibility(View.GONE);
		}

	}

	public static void setDialogCommentContent(TextView textView,
			String content) {
		textView.setText(content.replaceFirst(TextUtil.REPLIED_USER_NAME, ""));
	}

}
