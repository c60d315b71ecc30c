package jp.quatenex.toybox.download;

import jp.quatenex.toybox.cancel.CancelException;
import jp.quatenex.toybox.cancel.Cancelable;

/**
 * 
 * @param <P>
 * @param <R>
 */
public interface Fetcher<P, R> extends Cancelable {
	
	/**
	 * 실행.
	 * 
	 * @return
	 * @throws CancelException
	 * @throws Exception
	 * @throws OutOfMemoryError
	 */
	public R fetch() throws CancelException, Exception, OutOfMemoryError;
}
