/*
 * Declares no methods, so implementing it only marks a type.
 */
package jp.quatenex.linemanga.android.viewer.data;

public interface IImageServiceListener {
}
