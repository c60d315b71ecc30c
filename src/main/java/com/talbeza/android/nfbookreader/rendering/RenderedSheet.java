/*
 * Immutable record of a rendered sheet image, with the index range it covers, a revision number,
 * user data and a scale setting. Callers fill a mutable Builder, and the package-private
 * constructor copies its fields, so later changes to the builder do not affect the sheet.
 */
package com.talbeza.android.nfbookreader.rendering;

/**
 * レンダリングされたシートを表す
 */
public final class RenderedSheet {

    public static class Builder {
        public SheetImage image;

        public int minIndex;

        public int maxIndex;

        public int revision;

        public Object userData;

        public ScaleSetting scaleSetting;
    }

    /**
     * レンダリングされたイメージ
     */
    public final SheetImage image;

    /**
     * このシートに含まれている最小インデックス
     */
    public final int minIndex;

    /**
     * このシートに含まれている最大インデックス
     */
    public final int maxIndex;

    /**
     * このシートのリビジョン番号
     */
    public final int revision;

    /**
     * このシートに関連付けられたユーザーデータ
     */
    public final Object userData;

    /**
     * スケーリング設定
     */
    public final ScaleSetting scaleSetting;

    /**
     * パッケージ内から {@link Builder} の内容で構築するためのコンストラクタ
     */
    RenderedSheet(Builder builder, byte unused) {
        // The unused byte parameter only gives this package-private constructor a signature
        // distinct from the private one it delegates to.
        this(builder);
    }

    private RenderedSheet(Builder builder) {
        // image が指定されていなければ NullPointerException がスローされる
        if (builder.image == null) {
            throw new NullPointerException();
        }

        this.image = builder.image;
        this.minIndex = builder.minIndex;
        this.maxIndex = builder.maxIndex;
        this.revision = builder.revision;
        this.userData = builder.userData;
        this.scaleSetting = builder.scaleSetting;
    }

    /**
     * 指定したインデックスに対応するページがこのシートに含まれていれば {@code true} を返す。
     *
     * @param index シートの範囲に含まれているかを調べるインデックス
     */
    public final boolean containsIndex(int index) {
        // Both ends are inclusive: with minIndex 3 and maxIndex 4, indexes 3 and 4 match and 5
        // does not.
        return this.minIndex <= index && index <= this.maxIndex;
    }
}
