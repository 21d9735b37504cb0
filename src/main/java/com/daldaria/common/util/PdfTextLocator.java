/*
 * Searches PDF text for a term while PDFBox strips the page text. Each glyph's Unicode text is
 * compared with the next expected character of the term, lowercased on both sides when the search
 * is case-insensitive. Every complete match is stored as the list of its TextPositions, which
 * reqResult returns once stripping is done. Match state lives in fields, so a match can continue
 * across writeString calls.
 */
package com.daldaria.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class PdfTextLocator extends PDFTextStripper 
{
	private String searchTerm;
	private boolean caseSensitive = true;
	private List results = new ArrayList();
	
	public PdfTextLocator(String term, boolean cSensitive) throws IOException
	{
		searchTerm = term;
		caseSensitive = cSensitive;
		if (!cSensitive)
			searchTerm = searchTerm.toLowerCase();
	}

	public List reqResult()
	{
		return results;
	}

	/**
	 * matchIndex is the position in searchTerm expected next, and currentMatch holds the glyphs
	 * matched so far.
	 */
	private int matchIndex=0, matchCount=0;
	private List<TextPosition> currentMatch = new ArrayList<TextPosition>();
	
	@Override
	protected void writeString(String string, List<TextPosition> textPositions) throws IOException 
	{
		for (TextPosition text : textPositions) 
		{
			String s=text.getUnicode();
			if (!caseSensitive)
				s=s.toLowerCase();
			String t = String.valueOf(searchTerm.charAt(matchIndex));
			if (s.equals(t)) 
			{
				matchIndex++;
				currentMatch.add(text);
				if (matchIndex >= searchTerm.length())
				{
					matchIndex = 0;
					results.add(currentMatch);
					currentMatch = new ArrayList<TextPosition>();
				}
			} else 
			{
				// try again from the second position of the failed partial match
				List<TextPosition> retry = new ArrayList<TextPosition>(currentMatch);
				matchIndex = 0;
				currentMatch.clear();
				// The partial match, minus its first glyph and plus the failing one, is replayed
				// recursively. For term "aab" and text "aaab", the third "a" fails against "b".
				// Replaying "a", "a" restores two matched characters, and the following "b" then
				// completes the match.
				if (!retry.isEmpty())
				{
					retry.remove(0);
					retry.add(text);
					writeString(string, retry);
				}
			}
		}
	}
}
