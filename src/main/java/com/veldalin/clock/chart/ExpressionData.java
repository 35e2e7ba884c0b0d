/*
 * Maps 36 emoticon names, in two pages of 18, to drawable ids by position. toSpannable turns chat
 * text into a SpannableString with each name drawn as its image. On each page, the names and
 * images arrays must stay the same length and in the same order.
 */
package com.veldalin.clock.chart;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.veldalin.clock.activity.R;

/**
 * 聊天表情：两页，每页 18 个，图片和输入框里插入的名字一一对应
 */
public class ExpressionData {
	public static final int[] firstPageImages = { R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004, R.drawable.f005, R.drawable.f006,
			R.drawable.f007, R.drawable.f008, R.drawable.f009, R.drawable.f010, R.drawable.f011, R.drawable.f012,
			R.drawable.f013, R.drawable.f014, R.drawable.f015, R.drawable.f016, R.drawable.f017, R.drawable.f018 };
	public static final String[] firstPageNames = { "[f001]", "[f002]", "[f003]", "[f004]", "[f005]", "[f006]", "[f007]", "[f008]", "[f009]", "[f010]", "[f011]", "[f012]", "[f013]", "[f014]", "[f015]", "[f016]", "[f017]", "[f018]" };
	public static final int[] secondPageImages = { R.drawable.f019, R.drawable.f020, R.drawable.f021, R.drawable.f022, R.drawable.f023, R.drawable.f024,
			R.drawable.f025, R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029, R.drawable.f030,
			R.drawable.f031, R.drawable.f032, R.drawable.f033, R.drawable.f034, R.drawable.f035, R.drawable.f036 };
	public static final String[] secondPageNames = { "[f019]", "[f020]", "[f021]", "[f022]", "[f023]", "[f024]", "[f025]", "[f026]", "[f027]", "[f028]", "[f029]", "[f030]", "[f031]", "[f032]", "[f033]", "[f034]", "[f035]", "[f036]" };

	/** 文字里的每个表情名字显示成它的图片 */
	public static SpannableString toSpannable(Context context, String text) {
		SpannableString s = new SpannableString(text);
		// One index walks both pages: i below 18 reads the first page, and otherwise i minus 18
		// reads the second, so i = 20 picks "[f021]" and the image at the same position.
		for (int i = 0; i < firstPageNames.length + secondPageNames.length; i++) {
			boolean first = i < firstPageNames.length;
			String name = first ? firstPageNames[i] : secondPageNames[i - firstPageNames.length];
			int image = first ? firstPageImages[i] : secondPageImages[i - firstPageNames.length];
			// Each search resumes just past the previous match, so repeats such as "[f001][f001]"
			// each get their own span and matches never overlap.
			for (int at = text.indexOf(name); at >= 0; at = text.indexOf(name, at + name.length())) {
				// Spans change only how the text is drawn; the underlying text still holds the
				// names.
				s.setSpan(new ImageSpan(context, image), at, at + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return s;
	}
}
