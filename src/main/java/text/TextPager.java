/*
 * Splits text into sentences by moving position forward from start toward endOffset. nextSentence
 * looks at a bounded window from position and ends the sentence after whitespace that follows
 * sentence punctuation outside double quotes. If none is found it falls back to the locale
 * BreakIterator, then to the whole window. Each position reached is recorded in offsets, which
 * getPreviousPosition and rewind use to step back one sentence; reset returns to start and clears
 * them. hasNext is false while text is null.
 */
package text;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextPager {
    private String text;

    public interface TextTransformer{
        String transform(String partialText);
    }

    /**
     * Matches whitespace preceded by . ! ? " : a newline or full-width punctuation; the lookahead
     * demands an even count of double quotes in the rest of the window, so breaks inside a
     * quotation are skipped.
     */
    private final String sentenceRegex = "((?<=[\".!?！。？:\n])\\s+)(?=[^\"]*(?:\"[^\"]*\"[^\"]*)*$)";
    TextTransformer transformer;
    private final Pattern sentencePattern;
    private Matcher matcher;
    private int start;
    private int endOffset;
    private BreakIterator sentenceBreaker;
    private int maxLength;
    private int position;
    private String label = "";
    private int pageLength = 100;
    private int pageLimit = 100;
    private ArrayList offsets;
    private int lineLength = 100;

    public TextPager(int sizeLimit){
        maxLength = sizeLimit;
        sentencePattern= Pattern.compile(sentenceRegex);
        offsets = new ArrayList<>(16);
    }

    public int getPosition() {
        return position;
    }

    public String nextSentence(){

        if (position < endOffset){
            String input;
            int sentenceEnd = 0;
            // For example, maxLength 200 with 500 characters left gives a 199-character window,
            // while 150 left gives all 150.
            if (endOffset - position <= maxLength){
                input = text.substring(position, endOffset);
            }
            else {
                input = text.substring(position, position + maxLength -1);
            }
            if (matcher == null){
                matcher = sentencePattern.matcher(input);
            }
            else {
                matcher.reset(input);
            }
            if (matcher.find()) {
                // The match end includes the whitespace, so that whitespace stays with the
                // sentence just returned.
                sentenceEnd = matcher.end();
            } else {
                if (sentenceBreaker != null) {
                    sentenceBreaker.setText(input);
                    if (sentenceBreaker.first() != BreakIterator.DONE) {
                        sentenceEnd = sentenceBreaker.next();
                        if (sentenceEnd == BreakIterator.DONE) {
                            sentenceEnd = 0;
                        }
                    }
                }
                if (sentenceEnd <= 0)
                    sentenceEnd = input.length();
            }
            if (sentenceEnd <= 0)
                sentenceEnd = input.length();
            String sentence = text.substring(position, position + sentenceEnd);
            position += sentenceEnd;
            // This keeps a position reached twice, such as after rewind, from being recorded
            // twice.
            if(!offsets.contains(position)){
                offsets.add(position);
            }
            if (transformer != null) {
                sentence = transformer.transform(sentence);
            }
            return sentence;
        }
        else {
            return null;
        }
    }

    /**
     * With sentences ending at 12 and 30, position 30 yields 12, while position 12 (index 0) or an
     * unrecorded position yields start.
     */
    public int getPreviousPosition(){
        int offsetIndex = offsets.indexOf(position);
        if (offsetIndex > 0){
            return (int)offsets.get(offsetIndex - 1);
        }
        else {
            return start;
        }
    }

    public String getLabeledPosition() {
        return label + position;
    }

    public boolean hasNext(){
        if (text == null){
            return false;
        }
        return (position < endOffset);
    }

    public void rewind() {
        int offsetIndex = offsets.indexOf(position);
        if (offsetIndex > 0)
        {
            position = (int) offsets.get(offsetIndex - 1);
        }

    }

    /**
     * Goes back to the start and forgets the recorded offsets.
     */
    public void reset() {
        position = start;
        offsets.clear();
    }

    public void setLocale(Locale selectedLocale) {
        if (selectedLocale == null )
            selectedLocale = Locale.US;
        sentenceBreaker = BreakIterator.getSentenceInstance(selectedLocale);
    }

    public void setTransformer(TextTransformer transformer) {
        this.transformer = transformer;
    }
}
