/*
 * Static volatile slots for platform helpers, shared process-wide and assigned without locking.
 */
package jp.quatenex.toybox.system;

// 플랫폼 의존 객체 보관소.
public final class Providers {
	
	public volatile static AppContext appContext;

	public volatile static ExternalStorage externalStorage;

	public volatile static DiskSpace diskSpace;
}
