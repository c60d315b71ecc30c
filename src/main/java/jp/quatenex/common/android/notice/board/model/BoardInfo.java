package jp.quatenex.common.android.notice.board.model;

/**
 * What the board screen shows: the category and the title of its header.
 */
public class BoardInfo {

	public String category;

	public String headerTitle;
}
