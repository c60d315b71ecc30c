/*
 * A Serializable holder of four public fields: id, series_id, series_row and type.
 */
package jp.quatenex.linemanga.android.data;

import java.io.Serializable;

public class BookSeriesInfo implements Serializable{
    private static final long serialVersionUID = 1L;

    public String id;
    public String series_id;
    public int series_row;
    public int type;
}
