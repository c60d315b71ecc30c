/*
 * Base of LineMangaImage; it holds only a private string-to-string header map.
 */
package jp.quatenex.linemanga.android.viewer.data;

import java.util.HashMap;

public class Item
{
    private HashMap<String, String> headers = new HashMap<String, String>();
}
