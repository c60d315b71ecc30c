/*
 * Supplies the nstat Session; callers obtain it through getSession.
 */
package jp.quatenex.android.commons.nstat;

/**
 * nstat のセッションを提供する。
 */
public interface SessionFactory {

    Session getSession();
}
