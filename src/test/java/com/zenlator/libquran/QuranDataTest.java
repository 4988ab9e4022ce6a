/*
 * Checks the static Quran tables in Cache1 after startReader has loaded them. They cover
 * cumulative sura and ruku offsets, a per-aya lookup, sura names, and aya text from the chosen
 * script or translation. Indexes past the end are expected to yield 0 or an empty string rather
 * than throw.
 */
package com.zenlator.libquran;

import static com.zenlator.quranaya.TestSupport.startReader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlator.quranaya.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuranDataTest {

    @Test
    public void suraAndRukuTablesMatchTheMushaf() {
        startReader();
        // ArrSura holds cumulative aya offsets: 1 at sura 0 and 6237 after sura 114, so ArrSura(2)
        // minus ArrSura(1) gives 286.
        assertEquals(1, Cache1.ArrSura(0));
        assertEquals(6237, Cache1.ArrSura(114));
        // Aya counts as GoToDialogFragment takes them, ruku lengths as AyahPlayer takes them.
        assertEquals(286, Cache1.ArrSura(2) - Cache1.ArrSura(1));
        assertEquals(7, Cache1.ArrRoukh(2) - Cache1.ArrRoukh(1));
        // ArrSuraRoukh gives a sura's first ruku number: 2 for sura 1, and 557 one past the last
        // sura.
        assertEquals(2, Cache1.ArrSuraRoukh(1));
        assertEquals(557, Cache1.ArrSuraRoukh(114));
        assertEquals(8, Cache1.ArrRoukh(1));
        assertEquals(6237, Cache1.ArrRoukh(556));
        // Aya index 7 is Al-Baqarah 1, in its first ruku; index 6235 is the last aya.
        assertEquals(2, Cache1.ArrQuran(7, 1));
        assertEquals(1, Cache1.ArrQuran(7, 2));
        assertEquals(1, Cache1.ArrQuran(7, 5));
        assertEquals(114, Cache1.ArrQuran(6235, 1));
        assertEquals(6, Cache1.ArrQuran(6235, 5));
        assertEquals("An-Nas", Cache1.ArrSuraNameCstr(114));
        // Index 6236 lies one past the last filled aya and gives 0, and sura 115 gives an empty
        // name.
        assertEquals(0, Cache1.ArrQuran(6236, 1));
        assertEquals("", Cache1.ArrSuraNameCstr(115));
    }

    @Test
    public void textsComeFromTheChosenScriptAndTranslation() {
        startReader();
        // The first argument picks the source: 0 is the script text and 1 is the translation.
        assertTrue(Cache1.getAya1(0, 6230).startsWith("قُلۡ أَعُوذُ"));
        assertEquals("From among the jinn and mankind", Cache1.getAya1(1, 6235));
        assertEquals("", Cache1.getAya1(0, 6236));
        // An unknown translation name leaves translation lookups empty.
        // MainActivity.setTranslation then loads a real one for the next read.
        Cache1.setTranslation1("Missing", 0);
        assertEquals("", Cache1.getAya1(1, 0));
        MainActivity.setTranslation("English-Mahmood");
        assertEquals("[All] praise is [due] to Allah, Lord of the worlds", Cache1.getAya1(1, 1));
    }
}
