/*
 * Ranking genre entry that passes the code and name to GenreWord and adds a GenreType plus the
 * ranking tab id it belongs to.
 */
package jp.quatenex.linemanga.android.data;

public class RankingGenre extends GenreWord {
	private static final long serialVersionUID = 1032783560728191436L;

    private String rankingTabId;
	public static enum GenreType {Total, Server, Local};

	public RankingGenre(GenreType type, String jenreCode, String genreName, String rankingTabId) {
		super(jenreCode, genreName);
		this.type = type;
		this.rankingTabId = rankingTabId;
	}

	public GenreType type;

    public String getRankingTabId() {
        return rankingTabId;
    }
}
