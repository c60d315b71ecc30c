/*
 * A node of an in-memory XML tree, with its name, attributes, trimmed text, children and depth
 * from the root. The lookups search direct children first and can then descend child by child.
 */
package jp.quatenex.linemanga.android.epub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * XML要素を扱うクラス
 */
class EpubXmlElement {
    /**
     * XML要素の名前
     */
    String name;

    /**
     * XML要素の属性
     */
    Map<String, String> attributes;

    /**
     * XML要素の文字列
     */
    String bodyText;

    /**
     * 子要素
     */
    List<EpubXmlElement> children;

    /**
     * 要素の深さ
     */
    int depth;

    /**
     * 指定した名前の子要素を検索し、該当する要素を返します。
     * @param name 名前
     * @param recursive 孫まで検索する場合は true
     */
    final EpubXmlElement findChild(final String name, final boolean recursive) {
        // With a null name or no children the search returns null and does not fail.
        if (name == null || children == null) {
            return null;
        }
        EpubXmlElement element = null;
        for (EpubXmlElement child : children) {
            if (name.equals(child.name)) {
                element = child;
                break;
            }
        }

        // 再帰的に検索する
        if (recursive && element == null) {
            for (EpubXmlElement child : children) {
                EpubXmlElement result = child.findChild(name, true);
                if (result != null) {
                    element = result;
                    break;
                }
            }
        }
        return element;
    }

    /**
     * 指定した属性を持つ子要素を検索し、該当する要素を返します。
     * @param attributeName 属性名
     * @param attributeValue 属性値
     */
    final EpubXmlElement findChildByAttribute(final String attributeName, final String attributeValue) {
        // Checks direct children only. Children with no attributes keep a null map and are
        // skipped.
        if (attributeValue == null || children == null) {
            return null;
        }

        for (EpubXmlElement child : children) {
            String value;
            if (child.attributes != null && (value = child.attributes.get(attributeName)) != null && attributeValue.equals(value)) {
                return child;
            }
        }

        return null;
    }


    /**
     * 指定した名前の子要素を網羅的に検索し、該当する要素リストを返します。
     * @param name 名前
     * @param recursive 孫まで検索する場合は true
     */
    final List<EpubXmlElement> findChildren(final String name, final boolean recursive) {
        // Never returns null; a null name or missing children gives an empty list.
        final List<EpubXmlElement> elements = new ArrayList<EpubXmlElement>();
        if (name == null || children == null) {
            return elements;
        }
        for (EpubXmlElement child : children) {
            if (name.equals(child.name)) {
                elements.add(child);
            }
        }

        // 再帰的に検索する
        if (recursive) {
            for (EpubXmlElement child : children) {
                List<EpubXmlElement> list = child.findChildren(name, true);
                if (!list.isEmpty()) {
                    elements.addAll(list);
                }
            }
        }
        return elements;
    }

    @Override
    public String toString() {
        return String.format(
                "isRoot=%b, name=%s, attributes=%s, bodyString=%s, child=%s",
                (depth == 1), this.name, attributes, this.bodyText, children);
    }
}
