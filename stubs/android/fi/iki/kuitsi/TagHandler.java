/*
 * Stand-in for fi.iki.kuitsi's TagHandler (not served by any registry here): an Html.TagHandler
 * that gives the list tags Html.fromHtml leaves alone (ul, ol, li) their lines, bullets and numbers.
 */
package fi.iki.kuitsi;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

public class TagHandler implements Html.TagHandler {
    /** One entry per open list: 0 for a bulleted list, else the next number of a numbered one. */
    private final Deque<Integer> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening)
                lists.push(tag.equalsIgnoreCase("ol") ? 1 : 0);
            else if (!lists.isEmpty())
                lists.pop();
            startLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            startLine(output);
            if (opening) {
                StringBuilder item = new StringBuilder();
                for (int i = 1; i < lists.size(); i++)
                    item.append("    ");
                int number = lists.isEmpty() ? 0 : lists.peek();
                if (number > 0) {
                    item.append(number).append(". ");
                    lists.pop();
                    lists.push(number + 1);
                } else {
                    item.append("\u2022 ");
                }
                output.append(item);
            }
        }
    }

    private static void startLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
            output.append('\n');
    }
}
