package com.talbeza.android.nfbookreader;

import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;

/**
 * A Path that mirrors coordinates inside width and height and records every point it is given.
 */
class IBPath extends Path {
    // 描画領域の反転
    private boolean flipX;
    private boolean flipY;

    // パスパラメータ
    ArrayList<Point> points = new ArrayList<Point>();

    // 幅
    private int width;
    // 高さ
    private int height;

    /**
     * コンストラクタ
     *
     * @param bReverseAxisX X座標を反転させる場合には<code>true</code>を指定する。
     * @param bReverseAxisY Y座標を反転させる場合には<code>true</code>を指定する。
     */
    public IBPath(boolean bReverseAxisX, boolean bReverseAxisY, int width, int height) {
        flipX = bReverseAxisX;
        flipY = bReverseAxisY;
        this.width = width;
        this.height = height;
    }

    /**
     * 指定した座標に移動する。
     *
     * @param x X座標
     * @param y Y座標
     * @see android.graphics.Path#moveTo(float, float)
     */
    @Override
    public void moveTo(float x, float y) {
        if (flipX) {
            // For example, with width 100, an x of 30 becomes 70.
            x = width - x;
        }
        if (flipY) {
            y = height - y;
        }
        super.moveTo(x, y);
        // The point is stored after flipping and truncated to int. Path methods not overridden
        // here are neither flipped nor recorded.
        points.add(new Point((int) x, (int) y));
    }

    /**
     * 指定した座標まで直線を引く
     *
     * @param x X座標
     * @param y Y座標
     * @see android.graphics.Path#lineTo(float, float)
     */
    @Override
    public void lineTo(float x, float y) {
        if (flipX) {
            x = width - x;
        }
        if (flipY) {
            y = height - y;
        }
        super.lineTo(x, y);
        points.add(new Point((int) x, (int) y));
    }
}
