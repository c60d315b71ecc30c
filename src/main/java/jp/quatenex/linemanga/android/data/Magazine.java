/*
 * Serializable plain holder of a magazine's id and name as public fields.
 */
package jp.quatenex.linemanga.android.data;

import java.io.Serializable;

public class Magazine implements Serializable {

    private static final long serialVersionUID = 8941073474393481808L;
    public String id;
    public String name;

}
