/*
 * Turns a small Markdown subset into a SpannableString: each regex rule in list order rewrites the
 * text into HTML tags, then Html.fromHtml parses the result. The rewrites replace the stored text
 * itself, so a second toSpannable call runs the rules over text that is already converted.
 */
package app.map;

import android.text.Html;
import android.text.SpannableString;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MarkdownFormatter {
    private String text;
    private SpannableString result;
    /**
     * Order matters: triple asterisks are matched before double and single ones, so ***x***
     * becomes bold italic, and newlines become <br> tags so they survive HTML parsing.
     */
    private List rules = new ArrayList(){{
        add(new MarkdownRule("\\n", "<br>\r\n"));

        add(new MarkdownRule("(\\`)(.*?)\\1", "<tt>$2</tt>"));
        add(new MarkdownRule("(\\*{3})(.*?)\\1","<b><i>$2</i></b>"));
        add(new MarkdownRule("(\\*\\*)(.*?)\\1", "<b>$2</b>"));
        add(new MarkdownRule("(\\*)(.*?)\\1", "<i>$2</i>"));
        add(new MarkdownRule("(_)(.*?)\\1", "<u>$2</u>"));
    }};

    public MarkdownFormatter(String text) {
        this.text = text;
    }

    private void applyRule(MarkdownRule rule){
        // Each rule replaces every match in the whole text; $2 in a replacement is the text
        // between the markers.
        text = Pattern.compile(rule.getPattern(), Pattern.CASE_INSENSITIVE)
                .matcher(text)
                .replaceAll(rule.getReplacement());
    }

    public SpannableString toSpannable(){
        for (Object rule : rules) {
            applyRule((MarkdownRule) rule);
        }

        result = new SpannableString(Html.fromHtml(text));

        return result;
    }

    private class MarkdownRule {
        private String pattern;
        private String replacement;

        public MarkdownRule(String pattern, String replacement) {
            this.pattern = pattern;
            this.replacement = replacement;
        }

        public String getPattern() {
            return pattern;
        }

        public String getReplacement() {
            return replacement;
        }
    }
}
