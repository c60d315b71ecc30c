/*
 * Tells whether a friend entry is a single friend or a group.
 */
package jp.quatenex.linemanga.android.data;

public enum LineFriend$LineFriendType {
	Friend,
	Group;
}
