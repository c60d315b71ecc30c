/*
 * Converts Japanese and ASCII text between character widths and between hiragana and katakana,
 * using static methods that each walk the input one char at a time and build a new string.
 * hiraganaToKatakana shifts hiragana into katakana by a fixed code-point offset, while the width
 * conversions use explicit switch tables. Widening runs in two passes: toFullWidth maps ASCII and
 * halfwidth punctuation to wide forms, then hands its result to halfWidthKatakanaToFullWidth,
 * which widens halfwidth katakana and merges a following voiced or semi-voiced mark into one char.
 * toHalfWidth reverses only the first pass, so katakana that was widened stays wide. The class has
 * no fields, so the methods share no state and need no call order.
 */
package jp.quatenex.linemanga.android.utils;

import android.text.TextUtils;

/**
 * Holds only static methods and no fields, so every result depends on the argument alone.
 */
public class StringUtil {

    /**
     * Returns the input itself when it is null or empty, because TextUtils.isEmpty is true for
     * both; the other methods here return an empty string for null instead. Otherwise the result
     * has the same length as the input, because each hiragana char is replaced in place by exactly
     * one katakana char and every other char is kept.
     */
    public static String hiraganaToKatakana(String str) {
        if (TextUtils.isEmpty(str))
            return str;
        // Copies the input into a mutable buffer so chars can be overwritten in place with
        // setCharAt; the buffer's length never changes during the loop.
        StringBuffer buf = new StringBuffer(str);
        for (int i = 0; i < buf.length(); i++) {
            // Reads the char as an int so the offset arithmetic below runs on ints, with a single
            // narrowing cast at the store.
            int c = buf.charAt(i);
            // shift hiragana (U+3041..U+3093) into the katakana block
            if (c >= 0x3041 && c <= 0x3093) {
                // The hiragana and katakana blocks are laid out in parallel, so subtracting the
                // hiragana start and adding the katakana start keeps the position: 'あ' (0x3042)
                // gives 0x3042 - 0x3041 + 0x30A1 = 0x30A2, which is 'ア', and the top of the range,
                // 0x3093, lands on 0x30F3.
                c = c - 0x3041 + 0x30A1;
                // The cast back to char loses nothing, because the shifted value is at most
                // 0x30F3.
                buf.setCharAt(i, (char) c);
            }
        }
        return buf.toString();
    }

    /**
     * Widens printable ASCII and the five halfwidth CJK punctuation marks by table lookup, then
     * runs the whole result through halfWidthKatakanaToFullWidth so halfwidth katakana is widened
     * as well. Null or empty input yields an empty string rather than null. After the first pass
     * the output length equals the input length; the second pass can only shorten it, when a kana
     * and its following sound mark merge into one char.
     */
    public static final String toFullWidth (String halfStr) {
        // The length check of <= 0 covers the empty string, so callers get an empty string, never
        // null, for both null and empty input.
        if(halfStr == null || halfStr.length() <= 0) {
            return "";
        }
        // A fresh builder per call; in this pass each input char appends exactly one output char.
        StringBuilder fullBuf = new StringBuilder();
        int len = halfStr.length();
        for (int i=0; i < len; i++) {
            char ch = halfStr.charAt(i);
            switch(ch) {
            // Space becomes the ideographic space U+3000 rather than a char from the fullwidth
            // forms block.
            case ' ':
                fullBuf.append('\u3000');
                break;
            // Most ASCII cases follow one rule: the fullwidth form is the ASCII code plus 0xFEE0,
            // so '!' (0x21) becomes 0xFF01 and 'A' (0x41) becomes 0xFF21; the table writes out
            // each pair instead of computing it.
            case '!':
                fullBuf.append('\uFF01');
                break;
            // The double quote here and the apostrophe below map to the typographic quotation
            // marks U+201D and U+2019, outside the fullwidth block, so toHalfWidth turns any
            // U+201D or U+2019 in its input back into these ASCII quotes.
            case '\"':
                fullBuf.append('\u201D');
                break;
            case '#':
                fullBuf.append('\uFF03');
                break;
            case '$':
                fullBuf.append('\uFF04');
                break;
            case '%':
                fullBuf.append('\uFF05');
                break;
            case '&':
                fullBuf.append('\uFF06');
                break;
            case '\'':
                fullBuf.append('\u2019');
                break;
            case '(':
                fullBuf.append('\uFF08');
                break;
            case ')':
                fullBuf.append('\uFF09');
                break;
            case '*':
                fullBuf.append('\uFF0A');
                break;
            case '+':
                fullBuf.append('\uFF0B');
                break;
            case ',':
                fullBuf.append('\uFF0C');
                break;
            case '-':
                fullBuf.append('\uFF0D');
                break;
            case '.':
                fullBuf.append('\uFF0E');
                break;
            case '/':
                fullBuf.append('\uFF0F');
                break;
            // Digits '0' to '9' map to 0xFF10 to 0xFF19, using the same 0xFEE0 offset.
            case '0':
                fullBuf.append('\uFF10');
                break;
            case '1':
                fullBuf.append('\uFF11');
                break;
            case '2':
                fullBuf.append('\uFF12');
                break;
            case '3':
                fullBuf.append('\uFF13');
                break;
            case '4':
                fullBuf.append('\uFF14');
                break;
            case '5':
                fullBuf.append('\uFF15');
                break;
            case '6':
                fullBuf.append('\uFF16');
                break;
            case '7':
                fullBuf.append('\uFF17');
                break;
            case '8':
                fullBuf.append('\uFF18');
                break;
            case '9':
                fullBuf.append('\uFF19');
                break;
            case ':':
                fullBuf.append('\uFF1A');
                break;
            case ';':
                fullBuf.append('\uFF1B');
                break;
            case '<':
                fullBuf.append('\uFF1C');
                break;
            case '=':
                fullBuf.append('\uFF1D');
                break;
            case '>':
                fullBuf.append('\uFF1E');
                break;
            case '?':
                fullBuf.append('\uFF1F');
                break;
            case '@':
                fullBuf.append('\uFF20');
                break;
            case 'A':
                fullBuf.append('\uFF21');
                break;
            case 'B':
                fullBuf.append('\uFF22');
                break;
            case 'C':
                fullBuf.append('\uFF23');
                break;
            case 'D':
                fullBuf.append('\uFF24');
                break;
            case 'E':
                fullBuf.append('\uFF25');
                break;
            case 'F':
                fullBuf.append('\uFF26');
                break;
            case 'G':
                fullBuf.append('\uFF27');
                break;
            case 'H':
                fullBuf.append('\uFF28');
                break;
            case 'I':
                fullBuf.append('\uFF29');
                break;
            case 'J':
                fullBuf.append('\uFF2A');
                break;
            case 'K':
                fullBuf.append('\uFF2B');
                break;
            case 'L':
                fullBuf.append('\uFF2C');
                break;
            case 'M':
                fullBuf.append('\uFF2D');
                break;
            case 'N':
                fullBuf.append('\uFF2E');
                break;
            case 'O':
                fullBuf.append('\uFF2F');
                break;
            case 'P':
                fullBuf.append('\uFF30');
                break;
            case 'Q':
                fullBuf.append('\uFF31');
                break;
            case 'R':
                fullBuf.append('\uFF32');
                break;
            case 'S':
                fullBuf.append('\uFF33');
                break;
            case 'T':
                fullBuf.append('\uFF34');
                break;
            case 'U':
                fullBuf.append('\uFF35');
                break;
            case 'V':
                fullBuf.append('\uFF36');
                break;
            case 'W':
                fullBuf.append('\uFF37');
                break;
            case 'X':
                fullBuf.append('\uFF38');
                break;
            case 'Y':
                fullBuf.append('\uFF39');
                break;
            case 'Z':
                fullBuf.append('\uFF3A');
                break;
            // There is no case for '[', ']' or '~', so those ASCII chars reach the default branch
            // and are copied unchanged.
            case '^':
                fullBuf.append('\uFF3E');
                break;
            case '_':
                fullBuf.append('\uFF3F');
                break;
            // The backtick maps to U+2018, a typographic opening quotation mark, which is again
            // outside the fullwidth block.
            case '`':
                fullBuf.append('\u2018');
                break;
            case 'a':
                fullBuf.append('\uFF41');
                break;
            case 'b':
                fullBuf.append('\uFF42');
                break;
            case 'c':
                fullBuf.append('\uFF43');
                break;
            case 'd':
                fullBuf.append('\uFF44');
                break;
            case 'e':
                fullBuf.append('\uFF45');
                break;
            case 'f':
                fullBuf.append('\uFF46');
                break;
            case 'g':
                fullBuf.append('\uFF47');
                break;
            case 'h':
                fullBuf.append('\uFF48');
                break;
            case 'i':
                fullBuf.append('\uFF49');
                break;
            case 'j':
                fullBuf.append('\uFF4A');
                break;
            case 'k':
                fullBuf.append('\uFF4B');
                break;
            case 'l':
                fullBuf.append('\uFF4C');
                break;
            case 'm':
                fullBuf.append('\uFF4D');
                break;
            case 'n':
                fullBuf.append('\uFF4E');
                break;
            case 'o':
                fullBuf.append('\uFF4F');
                break;
            case 'p':
                fullBuf.append('\uFF50');
                break;
            case 'q':
                fullBuf.append('\uFF51');
                break;
            case 'r':
                fullBuf.append('\uFF52');
                break;
            case 's':
                fullBuf.append('\uFF53');
                break;
            case 't':
                fullBuf.append('\uFF54');
                break;
            case 'u':
                fullBuf.append('\uFF55');
                break;
            case 'v':
                fullBuf.append('\uFF56');
                break;
            case 'w':
                fullBuf.append('\uFF57');
                break;
            case 'x':
                fullBuf.append('\uFF58');
                break;
            case 'y':
                fullBuf.append('\uFF59');
                break;
            case 'z':
                fullBuf.append('\uFF5A');
                break;
            case '{':
                fullBuf.append('\uFF5B');
                break;
            case '|':
                fullBuf.append('\uFF5C');
                break;
            case '}':
                fullBuf.append('\uFF5D');
                break;
            // The halfwidth CJK punctuation U+FF61 to U+FF65 is widened here rather than in the
            // katakana pass. The halfwidth full stop, the two corner brackets, the comma and the
            // middle dot become U+3002, U+300C, U+300D, U+3001 and U+30FB.
            case '\uFF61':
                fullBuf.append('\u3002');
                break;
            case '\uFF62':
                fullBuf.append('\u300C');
                break;
            case '\uFF63':
                fullBuf.append('\u300D');
                break;
            case '\uFF64':
                fullBuf.append('\u3001');
                break;
            case '\uFF65':
                fullBuf.append('\u30FB');
                break;
            // Backslash becomes U+FFE5, the fullwidth yen sign, and toHalfWidth maps that yen sign
            // back to a backslash.
            case '\\':
                fullBuf.append('\uFFE5');
                break;
            default:
                // Every other char is copied as is, including already-wide text, hiragana,
                // halfwidth katakana and each half of a surrogate pair; wrapping it in a one-char
                // String appends the same char as appending it directly.
                fullBuf.append(new String(new char[]{ch}));
            }
        }
        // The second pass widens halfwidth katakana, and because the first pass left those chars
        // untouched, each kana and the sound mark after it are still adjacent and can merge.
        // Example: "ｶﾞ1" becomes "ｶﾞ１" after the first pass and "ガ１" after the second.
        return halfWidthKatakanaToFullWidth(fullBuf.toString());
    }

    /**
     * Widens halfwidth katakana one char at a time and folds a following dakuten (ﾞ) or handakuten
     * (ﾟ) into the kana before it when the pair has a single fullwidth form. Null or empty input
     * yields an empty string. Chars that are not halfwidth katakana are copied unchanged, so the
     * method works on mixed text, which is how toFullWidth uses it.
     */
    public static final String halfWidthKatakanaToFullWidth(String str) {
        if (str == null || str.length() <= 0) {
            return "";
        }
        StringBuilder converted = new StringBuilder();
        int length = str.length();
        // A one-element array reused as a scratch slot: each branch of the switches stores the
        // chosen output char in c[0], and the single append after the switches writes it.
        char[] c = new char[1];
        // The body can also advance the loop index when a mark is merged, so one iteration may
        // consume two input chars.
        for (int i = 0; i < length; i++) {
            // 1 when the following (semi-)voiced sound mark was merged into this kana
            int delta = 0;
            char ch = str.charAt(i);
            // Looks ahead only when a next char exists; the last char takes the else branch, which
            // maps it without any voicing check.
            if (i + 1 < (str.length())) {
                char voiced = str.charAt(i + 1);
                // voice is 1 when the next char is the dakuten ﾞ, 2 when it is the handakuten ﾟ,
                // and 0 for any other next char.
                int voice = 0;
                if (voiced == 'ﾞ') {
                    voice = 1;
                } else if (voiced == 'ﾟ') {
                    voice = 2;
                }
                // Used whenever a next char exists: each case sets c[0] to the plain fullwidth
                // kana, or to the voiced form and sets delta when voice matches.
                switch (ch) {
                // ｳ and the ｶ, ｻ and ﾀ rows test only voice == 1, so a handakuten after them is
                // not merged: "ｶﾟ" gives カ here, and the ﾟ is emitted on its own in the next
                // iteration.
                case 'ｳ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ヴ';
                        break;
                    }
                    c[0] = 'ウ';
                    break;
                }
                // Example: for "ｶﾞｷ", i = 0 sees ｶ followed by ﾞ, so voice is 1, c[0] becomes ガ
                // and delta is 1. The index then jumps past the mark to 2, where ｷ is the last
                // char and takes the else branch, giving "ガキ".
                case 'ｶ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ガ';
                        break;
                    }
                    c[0] = 'カ';
                    break;
                }
                case 'ｷ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ギ';
                        break;
                    }
                    c[0] = 'キ';
                    break;
                }
                case 'ｸ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'グ';
                        break;
                    }
                    c[0] = 'ク';
                    break;
                }
                case 'ｹ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ゲ';
                        break;
                    }
                    c[0] = 'ケ';
                    break;
                }
                case 'ｺ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ゴ';
                        break;
                    }
                    c[0] = 'コ';
                    break;
                }
                case 'ｻ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ザ';
                        break;
                    }
                    c[0] = 'サ';
                    break;
                }
                case 'ｼ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ジ';
                        break;
                    }
                    c[0] = 'シ';
                    break;
                }
                case 'ｽ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ズ';
                        break;
                    }
                    c[0] = 'ス';
                    break;
                }
                case 'ｾ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ゼ';
                        break;
                    }
                    c[0] = 'セ';
                    break;
                }
                case 'ｿ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ゾ';
                        break;
                    }
                    c[0] = 'ソ';
                    break;
                }
                case 'ﾀ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ダ';
                        break;
                    }
                    c[0] = 'タ';
                    break;
                }
                case 'ﾁ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ヂ';
                        break;
                    }
                    c[0] = 'チ';
                    break;
                }
                case 'ﾂ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ヅ';
                        break;
                    }
                    c[0] = 'ツ';
                    break;
                }
                case 'ﾃ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'デ';
                        break;
                    }
                    c[0] = 'テ';
                    break;
                }
                case 'ﾄ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ド';
                        break;
                    }
                    c[0] = 'ト';
                    break;
                }
                // The ﾊ row accepts both marks: voice 1 gives the voiced form and voice 2 the
                // semi-voiced form, so "ﾊﾞ" gives バ and "ﾊﾟ" gives パ, each with delta 1.
                case 'ﾊ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'バ';
                    }
                    else if (voice == 2) {
                        delta = 1;
                        c[0] = 'パ';
                    }
                    else {
                        c[0] = 'ハ';
                    }
                    break;
                }
                case 'ﾋ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ビ';
                    }
                    else if (voice == 2) {
                        delta = 1;
                        c[0] = 'ピ';
                    }
                    else {
                        c[0] = 'ヒ';
                    }
                    break;
                }
                case 'ﾌ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ブ';
                    }
                    else if (voice == 2) {
                        delta = 1;
                        c[0] = 'プ';
                    }
                    else {
                        c[0] = 'フ';
                    }
                    break;
                }
                case 'ﾍ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ベ';
                    }
                    else if (voice == 2) {
                        delta = 1;
                        c[0] = 'ペ';
                    }
                    else {
                        c[0] = 'ヘ';
                    }
                    break;
                }
                case 'ﾎ': {
                    if (voice == 1) {
                        delta = 1;
                        c[0] = 'ボ';
                    }
                    else if (voice == 2) {
                        delta = 1;
                        c[0] = 'ポ';
                    }
                    else {
                        c[0] = 'ホ';
                    }
                    break;
                }
                // None of the remaining cases tests voice, so a following mark is never merged:
                // "ｱﾞ" becomes ア followed by the unchanged halfwidth ﾞ.
                case 'ｦ': {
                    c[0] = 'ヲ';
                    break;
                }
                case 'ｧ': {
                    c[0] = 'ァ';
                    break;
                }
                case 'ｨ': {
                    c[0] = 'ィ';
                    break;
                }
                case 'ｩ': {
                    c[0] = 'ゥ';
                    break;
                }
                case 'ｪ': {
                    c[0] = 'ェ';
                    break;
                }
                case 'ｫ': {
                    c[0] = 'ォ';
                    break;
                }
                case 'ｬ': {
                    c[0] = 'ャ';
                    break;
                }
                case 'ｭ': {
                    c[0] = 'ュ';
                    break;
                }
                case 'ｮ': {
                    c[0] = 'ョ';
                    break;
                }
                case 'ｯ': {
                    c[0] = 'ッ';
                    break;
                }
                // The halfwidth prolonged sound mark widens to the katakana long vowel mark ー.
                case 'ｰ': {
                    c[0] = 'ー';
                    break;
                }
                case 'ｱ': {
                    c[0] = 'ア';
                    break;
                }
                case 'ｲ': {
                    c[0] = 'イ';
                    break;
                }
                case 'ｴ': {
                    c[0] = 'エ';
                    break;
                }
                case 'ｵ': {
                    c[0] = 'オ';
                    break;
                }
                case 'ﾅ': {
                    c[0] = 'ナ';
                    break;
                }
                case 'ﾆ': {
                    c[0] = 'ニ';
                    break;
                }
                case 'ﾇ': {
                    c[0] = 'ヌ';
                    break;
                }
                case 'ﾈ': {
                    c[0] = 'ネ';
                    break;
                }
                case 'ﾉ': {
                    c[0] = 'ノ';
                    break;
                }
                case 'ﾏ': {
                    c[0] = 'マ';
                    break;
                }
                case 'ﾐ': {
                    c[0] = 'ミ';
                    break;
                }
                case 'ﾑ': {
                    c[0] = 'ム';
                    break;
                }
                case 'ﾒ': {
                    c[0] = 'メ';
                    break;
                }
                case 'ﾓ': {
                    c[0] = 'モ';
                    break;
                }
                case 'ﾔ': {
                    c[0] = 'ヤ';
                    break;
                }
                case 'ﾕ': {
                    c[0] = 'ユ';
                    break;
                }
                case 'ﾖ': {
                    c[0] = 'ヨ';
                    break;
                }
                case 'ﾗ': {
                    c[0] = 'ラ';
                    break;
                }
                case 'ﾘ': {
                    c[0] = 'リ';
                    break;
                }
                case 'ﾙ': {
                    c[0] = 'ル';
                    break;
                }
                case 'ﾚ': {
                    c[0] = 'レ';
                    break;
                }
                case 'ﾛ': {
                    c[0] = 'ロ';
                    break;
                }
                case 'ﾜ': {
                    c[0] = 'ワ';
                    break;
                }
                case 'ﾝ': {
                    c[0] = 'ン';
                    break;
                }
                // A mark reached on its own stays the halfwidth mark; this happens when the kana
                // before it could not take it or when it starts the text. These two cases give the
                // same result as the default branch.
                case 'ﾞ': {
                    c[0] = 'ﾞ';
                    break;
                }
                case 'ﾟ': {
                    c[0] = 'ﾟ';
                    break;
                }
                // Anything outside the table is copied unchanged, such as ASCII, fullwidth text or
                // the punctuation U+FF61 to U+FF65.
                default: {
                    c[0] = ch;
                    break;
                }
                }
            }
            else {
                // Table for the last char: the same plain mappings as above but without voiced
                // forms, because no mark can follow; delta stays 0 here.
                switch (ch) {
                case 'ｳ': {
                    c[0] = 'ウ';
                    break;
                }
                case 'ｶ': {
                    c[0] = 'カ';
                    break;
                }
                case 'ｷ': {
                    c[0] = 'キ';
                    break;
                }
                case 'ｸ': {
                    c[0] = 'ク';
                    break;
                }
                case 'ｹ': {
                    c[0] = 'ケ';
                    break;
                }
                case 'ｺ': {
                    c[0] = 'コ';
                    break;
                }
                case 'ｻ': {
                    c[0] = 'サ';
                    break;
                }
                case 'ｼ': {
                    c[0] = 'シ';
                    break;
                }
                case 'ｽ': {
                    c[0] = 'ス';
                    break;
                }
                case 'ｾ': {
                    c[0] = 'セ';
                    break;
                }
                case 'ｿ': {
                    c[0] = 'ソ';
                    break;
                }
                case 'ﾀ': {
                    c[0] = 'タ';
                    break;
                }
                case 'ﾁ': {
                    c[0] = 'チ';
                    break;
                }
                case 'ﾂ': {
                    c[0] = 'ツ';
                    break;
                }
                case 'ﾃ': {
                    c[0] = 'テ';
                    break;
                }
                case 'ﾄ': {
                    c[0] = 'ト';
                    break;
                }
                case 'ﾊ': {
                    c[0] = 'ハ';
                    break;
                }
                case 'ﾋ': {
                    c[0] = 'ヒ';
                    break;
                }
                case 'ﾌ': {
                    c[0] = 'フ';
                    break;
                }
                case 'ﾍ': {
                    c[0] = 'ヘ';
                    break;
                }
                case 'ﾎ': {
                    c[0] = 'ホ';
                    break;
                }
                case 'ｦ': {
                    c[0] = 'ヲ';
                    break;
                }
                case 'ｧ': {
                    c[0] = 'ァ';
                    break;
                }
                case 'ｨ': {
                    c[0] = 'ィ';
                    break;
                }
                case 'ｩ': {
                    c[0] = 'ゥ';
                    break;
                }
                case 'ｪ': {
                    c[0] = 'ェ';
                    break;
                }
                case 'ｫ': {
                    c[0] = 'ォ';
                    break;
                }
                case 'ｬ': {
                    c[0] = 'ャ';
                    break;
                }
                case 'ｭ': {
                    c[0] = 'ュ';
                    break;
                }
                case 'ｮ': {
                    c[0] = 'ョ';
                    break;
                }
                case 'ｯ': {
                    c[0] = 'ッ';
                    break;
                }
                case 'ｰ': {
                    c[0] = 'ー';
                    break;
                }
                case 'ｱ': {
                    c[0] = 'ア';
                    break;
                }
                case 'ｲ': {
                    c[0] = 'イ';
                    break;
                }
                case 'ｴ': {
                    c[0] = 'エ';
                    break;
                }
                case 'ｵ': {
                    c[0] = 'オ';
                    break;
                }
                case 'ﾅ': {
                    c[0] = 'ナ';
                    break;
                }
                case 'ﾆ': {
                    c[0] = 'ニ';
                    break;
                }
                case 'ﾇ': {
                    c[0] = 'ヌ';
                    break;
                }
                case 'ﾈ': {
                    c[0] = 'ネ';
                    break;
                }
                case 'ﾉ': {
                    c[0] = 'ノ';
                    break;
                }
                case 'ﾏ': {
                    c[0] = 'マ';
                    break;
                }
                case 'ﾐ': {
                    c[0] = 'ミ';
                    break;
                }
                case 'ﾑ': {
                    c[0] = 'ム';
                    break;
                }
                case 'ﾒ': {
                    c[0] = 'メ';
                    break;
                }
                case 'ﾓ': {
                    c[0] = 'モ';
                    break;
                }
                case 'ﾔ': {
                    c[0] = 'ヤ';
                    break;
                }
                case 'ﾕ': {
                    c[0] = 'ユ';
                    break;
                }
                case 'ﾖ': {
                    c[0] = 'ヨ';
                    break;
                }
                case 'ﾗ': {
                    c[0] = 'ラ';
                    break;
                }
                case 'ﾘ': {
                    c[0] = 'リ';
                    break;
                }
                case 'ﾙ': {
                    c[0] = 'ル';
                    break;
                }
                case 'ﾚ': {
                    c[0] = 'レ';
                    break;
                }
                case 'ﾛ': {
                    c[0] = 'ロ';
                    break;
                }
                case 'ﾜ': {
                    c[0] = 'ワ';
                    break;
                }
                case 'ﾝ': {
                    c[0] = 'ン';
                    break;
                }
                case 'ﾞ': {
                    c[0] = 'ﾞ';
                    break;
                }
                case 'ﾟ': {
                    c[0] = 'ﾟ';
                    break;
                }
                default: {
                    c[0] = ch;
                    break;
                }
                }
            }
            // Skips a merged mark: with delta 1 the index moves onto the mark and the loop
            // increment moves past it; with delta 0 the index is unchanged.
            i = i + delta;
            // Exactly one char is appended per iteration, so the output is shorter than the input
            // by the number of merged marks: "ﾊﾟﾝ" (3 chars) gives "パン" (2 chars).
            converted.append(c[0]);
        }
        return converted.toString();
    }

    /**
     * Narrows fullwidth ASCII forms and wide CJK punctuation using a table that mirrors the first
     * pass of toFullWidth case for case. There is no katakana pass, so fullwidth katakana,
     * including what toFullWidth widened, is left as is. Null or empty input yields an empty
     * string. Output length always equals input length, because each char maps to exactly one
     * char.
     */
    public static final String toHalfWidth (String fullStr) {
        if(fullStr == null || fullStr.length() <= 0) {
            return "";
        }
        StringBuilder halfBuf = new StringBuilder();
        int len = fullStr.length();
        // Walks by char index, so a surrogate pair is seen as two chars, each of which falls to
        // the default branch and is copied in order.
        for (int i=0; i < len; i++) {
            char ch = fullStr.charAt(i);
            switch(ch) {
            // The ideographic space U+3000 narrows to an ASCII space, and the fullwidth forms
            // below map back by subtracting 0xFEE0, so 0xFF21 gives 'A'.
            case '\u3000':
                halfBuf.append(' ');
                break;
            case '\uFF01':
                halfBuf.append('!');
                break;
            // The typographic quotation marks U+201D, U+2019 and U+2018 narrow to the double
            // quote, the apostrophe and the backtick whatever their source, because toFullWidth
            // produces these marks for those ASCII chars.
            case '\u201D':
                halfBuf.append('\"');
                break;
            case '\uFF03':
                halfBuf.append('#');
                break;
            case '\uFF04':
                halfBuf.append('$');
                break;
            case '\uFF05':
                halfBuf.append('%');
                break;
            case '\uFF06':
                halfBuf.append('&');
                break;
            case '\u2019':
                halfBuf.append('\'');
                break;
            case '\uFF08':
                halfBuf.append('(');
                break;
            case '\uFF09':
                halfBuf.append(')');
                break;
            case '\uFF0A':
                halfBuf.append('*');
                break;
            case '\uFF0B':
                halfBuf.append('+');
                break;
            case '\uFF0C':
                halfBuf.append(',');
                break;
            case '\uFF0D':
                halfBuf.append('-');
                break;
            case '\uFF0E':
                halfBuf.append('.');
                break;
            case '\uFF0F':
                halfBuf.append('/');
                break;
            case '\uFF10':
                halfBuf.append('0');
                break;
            case '\uFF11':
                halfBuf.append('1');
                break;
            case '\uFF12':
                halfBuf.append('2');
                break;
            case '\uFF13':
                halfBuf.append('3');
                break;
            case '\uFF14':
                halfBuf.append('4');
                break;
            case '\uFF15':
                halfBuf.append('5');
                break;
            case '\uFF16':
                halfBuf.append('6');
                break;
            case '\uFF17':
                halfBuf.append('7');
                break;
            case '\uFF18':
                halfBuf.append('8');
                break;
            case '\uFF19':
                halfBuf.append('9');
                break;
            case '\uFF1A':
                halfBuf.append(':');
                break;
            case '\uFF1B':
                halfBuf.append(';');
                break;
            case '\uFF1C':
                halfBuf.append('<');
                break;
            case '\uFF1D':
                halfBuf.append('=');
                break;
            case '\uFF1E':
                halfBuf.append('>');
                break;
            case '\uFF1F':
                halfBuf.append('?');
                break;
            case '\uFF20':
                halfBuf.append('@');
                break;
            case '\uFF21':
                halfBuf.append('A');
                break;
            case '\uFF22':
                halfBuf.append('B');
                break;
            case '\uFF23':
                halfBuf.append('C');
                break;
            case '\uFF24':
                halfBuf.append('D');
                break;
            case '\uFF25':
                halfBuf.append('E');
                break;
            case '\uFF26':
                halfBuf.append('F');
                break;
            case '\uFF27':
                halfBuf.append('G');
                break;
            case '\uFF28':
                halfBuf.append('H');
                break;
            case '\uFF29':
                halfBuf.append('I');
                break;
            case '\uFF2A':
                halfBuf.append('J');
                break;
            case '\uFF2B':
                halfBuf.append('K');
                break;
            case '\uFF2C':
                halfBuf.append('L');
                break;
            case '\uFF2D':
                halfBuf.append('M');
                break;
            case '\uFF2E':
                halfBuf.append('N');
                break;
            case '\uFF2F':
                halfBuf.append('O');
                break;
            case '\uFF30':
                halfBuf.append('P');
                break;
            case '\uFF31':
                halfBuf.append('Q');
                break;
            case '\uFF32':
                halfBuf.append('R');
                break;
            case '\uFF33':
                halfBuf.append('S');
                break;
            case '\uFF34':
                halfBuf.append('T');
                break;
            case '\uFF35':
                halfBuf.append('U');
                break;
            case '\uFF36':
                halfBuf.append('V');
                break;
            case '\uFF37':
                halfBuf.append('W');
                break;
            case '\uFF38':
                halfBuf.append('X');
                break;
            case '\uFF39':
                halfBuf.append('Y');
                break;
            case '\uFF3A':
                halfBuf.append('Z');
                break;
            // The wide forms U+FF3B, U+FF3C, U+FF3D and U+FF5E have no case, so they are copied
            // unchanged by the default branch.
            case '\uFF3E':
                halfBuf.append('^');
                break;
            case '\uFF3F':
                halfBuf.append('_');
                break;
            case '\u2018':
                halfBuf.append('`');
                break;
            case '\uFF41':
                halfBuf.append('a');
                break;
            case '\uFF42':
                halfBuf.append('b');
                break;
            case '\uFF43':
                halfBuf.append('c');
                break;
            case '\uFF44':
                halfBuf.append('d');
                break;
            case '\uFF45':
                halfBuf.append('e');
                break;
            case '\uFF46':
                halfBuf.append('f');
                break;
            case '\uFF47':
                halfBuf.append('g');
                break;
            case '\uFF48':
                halfBuf.append('h');
                break;
            case '\uFF49':
                halfBuf.append('i');
                break;
            case '\uFF4A':
                halfBuf.append('j');
                break;
            case '\uFF4B':
                halfBuf.append('k');
                break;
            case '\uFF4C':
                halfBuf.append('l');
                break;
            case '\uFF4D':
                halfBuf.append('m');
                break;
            case '\uFF4E':
                halfBuf.append('n');
                break;
            case '\uFF4F':
                halfBuf.append('o');
                break;
            case '\uFF50':
                halfBuf.append('p');
                break;
            case '\uFF51':
                halfBuf.append('q');
                break;
            case '\uFF52':
                halfBuf.append('r');
                break;
            case '\uFF53':
                halfBuf.append('s');
                break;
            case '\uFF54':
                halfBuf.append('t');
                break;
            case '\uFF55':
                halfBuf.append('u');
                break;
            case '\uFF56':
                halfBuf.append('v');
                break;
            case '\uFF57':
                halfBuf.append('w');
                break;
            case '\uFF58':
                halfBuf.append('x');
                break;
            case '\uFF59':
                halfBuf.append('y');
                break;
            case '\uFF5A':
                halfBuf.append('z');
                break;
            case '\uFF5B':
                halfBuf.append('{');
                break;
            case '\uFF5C':
                halfBuf.append('|');
                break;
            case '\uFF5D':
                halfBuf.append('}');
                break;
            // Wide CJK punctuation narrows to the halfwidth forms U+FF61 to U+FF65, not to ASCII,
            // so the ideographic full stop and comma stay Japanese punctuation; these cases
            // reverse the U+FF61 to U+FF65 cases of toFullWidth.
            case '\u3002':
                halfBuf.append('\uFF61');
                break;
            case '\u300C':
                halfBuf.append('\uFF62');
                break;
            case '\u300D':
                halfBuf.append('\uFF63');
                break;
            case '\u3001':
                halfBuf.append('\uFF64');
                break;
            case '\u30FB':
                halfBuf.append('\uFF65');
                break;
            // The fullwidth yen sign U+FFE5 narrows to a backslash, undoing the backslash case of
            // toFullWidth.
            case '\uFFE5':
                halfBuf.append('\\');
                break;
            default:
                // All other chars are copied unchanged, including hiragana, fullwidth katakana and
                // halfwidth katakana. Example: "ガ１" gives "ガ1", not "ｶﾞ1".
                halfBuf.append(new String(new char[]{ch}));
            }
        }
        return halfBuf.toString();
    }
}
