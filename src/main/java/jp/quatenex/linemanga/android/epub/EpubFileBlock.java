/*
 * Identifies a grid block by row and column. Equality and hashing use only those two values and
 * ignore mode and level.
 */
package jp.quatenex.linemanga.android.epub;

public class EpubFileBlock {

    public int row;
    public int column;

    public String mode = "nor";
    public int level = 5;

    public EpubFileBlock(int row, int column) {
        this.row = row;
        this.column = column;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EpubFileBlock) {
            return (row == ((EpubFileBlock) o).row) && (column == ((EpubFileBlock) o).column);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // For example row 1, column 2 hashes to 33, and equal blocks always share a hash.
        return 31 * row + column;
    }
}
