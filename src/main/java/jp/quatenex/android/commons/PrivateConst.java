/*
 * Holds constants internal to the commons library, such as its shared "commons" log object.
 */
package jp.quatenex.android.commons;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * commonsライブラリ内部の定数<br>
 */
public final class PrivateConst {

    public static final LogObject COMMONS_CORE_LOG_OBJECT = new LogObject("commons");

    private PrivateConst() {
    }
}
