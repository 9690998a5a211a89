/*
 * Reads verse, Pali, index and rule text from a gzip-compressed archive held as a raw resource,
 * and steps through verse positions. Each loader opens a named entry through openArchiveEntry,
 * wraps it in a UTF-8 reader and parses it line by line. Errors are swallowed, so callers receive
 * an empty or partial list. A position packs the chapter into its high byte and the verse index
 * into its low byte, and stepping wraps across the 26 chapters using chapterSizes.
 */
package com.nortetra.dhammapada;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.resources.RawIds;

import app.ui.adapters.PlainEntry;
import app.ui.adapters.SelectionRule;
import app.ui.adapters.VerseEntry;

import archive.ArchiveEntry;
import archive.ArchiveInputStream;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public abstract class TextLoader
{

	// Number of entries in each of the 26 chapters
	final static int[] chapterSizes =
		{
			20, 12, 11, 15, 15, 12, 10, 15, 13, 14, 10, 10, 12,
			12, 12, 11, 13, 18, 10, 17, 15, 14, 14, 25, 23, 41
		};

	/**
	 * Wraps the stream in an 8 KB buffer, so lines are read without a native read per character.
	 */
	private static BufferedReader openUtf8Reader(InputStream stream)
		throws UnsupportedEncodingException
	{
		return new BufferedReader(
			new InputStreamReader(stream, "UTF-8"),
			8 * 1024
		);
	}
		
	/**
	 * Chapter 3 maps to entry "3.txt", or to "p3.txt" when the Pali text is requested.
	 */
	private static InputStream openTextStream(Context context, boolean pali, int chapter)
	{
		String fileName = Integer.toString(chapter) + ".txt";
		if (pali)
			fileName = "p" + fileName;
		return openArchiveEntry(context, fileName);
	}
		
	/**
	 * Each call reopens the resource and decompresses it from the start, scanning entries in order
	 * until one matches. The returned stream is positioned at that entry's data.
	 */
	static InputStream openArchiveEntry(Context context, String entryName)
	{
		InputStream raw = null;
		try {
			raw = context.getResources().openRawResource(RawIds.texts);
			GZIPInputStream stream = new GZIPInputStream(raw);
			ArchiveInputStream archiveStream = new ArchiveInputStream(stream);
			ArchiveEntry archiveEntry;
		    while ((archiveEntry = archiveStream.nextEntry()) != null) {
		    	if (archiveEntry.getName().equals(entryName))
		    		return archiveStream;
		    }
		}
		catch (Exception e)
		{
			// FileNotFoundException, IOException ...
		}
		// The resource is closed when no entry is returned. Null here makes the caller's reader
		// fail, which each loader catches and turns into an empty or partial list.
		try {
			if (raw != null)
				raw.close();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * For example, position 19 is chapter 0, verse 19, the last of its 20 verses, so it moves to
	 * chapter 1, verse 0, giving 256. The last verse of chapter 25 wraps to position 0.
	 */
	public static int nextPosition(int position)
	{
		int chapter = (position & 0xFF00) / 256;
		int verse = position & 0xFF;
		if (verse < chapterSizes[chapter]-1)
			verse++;
		else
		{
			if (chapter < 25)
				chapter++;
			else
				chapter = 0;
			verse = 0;
		}
		return chapter * 256 + verse;
	}

	/**
	 * For example, position 256 goes back to 19, and position 0 wraps to chapter 25, verse 40,
	 * giving 25*256+40 = 6440.
	 */
	public static int previousPosition(int position)
	{
		int chapter = (position & 0xFF00) / 256;
		int verse = position & 0xFF;
		if (verse > 0)
			verse--;
		else
		{
			if (chapter > 0)
				chapter--;
			else
				chapter = 25;
			verse = chapterSizes[chapter]-1;
		}
		return chapter * 256 + verse;
	}
	
	static VerseEntry loadItem(Context context, int chapter, int verse)
	{
		// The whole chapter is parsed to return one verse; a verse index beyond the loaded list
		// makes get throw.
		ArrayList <VerseEntry> items = loadItems(context, chapter);
		VerseEntry result = items.get(verse);
		items.clear();
		return result;
	}
	
	static ArrayList <VerseEntry> loadItems(Context context, int chapter)
	{
		ArrayList <VerseEntry> result = new ArrayList <VerseEntry>();
		BufferedReader reader = null;
		try
		{
			reader = openUtf8Reader(openTextStream(context, false, chapter));
			// Pali lines are paired with English lines by line number; if the Pali entry runs out
			// first, readLine passes null to VerseEntry.
			BufferedReader paliReader = openUtf8Reader(openTextStream(context, true, chapter));
			try {
				// References restart at 1 in each chapter. An item covering count verses gets a
				// range: for a first item with count 2 the reference is "1-2", and the next item
				// starts at 3.
				int nextNumber = 1;
				int verse = 0;
				String line;
				while ((line = reader.readLine()) != null) {
					VerseEntry item = new VerseEntry(line, paliReader.readLine());
					item.chapter = chapter;
					item.verse = verse++;
					item.reference = Integer.toString(nextNumber);
					nextNumber += item.count;
					if (item.count > 1)
						item.reference += "-" + Integer.toString(nextNumber-1);
					result.add(item);
				}
			}
			finally {
				paliReader.close();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try {
				if (reader != null) reader.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	static ArrayList <PlainEntry> loadIndex(Context context)
	{
		ArrayList <PlainEntry> result = new ArrayList <PlainEntry>();
		try
		{
			BufferedReader reader = openUtf8Reader(openArchiveEntry(context, "c.txt"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					PlainEntry item = new PlainEntry();
					// Each line must have four "~"-separated fields. A line with fewer fields,
					// including one whose trailing fields are empty, since split drops trailing
					// empty strings, throws and ends the list at the lines read so far.
					final String[] parts = line.split("~");
					item.label = parts[0];
					item.body = parts[1];
					item.footer = parts[2];
					item.note = parts[3];
					result.add(item);
				}
			}
			finally {
				reader.close();
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	static ArrayList <SelectionRule> loadEntries(Context context, String entryName)
	{
		ArrayList <SelectionRule> result = new ArrayList <SelectionRule>();
		try
		{
			BufferedReader reader = openUtf8Reader(openArchiveEntry(context, entryName));
			try {
				String line;
				// Lines without a "|" separator are skipped rather than passed to SelectionRule.
				while ((line = reader.readLine()) != null)
					if (line.contains("|"))
						result.add(new SelectionRule(line));
			}
			finally {
				reader.close();
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	/**
	 * A fresh Paint is built per call from the given size and styled typeface; the float width is
	 * rounded to the nearest pixel.
	 */
	static int measureTextWidth(String text, int textSize, Typeface typeface, int style)
	{
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.create(typeface, style));
		return Math.round(paint.measureText(text, 0, text.length()));
	}
	
	/**
	 * Only the listed marked letters are replaced by their plain base letter, with all three n
	 * forms becoming 'n'; every other character is kept, so the length never changes.
	 */
	public static String removeDiacritics(String source)
	{
		char[]  newChars = source.toCharArray();
		for (int i = 0; i < source.length(); i++) {
			switch (newChars[i]) {
			  case '\u0101':
			    newChars[i] = 'a';
			    break;
			  case '\u012b':
			    newChars[i] = 'i';
			    break;
			  case '\u016b':
			    newChars[i] = 'u';
			    break;
			  case '\u1e6d':
			    newChars[i] = 't';
			    break;
			  case '\u1e43':
			    newChars[i] = 'm';
			    break;
			  case '\u1e0d':
			    newChars[i] = 'd';
			    break;
			  case '\u00f1':
			  case '\u1e45':
			  case '\u1e47':
			    newChars[i] = 'n';
			    break;
			  case '\u1e37':
			    newChars[i] = 'l';
			    break;
			}
		}
		return String.valueOf(newChars);
	}
}
