/*
 * Parses the part of an EPUB CFI before '!' into Step objects and returns them, with the unparsed
 * text after '!', in a StepsAndRemainder. The static parse method strips the epubcfi( ) wrapper,
 * then drives a private instance that holds the inner string and a shared read position.
 * readNumber and readBracketed each consume from that position and stop on the first character
 * they did not consume. escape adds the caret escaping that readBracketed removes.
 */
package com.talbeza.util.epub.cfi;

import java.util.ArrayList;

/** Parses an EPUB CFI. */
public final class CFIParser {
    /** Parses an EPUB CFI.  On success, extracts steps along the inner path and returns them, along
     *   with any remainder (that is, the portion after '!').  Throws CFISyntaxException on error.
     */
    public static StepsAndRemainder parse(final String source) throws CFISyntaxException {
        // Both the prefix and the closing parenthesis are required; a null source throws
        // NullPointerException here, before any parsing.
        if (!source.startsWith("epubcfi(") || !source.endsWith(")")) {
            throw new CFISyntaxException();
        }
        // Strip "epubcfi(" and ")".
        final String inner = source.substring("epubcfi(".length(), source.length() - ")".length());
        final CFIParser parser = new CFIParser(inner);

        final ArrayList<Step> steps = new ArrayList<Step>();
        // Each pass consumes one "/N" or "/N[text]" step; for "epubcfi(/6/4[chap01]!/4/2)" this
        // yields steps 6 and 4, with assertion "chap01" on the second, and remainder "/4/2".
        while (parser.position < parser.source.length()) {
            if (parser.source.charAt(parser.position) == '!') {
                break;
            }
            if (parser.position >= parser.source.length()
                || parser.source.charAt(parser.position) != '/') {
                throw new CFISyntaxException();
            }
            ++parser.position;
            // A step of zero makes the Step constructor throw IndexOutOfBoundsException rather
            // than CFISyntaxException.
            final int index = parser.readNumber();
            String assertio = null;
            if (parser.position < parser.source.length()
                    && parser.source.charAt(parser.position) == '[') {
                ++parser.position;
                assertio = parser.readBracketed();
                if (parser.position >= parser.source.length()
                    || parser.source.charAt(parser.position) != ']') {
                    throw new CFISyntaxException();
                }
                ++parser.position;
            }
            steps.add(new Step(index, assertio));
        }
        // Reaching the end means no '!' was found, which is rejected, as is a leading '!' that
        // leaves no steps.
        if (parser.position >= parser.source.length()) {
            throw new CFISyntaxException();
        }
        if (steps.isEmpty()) {
            throw new CFISyntaxException();
        }
        assert parser.source.charAt(parser.position) == '!';
        ++parser.position;
        final String remainder = parser.source.substring(parser.position);

        return new StepsAndRemainder(steps, remainder);
    }

    /** Escapes the input as a string usable in a CFI. */
    public static String escape(final String in) {
        // Prefixes each bracket, comma, semicolon, caret or parenthesis with a caret, so "a[b]"
        // becomes "a^[b^]".
        return in.replaceAll("([\\[\\],;^\\(\\)])", "^$1");
    }

    // Private members

    private final String source;
    private int position;

    private CFIParser(final String source) {
        if (source == null) {
            throw new NullPointerException();
        }
        this.source = source;
        position = 0;
    }

    /** Reads a (possibly empty) string of decimal digits and returns its value. */
    private int readNumber() throws CFISyntaxException {
        final int initial = position;
        while (position < source.length()
                && '0' <= source.charAt(position) && source.charAt(position) <= '9') {
            ++position;
        }
        try {
            // An empty digit run, or one too large for an int, makes parseInt fail.
            return Integer.parseInt(source.substring(initial, position));
        } catch (final NumberFormatException e) {
            throw new CFISyntaxException(e);
        }
    }

    /** Reads and returns the contents of a bracketed string. */
    private String readBracketed() throws CFISyntaxException {
        final StringBuilder builder = new StringBuilder();
        while (position < source.length() && source.charAt(position) != ']') {
            // A caret makes the next character literal, even ']'; a caret as the last character is
            // an error.
            if (source.charAt(position) == '^') {
                ++position;
                if (position >= source.length()) {
                    throw new CFISyntaxException();
                }
            }
            builder.append(source.charAt(position));
            ++position;
        }
        return builder.toString();
    }
}
