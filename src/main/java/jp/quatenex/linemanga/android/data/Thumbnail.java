/*
 * Serializable image reference holding a URL with its height and width, accessors generated by
 * Lombok.
 */
package jp.quatenex.linemanga.android.data;

import java.io.Serializable;

import lombok.Data;

@Data
public class Thumbnail implements Serializable {
  private static final long serialVersionUID = -5345495579230121821L;

  private int height;
  private int width;
  private String url;
}
