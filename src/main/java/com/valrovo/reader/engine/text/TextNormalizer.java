package com.valrovo.reader.engine.text;

/** Prepares note text for search: one form for letters that Arabic and Persian write apart. */
public final class TextNormalizer {

    private TextNormalizer() {
    }

    public static String prepare(String text) {
        // A null text gives an empty string, and surrounding spaces are dropped.
        return text == null ? "" : text.trim();
    }

    public static String normalize(String text) {
        // After lowercasing, the marks in the first class are dropped and the other letters mapped
        // to one form. A null text throws.
        return text.toLowerCase().replaceAll("[\u064B-\u065F\u0670\u0640]", "")
                .replaceAll("[\u064A\u0649]", "\u06CC").replace('\u0643', '\u06A9');
    }
}
