package jp.quatenex.common.android.notice.board.model;

/**
 * Number of documents of a board category posted since the board was last opened.
 */
public class BoardNewCount {

	private final int newCount;

	public BoardNewCount(int newCount) {
		this.newCount = newCount;
	}

	public int getNewCount() {
		return newCount;
	}
}
