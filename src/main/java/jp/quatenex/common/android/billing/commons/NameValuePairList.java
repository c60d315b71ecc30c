package jp.quatenex.common.android.billing.commons;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Request parameters in the order they are sent.
 */
public class NameValuePairList extends ArrayList<NameValuePair> {

	public NameValuePairList(int initialCapacity) {
		super(initialCapacity);
	}
}
