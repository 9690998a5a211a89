/*
 * Tests TextLoader against the app's real raw resource through the Robolectric application: the
 * index of 26 chapters, each chapter's entry count against chapterSizes, the fields of the first
 * chapter's entries, the note and rule files parsed into SelectionRule lists, and an empty list
 * for a chapter or name the archive lacks.
 */
package com.nortetra.dhammapada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.adapters.PlainEntry;
import app.ui.adapters.SelectionRule;
import app.ui.adapters.VerseEntry;

/**
 * Reads the texts archive through the real raw resource, as the screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class TextLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void indexAndChaptersLoad() {
        ArrayList<PlainEntry> index = TextLoader.loadIndex(context);
        // One index entry per chapter; body holds the chapter title.
        assertEquals(26, index.size());
        assertEquals("Morning", index.get(0).body);
        // loadItems numbers chapters from 1, while chapterSizes is indexed from 0.
        for (int chapter = 1; chapter <= 26; chapter++)
            assertEquals(TextLoader.chapterSizes[chapter - 1], TextLoader.loadItems(context, chapter).size());

        ArrayList<VerseEntry> items = TextLoader.loadItems(context, 1);
        // A reference can name one verse or a range.
        assertEquals("1-3", items.get(0).reference);
        assertEquals("4-6", items.get(1).reference);
        assertEquals("7", items.get(2).reference);
        assertEquals("The open door shares a simple gift.\nRain falls softly.", items.get(0).body.toString());
        assertEquals("riṇaḍha luri mūluri\nvaṃñu tovaṃñu", items.get(0).paliText);
        // verse is 1 for the second entry, though its reference starts at 4.
        assertEquals(1, items.get(1).verse);
    }

    @Test
    public void notesAndRulesParse() {
        ArrayList<SelectionRule> notes = TextLoader.loadEntries(context, "n.txt");
        assertEquals(4, notes.size());
        assertEquals("lamp", notes.get(0).title);
        assertTrue(notes.get(0).containsCode(1, 7));
        ArrayList<SelectionRule> rules = TextLoader.loadEntries(context, "pn.txt");
        assertEquals(3, rules.size());
        assertTrue(rules.get(2).allowsCode(9, 9));
    }

    @Test
    public void missingEntryGivesEmptyList() {
        // Chapter 27 is one past the last, and x.txt is not in the archive; both give empty lists
        // rather than failing.
        assertTrue(TextLoader.loadItems(context, 27).isEmpty());
        assertTrue(TextLoader.loadEntries(context, "x.txt").isEmpty());
    }
}
