package com.zenlator.quranaya;

/**
 * One key per aya, in Quran order: the name of the aya's picture, assets/images/&lt;key&gt;.jpg.
 */
public class VerseKeys {

    public static final String[] verseKeys = new String[6236];

    static {
        for (int i = 0; i < verseKeys.length; i++) {
            // Numbering starts at 1: verseKeys[0] is "aya1" and verseKeys[6235] is "aya6236".
            verseKeys[i] = "aya" + (i + 1);
        }
    }
}
