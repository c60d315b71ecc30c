package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A search keyword; searchWordType 1 searches product names only, 2 author names only, 0 both.
 */
public class SearchWord implements Serializable {

    @SerializedName("keyword")
    public String word;
    public int searchWordType;

    public SearchWord(String word) {
        this.word = word;
    }
}
