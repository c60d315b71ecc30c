package jp.quatenex.linemanga.android.eventbus;

/**
 * Posted when an episode is unlocked from the episode list.
 */
public class UnlockEpisodeFromEpisodeList {
}
