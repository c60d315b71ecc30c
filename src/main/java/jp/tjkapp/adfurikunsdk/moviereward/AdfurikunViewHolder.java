/*
 * Holds a width and height that the setters can change after construction. The values are not
 * checked, so zero or negative sizes are kept as given.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The size, in pixels, of a movie ad's view.
 */
class AdfurikunViewHolder {
    private int width;
    private int height;

    AdfurikunViewHolder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    void setWidth(int width) {
        this.width = width;
    }

    int getHeight() {
        return height;
    }

    void setHeight(int height) {
        this.height = height;
    }
}
