package jp.quatenex.linemanga.android.epub;

/**
 * Page display modes, each one a bit flag so that modes can be combined.
 */
public enum EpubPageMode {
	ComicPortraitSingle(0x1),

	ComicPortraitDouble(0x1 << 1),
	
	ComicLandscapeSingle(0x1 << 2),

	ComicLandscapeDouble(0x1 << 3),

	TextPortraitSingle(0x1 << 4),
	
	TextLandscapeSingle(0x1 << 5),
	
	TextLandscapeDouble(0x1 << 6);
	
	/**
	 * The private, public, single and double sets below are unions of the single-bit flags of the
	 * modes listed in each.
	 */
	private static final long alternateComicModes = ComicPortraitDouble.flag | ComicLandscapeSingle.flag;
	private static final long mixedPageModes = ComicPortraitSingle.flag | ComicLandscapeDouble.flag |
			TextPortraitSingle.flag | TextLandscapeSingle.flag | TextLandscapeDouble.flag;
	private static final long comicModes = ComicPortraitSingle.flag | ComicPortraitDouble.flag | ComicLandscapeSingle.flag
			| ComicLandscapeDouble.flag;
	private static final long textModes = TextPortraitSingle.flag | TextLandscapeSingle.flag | TextLandscapeDouble.flag;
	
	/**
	 * Every mode is in exactly one of singlePageModes and doublePageModes, and together they cover
	 * all seven modes.
	 */
	public static final long singlePageModes = EpubPageMode.ComicPortraitSingle.flag | ComicLandscapeSingle.flag |
			TextPortraitSingle.flag | TextLandscapeSingle.flag;
	public static final long doublePageModes = ComicPortraitDouble.flag | ComicLandscapeDouble.flag | TextLandscapeDouble.flag;
	
	/**
	 * @param flags bitwise OR'ed page modes
	 * @param modes page mode object
	 * @return true if the flags contain the given mode
	 */
	public static boolean containsMode(long flags, EpubPageMode modes) {
		// Each mode has exactly one bit set, so this is true when that bit is present in flags,
		// whatever other bits flags carries.
		return (flags & modes.flag) == modes.flag;
	}
	
	private long flag;
	
	EpubPageMode(long flag) {
		this.flag = flag;
	}
}
