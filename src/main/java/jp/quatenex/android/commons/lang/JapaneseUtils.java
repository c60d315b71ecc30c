package jp.quatenex.android.commons.lang;

import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * 日本語に関するユーティリティクラス
 *
 */
@ThreadSafe
public class JapaneseUtils {

    public static final char IDEOGRAPHIC_SPACE = (char)0x3000; // Unicode '　'

	private JapaneseUtils() {
		// nop
	}

	/**
	 * <p>CheckS whether a String is whitespace, empty or null.</p>
	 * <p>
	 * 半角・全角の空白文字、改行文字のみであるかのチェック
	 * </p>
	 *
	 * <pre>
	 * JapaneseUtils.isBlank(null)      = true
	 * JapaneseUtils.isBlank(&quot;&quot;)        = true
	 * JapaneseUtils.isBlank(&quot; &quot;)       = true
	 * JapaneseUtils.isBlank(&quot;   &quot;)     = true
	 * JapaneseUtils.isBlank(&quot;\t\n　&quot;)   = true
	 * JapaneseUtils.isBlank(&quot;a&quot;)       = false
	 * JapaneseUtils.isBlank(&quot; a&quot;)      = false
	 * JapaneseUtils.isBlank(&quot;a &quot;)      = false
	 * JapaneseUtils.isBlank(&quot; a &quot;)     = false
	 * </pre>
	 *
	 * @param target the String to check, may be null
	 * @return <code>true</code> if the String is null, empty or whitespace (半角・全角)
	 * @see StringUtils#isEmpty(String)
	 */
	public static boolean isBlank(final String target) {
	    if (StringUtils.isEmpty(target)) {
	        return true;
	    }

	    int len = target.length();
	    char ch;

	    for (int index = 0; index < len; ++index) {
	        ch = target.charAt(index);

	        switch(ch) {
	        case ' ':  // 半角スペース
	        case '　': // 全角スペース
	        case '\t': // タブ文字
	        case '\n': // 改行文字
	        case '\r': // キャリッジリターン
	            break;

	        default:
	            return false;

	        }
	    }

	    return true;
	 }


	/**
	 * <p>
	 * Checks whether a String contains characters.
	 * </p>
	 * <p>
	 * 半角・全角の空白文字、改行文字のみであるかのチェック
	 * </p>
	 *
	 * <pre>
	 * JapaneseUtils.isNotBlank(null)      = false
	 * JapaneseUtils.isNotBlank(&quot;&quot;)        = false
	 * JapaneseUtils.isNotBlank(&quot; &quot;)       = false
	 * JapaneseUtils.isNotBlank(&quot;   &quot;)     = false
	 * JapaneseUtils.isNotBlank(&quot;\t\n　&quot;)   = false
	 * JapaneseUtils.isNotBlank(&quot;a&quot;)       = true
	 * JapaneseUtils.isNotBlank(&quot; a&quot;)      = true
	 * JapaneseUtils.isNotBlank(&quot;a &quot;)      = true
	 * JapaneseUtils.isNotBlank(&quot; a &quot;)     = true
	 * </pre>
	 *
	 * @param target
	 *            the String to check, may be null
	 * @return <code>true</code> if the String is not empty, not null and not only whitespace
	 */
	public static boolean isNotBlank(final String target) {
	    return !JapaneseUtils.isBlank(target);
	}

	/**
	 * <p>
	 * Removes control characters (char &lt;= 32) and ideographic spaces from both ends of this String,
	 * handling <code>null</code> by returning <code>null</code>.
	 * </p>
	 *
	 * <p>
	 * 半角・全角空白文字、タブ、リターン等の除去
	 * </p>
	 *
	 * <pre>
	 * JapaneseUtils.trim(null)      == null
     * JapaneseUtils.trim(&quot;&quot;)        == &quot;&quot;
     * JapaneseUtils.trim(&quot; &quot;)       == &quot;&quot;
     * JapaneseUtils.trim(&quot;   &quot;)     == &quot;&quot;
     * JapaneseUtils.trim(&quot;\t\n　&quot;)   == &quot;&quot;
     * JapaneseUtils.trim(&quot;a&quot;)       == a
     * JapaneseUtils.trim(&quot;　a&quot;)     == a
     * JapaneseUtils.trim(&quot;a　&quot;)     == a
     * JapaneseUtils.trim(&quot; a　&quot;)    == a
	 * </pre>
	 *
	 * @param target
	 *            the String to be trimmed, may be null
	 * @return the trimmed string, <code>null</code> if null String input
	 * @see String#trim()
	 */
	public static String trim(final String target) {
		String result = null;
		if (StringUtils.isEmpty(target)) {
			result = target;
		} else {
			int start = 0;
			int end = target.length();
			char ch;

			// 先頭側の除去
			for (; start < end; ++start) {
				ch = target.charAt(start);
				if ((ch > 32) && (ch != IDEOGRAPHIC_SPACE)) {
					break;
				}
			}

			// 末尾側の除去
			for (; start < end; --end) {
				ch = target.charAt(end - 1);
				if ((ch > 32) && (ch != IDEOGRAPHIC_SPACE)) {
					break;
				}
			}

			if ((0 < start) || (end < target.length())) {
				result = target.substring(start, end);
			}else{
				result = target;
			}
		}
		return result;
	}
	
	/**
	 * <p>
	 * 全ての空白文字を除去した結果、何も残らなかった場合、空文字列として返す
	 * </p>
	 * @param target trim対象の文字列
	 * @return trim結果、空文字列、もしくはtrimされた文字列
	 */
	public static String trimToEmpty(final String target) {
		String result = trim(target);
		return result == null ? "" : result;
	}
	
	/**
	 * <p>
	 * 全ての空白文字を除去した結果、何も残らなかった場合、null文字列として返す
	 * </p>
	 * @param target trim対象の文字列
	 * @return trim結果、null文字列、もしくはtrimされた文字列
	 */
	public static String trimToNull(final String target) {
		String result = trim(target);
		return result != null && result.isEmpty() ? null : result;
	}
}
