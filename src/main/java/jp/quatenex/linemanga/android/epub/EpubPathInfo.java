/*
 * Base for serializable EPUB path references. It splits a "file#anchor" string into a path and an
 * anchor tag, and two references are equal only when both parts match. Subclasses in this package
 * can reach the anchor field directly.
 */
package jp.quatenex.linemanga.android.epub;

import java.io.Serializable;

public abstract class EpubPathInfo implements Serializable {
    private static final long serialVersionUID = 6711485473735838030L;
    String anchorTag;
    private String path;

    @Override
    public String toString() {
        return "EpubPathInfo(path=" + getPath() + ", anchorTag=" + getAnchorTag() + ")";
    }

    public String getAnchorTag() {
        return this.anchorTag;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * A null argument leaves both fields unchanged. For example, "ch1.xhtml#p3" gives path
     * "ch1.xhtml" and anchor "p3". "ch1.xhtml#" gives path "ch1.xhtml" but keeps any anchor set
     * before, because an empty fragment is not stored.
     */
    public void setPath(String path) {
        if (path != null) {
            // Anything after '#' is kept apart as the anchor tag.
            int pos = path.indexOf('#');
            if (pos >= 0) {
                if (path.length() > pos + 1) {
                    this.anchorTag = path.substring(pos + 1);
                }
                this.path = path.substring(0, pos);
                return;
            }
            this.path = path;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // A null path makes this unequal to everything, even to another instance with a null path.
        if (this.path == null || !(obj instanceof EpubPathInfo)) {
            return false;
        }
        EpubPathInfo other = (EpubPathInfo) obj;
        if (this.path.equals(other.path) && ((this.anchorTag == null && other.anchorTag == null) || (this.anchorTag != null && this.anchorTag.equals(other.anchorTag)))) {
            return true;
        }
        return false;
    }
}
