package jp.quatenex.linemanga.android.api;

/**
 * A response payload that can tell whether it holds what its screen needs.
 */
public interface Validation {

    boolean isValid();
}
