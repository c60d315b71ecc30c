/*
 * Exposes a single integer state; download code passes it along as a cache policy.
 */
package jp.quatenex.toybox.download;

public interface CacheState {
	
	public int getState();
}
