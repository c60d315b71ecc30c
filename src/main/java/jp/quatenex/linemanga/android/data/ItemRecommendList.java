/*
 * Serializable holder pairing one recommended book with a list of books and an int type, with
 * Lombok's @Data adding getters, equality and toString.
 */
package jp.quatenex.linemanga.android.data;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class ItemRecommendList implements Serializable {

    private static final long serialVersionUID = -8082048467081636748L;

    public int type;
    public BookDTO item;
    public List<BookDTO> list;

    public void setItem(BookDTO item) {
        this.item = item;
    }

    public void setList(List<BookDTO> list) {
        this.list = list;
    }

    public void setType(int type) {
        this.type = type;
    }
}
