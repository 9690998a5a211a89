/*
 * Replaces TextView's own drawing with a per-line renderer. When justification is on, it stretches
 * each wrapped line except the last one and lines ending in '\n' to the layout width by widening
 * the gaps between words. onDraw takes line breaks from the standard Layout and walks each line in
 * span runs, so CharacterStyle spans colour, underline and outline each piece. It also records
 * each line's computed gap width in spaceWidths. getJustifiedOffset reads those widths back to
 * turn a touch x into a character offset, and JustifyMovementMethod uses that offset to hit-test
 * ClickableSpans, so offsets follow the gaps of the most recent draw.
 */
package com.nortetra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.TextView;
import spans.OutlineStyle;

public class JustifyTextView extends TextView {
	
	/**
	 * Compared against span runs so that a run made of only the line's trailing newline ends the
	 * walk over that line.
	 */
	private static final String NEWLINE = String.valueOf('\n');
	private boolean justified;
	/**
	 * Gap width per layout line index, stored as Float. onDraw writes -1 and then the justified
	 * gap, and getJustifiedOffset treats a positive value as a justified line.
	 */
	private final SparseArray spaceWidths = new SparseArray();
	
	
	public JustifyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        TextPaint textPaint = getPaint(); 
        // Set once on the view's own paint, which onDraw and getJustifiedOffset both reuse.
        textPaint.setAntiAlias(true);
		
	}
	
	public JustifyTextView(Context context){
		this(context, null);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try{
			// The paint is re-synced with the view's size, colour and drawable state every frame,
			// because the run loops below change it through spans.
			TextPaint textPaint = getPaint(); 
			final float textSize = getTextSize();
			textPaint.setTextSize(getTextSize());
			final int textColor = getCurrentTextColor();
			textPaint.setColor(textColor);
			textPaint.drawableState = getDrawableState();
	        
	        final CharSequence text = getText(); 
			final String fullText = text.toString();
			CharacterStyle[] spans = null;
			final Spannable spantext;
			if (text instanceof Spannable) {
				spantext = (Spannable) text;
				spans = spantext.getSpans(0, spantext.length(), CharacterStyle.class);
			} else
				spantext = null;
			
			final Layout textLayout = getLayout();
			final float maxWidth = textLayout.getWidth();
			
			final Typeface currentTypeface = getTypeface();
			
			// The selection only counts while focused; -1 means no ClickableSpan gets the
			// selection underline.
			final int selectionStart = isFocused() ? Selection.getSelectionStart(text) : -1;
    		final int selectionEnd = isFocused() ? Selection.getSelectionEnd(text) : -1;
			
			for (int j = 0; j < textLayout.getLineCount(); j++) {
				
				// Reset the saved space width to the default value (-1)
				spaceWidths.put(j, -1f);

				int start = textLayout.getLineStart(j);
				int end = textLayout.getLineEnd(j);
				final String line = fullText.substring(start, end);
				
				// A line is stretched only if it neither ends a paragraph with '\n' nor is the
				// layout's last line, so final lines stay ragged.
				final boolean justifyLine = justified && endsWithoutNewline(line) && j < textLayout.getLineCount() - 1;

				final String[] words;
				// Only the word count is used, as the number of gaps plus one. split drops
				// trailing empty strings, so "one two three " gives 3 words and 2 gaps.
				if (justifyLine)
					words = line.split(" ");
				else
					words = new String[0];

				// Layout baselines are relative to the layout's top, so the top padding is added.
				final float baselineY = getPaddingTop() + textLayout.getLineBaseline(j);
				
				float spaceWidth = 0;
				float lineWidth = 0;
				if (spantext != null && spans != null) {
						try{
						// A single word has no gap to widen, so spaceWidth stays 0.
						if (justifyLine && words.length > 1) {
							
							// get the total width of the line (just the visible
							// characters), and the remaining visible space
							// divided among all the spaces.

							int index = start;
							do {
								// nextSpanTransition returns the next index where any
								// CharacterStyle starts or ends, capped at end, so every character
								// in a run shares one set of spans.
								int nextSpanEndIndex = spantext.nextSpanTransition(index, end, CharacterStyle.class);
								int runEnd = Math.min(nextSpanEndIndex, end);
								String runText = fullText.substring(index, runEnd);
								if (runText.equals(NEWLINE))
									break;
								for (CharacterStyle cs : spans) {
									int st = spantext.getSpanStart(cs);
									int en = spantext.getSpanEnd(cs);
									// Overlap test: the span covers at least one character of
									// [index, runEnd).
									if (en > index && st < runEnd) {
										cs.updateDrawState(textPaint);
									}
								}
								// Spaces are stripped before measuring so lineWidth counts only
								// visible glyphs; the gaps are filled by spaceWidth instead.
								lineWidth += textPaint.measureText(runText.replace(" ", ""));
								
								// Restores the base paint so the next run is not measured with
								// this run's span styling.
								textPaint.setTypeface(currentTypeface);
								textPaint.setTextSize(textSize);
								textPaint.setColor(textColor);
								textPaint.setUnderlineText(false);
								index = nextSpanEndIndex;
							} while (index < end);
							
							float freeWidth = maxWidth - lineWidth;
							// Example: maxWidth 300, visible width 240 and 3 words gives (300 -
							// 240) / 2 = 30 pixels per gap.
							spaceWidth = freeWidth / (words.length - 1);
							
							// Save the new value in the spaceWidths array
							spaceWidths.put(j, spaceWidth);
						}
						}catch(Exception ex){
							// A failure while measuring abandons drawing for the rest of this
							// frame.
							return;
						}
					

					// The line will now be justified, above all the line you
					// see only how much space is needed for it.

					// Now the spaces have to be rendered, so the text has to
					// be parsed to render the correct subparts with the right
					// width.

					
					float left = getPaddingLeft();
					boolean isOutlined = false;
					OutlineStyle os = null;
					do {
						int nextSpanEndIndex = spantext.nextSpanTransition(start, end, CharacterStyle.class);
						int runEnd = Math.min(nextSpanEndIndex, end);
						String printableString = fullText.substring(start, runEnd);
						if (printableString.equals(NEWLINE))
							break;
						// Fill colour for outlined text: the base colour, replaced by the colour
						// left by the last non-outline span applied on this run.
						int savedForOutlineColor = getCurrentTextColor();
						for (CharacterStyle cs : spans) {
							int st = spantext.getSpanStart(cs);
							int en = spantext.getSpanEnd(cs);
							if (en > start && st < runEnd) {
								cs.updateDrawState(textPaint);
								if (cs instanceof ClickableSpan) {
									if (selectionStart >= 0) {
										// Underlines a link only when the focused selection lies
										// wholly inside it, which JustifyMovementMethod sets on
										// ACTION_DOWN.
										if (selectionStart >= st && selectionEnd <= en)
											textPaint.setUnderlineText(true);
									}
								}
								
								if (cs instanceof OutlineStyle) {
									isOutlined = true;
									os = (OutlineStyle) cs;
								} else 
									savedForOutlineColor = textPaint.getColor();
							}
						}
						// Applied after the loop so the outline styling wins over changes made by
						// other spans.
						if (isOutlined)
							os.updateDrawState(textPaint);
						if (justifyLine) {
							// The returned advance moves left to where the next run begins, so a
							// word split across span runs stays contiguous.
							float x = drawJustifiedLine(canvas, printableString, left, baselineY, spaceWidth, textPaint);
							// Outlined text gets a second pass over the first, in fill style with
							// the saved colour and no underline.
							if (isOutlined) {
								textPaint.setUnderlineText(false);
								textPaint.setColor(savedForOutlineColor);
								textPaint.setStyle(Paint.Style.FILL);
								drawJustifiedLine(canvas, printableString, left, baselineY, spaceWidth, textPaint);
							}
							left += x;
						} else {
							// Unjustified runs advance by their natural width; newlines are only
							// removed from the drawn string.
							final float x = textPaint.measureText(printableString);
							canvas.drawText(printableString.replace(NEWLINE, ""), left, baselineY, textPaint);
							if (isOutlined) {
								textPaint.setUnderlineText(false);
								textPaint.setColor(savedForOutlineColor);
								textPaint.setStyle(Paint.Style.FILL);
								canvas.drawText(printableString.replace(NEWLINE, ""), left, baselineY, textPaint);
							}
							left += x;
						}
						
						// Full reset after each run, including drawable state and the outline
						// flag.
						textPaint.setTypeface(currentTypeface);
						textPaint.setTextSize(textSize);
						textPaint.setColor(getCurrentTextColor());
						textPaint.setUnderlineText(false);
						textPaint.drawableState = getDrawableState();
						isOutlined = false;
						start = nextSpanEndIndex;
					} while (start < end);
				} else {
					
					if (justifyLine) {
						float lineSpaceWidth = 0;
						if (words.length > 1) {
							// Same gap formula as the spannable branch, measured over the whole
							// line at once.
							final float freeWidth = maxWidth - textPaint.measureText(line.replace(" ", ""));
							lineSpaceWidth = freeWidth / (words.length - 1);
						}
						drawJustifiedLine(canvas, line, getPaddingLeft(), baselineY, lineSpaceWidth, textPaint);
					} else {
						canvas.drawText(line.replace(NEWLINE, ""), getPaddingLeft(), baselineY, textPaint);
					}
				}
			}
		}catch(Exception e){}
	}

	/**
	 * Draws the words of line from x with spaceWidth between them and returns the horizontal
	 * advance. Example: "ab cd" with gap 10 gives w(ab) + 10 + w(cd).
	 */
	private float drawJustifiedLine(Canvas canvas, String line, float x, float y, float spaceWidth, Paint paint) {
		final float drawableAreaWidth = 0;
		final int lineLength = line.length();
		if (lineLength <= 0 )
			return drawableAreaWidth;
		float advance = 0;
		boolean linestartsWithSpace = line.startsWith(" ");
		boolean lineendsWithSpace = line.endsWith(" ");
		// The -1 limit keeps trailing empty strings. Empty pieces from leading, trailing or
		// doubled spaces are skipped without adding a gap.
		String[] words = line.split(" ", -1);
		
		float wordX = x;
		
		// Per-word underlining is switched off so one continuous line can be drawn below all
		// words; the flag is restored before returning.
		boolean useUnderline = paint.isUnderlineText();
		if (useUnderline)
			paint.setUnderlineText(false);
		
		// A leading space adds one gap before the first word.
		if (linestartsWithSpace) {
			advance += spaceWidth;
			wordX += spaceWidth;
		}
		for (String word : words) {
			if (word.length() > 0) {
				canvas.drawText(word, wordX, y, paint);
				advance += spaceWidth + paint.measureText(word);
				wordX += spaceWidth + paint.measureText(word);
			}
		}
		// Each drawn word added a trailing gap. Unless the line ends with a space, the last gap is
		// not part of the advance.
		if (!lineendsWithSpace)
			advance -= spaceWidth;
		
		if (useUnderline){
			Paint.FontMetrics metrics = paint.getFontMetrics();
			final float DESCENT_FACTOR = 0.6f;
			// The underline sits 60% of the descent below the baseline, is 1/14 of the ascent
			// thick, and runs to the end of the last word.
			float ypoint = y + metrics.descent * DESCENT_FACTOR;
			paint.setStrokeWidth(Math.abs(metrics.ascent)/14);
			canvas.drawLine(x,ypoint,wordX-spaceWidth,ypoint, paint);
		}
		paint.setUnderlineText(useUnderline);

		return advance;
	}

	private boolean endsWithoutNewline(String text) {
		// An empty line counts as ending with a newline, so it is never justified.
		if (text.length() == 0)
			return false;
		return text.charAt(text.length() - 1) != '\n';
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// The custom movement method is installed only for clickable views whose text is
		// Spannable.
		if (isClickable()) {
			if (getText() instanceof Spannable) {
                setMovementMethod(JustifyMovementMethod.getInstance());
			}
		}
	}
	
	public void setJustified(boolean enabled) {
		this.justified = enabled;
	}
	
	public boolean isJustified() {
		return this.justified;
	}
	
	/**
	 * Link movement that finds the touched character through justified offsets when the view is
	 * justified.
	 */
	private static class JustifyMovementMethod extends LinkMovementMethod {
		
		static JustifyMovementMethod instance;
		
		/**
		 * Lazily created single instance shared by all views.
		 */
		public static JustifyMovementMethod getInstance() {
			if (instance == null)
				instance = new JustifyMovementMethod();
			return instance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();

			// Only down and up are handled; other actions return false.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				// Converts view coordinates to layout coordinates by removing padding and adding
				// the scroll offset.
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);

				final int off;
				// The cast requires the widget to be a JustifyTextView.
				if(((JustifyTextView)widget).isJustified())
					off = ((JustifyTextView) widget).getJustifiedOffset(line, x);
				else 
					off = layout.getOffsetForHorizontal(line, x);

				// getSpans(off, off) returns the spans that touch off; only the first is used.
				ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
				if (link.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						link[0].onClick(widget);
					} else {
						// Down selects the whole link, which onDraw then underlines while focused;
						// up fires onClick.
						Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
					}

					return true;
				}
				else
					return false;
			}

			return false;
		}
	}
	
	/**
	 * Walks the line's characters, adding their widths until the total reaches x. On justified
	 * lines each space counts as the stored gap width. Returns -1 when x lies past the last
	 * character of the line, and the line start for text that is not spannable.
	 */
	public int getJustifiedOffset(int line, float x) {
        final CharSequence text = getText(); 
		int len = text.length();
		// Empty text returns 0 before spaceWidths is read.
		if (len <= 0)
			return 0;
		Layout textLayout = getLayout();
		int end = textLayout.getLineEnd(line);
		int start = textLayout.getLineStart(line);
		// Gap width saved for this line by the most recent onDraw.
		float spaceWidth = (Float) spaceWidths.get(line);
		final TextPaint textPaint = getPaint(); 
		final Typeface currentTypeface = getTypeface();
		final float textSize = getTextSize();
		textPaint.setTextSize(getTextSize()); 
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();
		// Only a positive stored gap marks a justified line.
		final boolean justifyLine = spaceWidth > 0;

		if (spaceWidth < 0)
			spaceWidth = textPaint.measureText(" ");
		
		if (text instanceof Spannable) {
			Spannable spantext = (Spannable) text;
			CharacterStyle[] spans = spantext.getSpans(0, spantext.length(), CharacterStyle.class);
	        final String fullText = text.toString(); 
			// diff is the running width from the line start and position is the current character;
			// both carry over from one run to the next.
			float diff = 0;
			int position = start;
			while (true) {
				int nextSpanEndIndex = spantext.nextSpanTransition(start, end, CharacterStyle.class);
				int runEnd = Math.min(nextSpanEndIndex, end);
				String runText = fullText.substring(start, runEnd);
				if (runText.equals(NEWLINE))
					return position;
				for (CharacterStyle cs : spans) {
					int st = spantext.getSpanStart(cs);
					int en = spantext.getSpanEnd(cs);
					// Only StyleSpans change the paint here, since they change glyph widths.
					if (en > start && st < runEnd
							&& cs instanceof MetricAffectingSpan
							&& cs instanceof StyleSpan) {
						cs.updateDrawState(textPaint);
					}
				}
				
				// set when the offset has been found or the text is exhausted
				boolean reached = true;
				if (position < fullText.length()) {
					reached = false;
					// Example: x = 25 with 10-pixel characters gives diff 10, 20, then 30 on the
					// third character, whose offset is returned.
					while (diff < x) {
						String t = Character.toString(fullText.charAt(position));
						if (justifyLine && t.equals(" ")) {
							diff += spaceWidth;
						} else {
							diff += textPaint.measureText(t);
						}
						if (!(diff < x)) {
							reached = true;
							break;
						}
						// The last character is reached before the widths cover x, so -1 is
						// returned.
						if (position >= end - 1) {
							position = -1;
							reached = true;
							break;
						}
						position++;
					}
				}
				
				textPaint.setTypeface(currentTypeface);
				textPaint.setTextSize(textSize);
				
				// The next run is taken only while the offset is unresolved and runs remain.
				if (!reached && nextSpanEndIndex < end)
					start = nextSpanEndIndex;
				else 
					break;
			}
			return position;
		} else {
			return start;
		}
	}


}
