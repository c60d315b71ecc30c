package jp.quatenex.linemanga.android.data;

import java.io.Serializable;

/**
 * One row of the search screens. Its item type follows the item: 1 a title, 2 a keyword (5 product
 * names only, 6 author names only), 3 a genre, 4 a magazine, 0 an empty filler.
 */
public class SearchItem implements Serializable {

    /**
     * A section title; type 3 shows a "more" button.
     */
    public static class Title implements Serializable {
        private final String title;
        private final int type;

        public Title(String title, int type) {
            this.title = title;
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }
    }

    private final Object item;

    public SearchItem(Object item) {
        this.item = item;
    }

    public Object getItem() {
        return item;
    }

    public int getItemType() {
        if (item instanceof Title) {
            return 1;
        } else if (item instanceof SearchWord) {
            int type = ((SearchWord) item).searchWordType;
            return type == 1 ? 5 : type == 2 ? 6 : 2;
        } else if (item instanceof GenreWord) {
            return 3;
        } else if (item instanceof Magazine) {
            return 4;
        }
        return 0;
    }
}
