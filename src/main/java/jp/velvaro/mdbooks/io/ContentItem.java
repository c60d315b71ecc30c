/*
 * Declares an item with a name and a long size; the Keep annotations tell ProGuard to keep the
 * interface and its members.
 */
package jp.velvaro.mdbooks.io;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@KeepClassMembers
@Keep
public interface ContentItem {
    public String getName();
    public long getSize();
}
