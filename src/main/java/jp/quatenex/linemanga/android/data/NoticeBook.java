/*
 * Serializable holder for a single thumbnail string, with accessors generated by Lombok.
 */
package jp.quatenex.linemanga.android.data;

import java.io.Serializable;

import lombok.Data;

@Data
public class NoticeBook implements Serializable {
    private static final long serialVersionUID = -9125357907608329432L;

    private String thumbnail;
}
