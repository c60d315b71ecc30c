/*
 * Builds an EpubXmlElement tree from an XML stream in a single XmlPullParser pass. Each start tag
 * creates an element and attaches it to the parent found by walking down from the root. Text
 * events add to the current element's text, and end tags trim it. Parsing runs in the constructor,
 * so root is ready when it returns. A null stream leaves root null, and any parser failure is
 * wrapped in an EpubException.
 */
package jp.quatenex.linemanga.android.epub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class EpubXmlParser {

    private XmlPullParser parser;
    /**
     * The element whose text is being collected. It is cleared at every end tag, so text after a
     * child's closing tag is not added to the parent.
     */
    private EpubXmlElement current;
    private int depth;

    /**
     * ルートエレメント
     */
    EpubXmlElement root;

    /**
     * パーサーのコンストラクタ。与えられた InputStream を UTF-8 として解析します。
     * @param inputStream InputStream
     * @throws EpubException パースエラー
     */
    EpubXmlParser(final InputStream inputStream) throws EpubException {
        if (inputStream != null) {
            try {
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespace processing on, getName gives local names without prefixes, which
                // is what the name lookups compare against.
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                parser.setInput(inputStream, "UTF-8");

                // パースの実行
                parse();

            } catch (Exception e) {
                throw new EpubException("fail to parse", e);
            }
        }
    }

    /**
     * パースを実行します。
     */
    private void parse() throws XmlPullParserException, IOException {
        while (true) {
            final int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                // end of document
                break;

            } else if (eventType == XmlPullParser.START_TAG) {
                // 解析中の要素の深さを取得
                depth = parser.getDepth();
                final EpubXmlElement element = new EpubXmlElement();
                // XmlPullParser reports depth 1 for the root's start tag.
                if (depth == 1) {
                    // ルート要素であれば保持
                    root = element;
                }
                element.depth = depth;
                element.name = parser.getName();

                final Map<String, String> attributeMap = new HashMap<String, String>();
                for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
                    attributeMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                // Attributes stay null when an element has none, so readers must null-check them,
                // as findChildByAttribute does.
                if (!attributeMap.isEmpty()) {
                    element.attributes = attributeMap;
                }

                if (depth > 1) {
                    // ルート要素には親要素が無いので処理しない
                    EpubXmlElement parent = findParent();
                    if (parent.children == null) {
                        parent.children = new ArrayList<EpubXmlElement>();
                    }
                    parent.children.add(element);
                }
                current = element;

            } else if (eventType == XmlPullParser.END_TAG) {
                // Whitespace-only text becomes null after trimming, so empty elements have no
                // bodyText.
                if (current != null && current.bodyText != null) {
                    current.bodyText = current.bodyText.trim();
                    if (current.bodyText.length() == 0) {
                        current.bodyText = null;
                    }
                }
                current = null;

            } else if (eventType == XmlPullParser.TEXT) {
                if (current != null) {
                    // One element's text can arrive in several TEXT events, so each piece is
                    // appended to what was collected before.
                    current.bodyText = String.format("%s%s", (current.bodyText == null) ? "" : current.bodyText, parser.getText());
                }
            }
        }
    }

    /**
     * 自身の直近の親を返します。
     */
    private EpubXmlElement findParent() {
        // The parent of a new element at depth d is the last element added at depth d-1. It is
        // reached by following last children from the root d-2 times. Depth 2 returns the root,
        // and depth 3 returns the root's last child. This works because elements are appended in
        // document order.
        EpubXmlElement element = this.root;
        int count = depth - 1;
        if (count > 1) {
            for (int i = 1; i < count; i++) {
                element = element.children.get(element.children.size() - 1);
            }
        }
        return element;
    }
}
