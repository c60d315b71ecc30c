package jp.quatenex.linemanga.android;

/**
 * value is what setImages compares against; only SINGLE (2) sets startsWithSingle.
 */
public enum BaseLineMangaViewActivity$StartPoint {
    NONE(0),
    SPREAD(1),
    SINGLE(2);
    int value;

    BaseLineMangaViewActivity$StartPoint(int value) {
        this.value = value;
    }
}
