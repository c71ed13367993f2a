/*
 * Tests how convertMessage turns notification HTML into Markdown text for VS Code. A trailing row
 * of links is collected as separate actions, links inside the text become Markdown links (plain
 * ids become command links), and line breaks become newlines.
 */
package org.zeroturnaround.vscode.config.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.vscode.config.dto.NotificationMessage;

class VSCodeRendererTest {

    /**
     * JUnit builds a new instance for each test, so every test starts with an empty action list.
     */
    private final List<NotificationMessage.Action> actions = new ArrayList<>();

    @Test
    void trailingLinkRowBecomesActions() {
        // Only a row of links after the last break is split off. Each href becomes the action id
        // and each link text becomes the label.
        String text = VSCodeRenderer.convertMessage("Restart?<br><a href='yes'>Yes</a> <a href='no'>No</a>", actions);
        assertEquals("Restart?", text);
        assertEquals(2, actions.size());
        assertEquals("yes", actions.get(0).id);
        assertEquals("No", actions.get(1).label);
    }

    @Test
    void linksInsideTextBecomeMarkdownOrCommandLinks() {
        String text = VSCodeRenderer.convertMessage(
                "<p>See <a href='https://example.org/a'>docs</a> or <a href='act1'>undo</a></p><br>done", actions);
        // A link whose href is not a URL becomes a command link that carries the href as a
        // URL-encoded JSON array. Paragraph tags are dropped.
        assertEquals("See [docs](https://example.org/a) or [undo](command:jrebel-vscode.notificationMessageAction?%5B%22act1%22%5D)\ndone", text);
        assertEquals(0, actions.size());
    }

    @Test
    void singleParagraphOfLinksStaysText() {
        // A message made only of links, with no break before them, is kept as text, so no actions
        // are collected.
        assertEquals("[Go](command:jrebel-vscode.notificationMessageAction?%5B%22go%22%5D)",
                VSCodeRenderer.convertMessage("<a href='go'>Go</a>", actions));
        assertEquals(0, actions.size());
    }

    @Test
    void percentSignsInTextStayLiteral() {
        assertEquals("50% off: [docs](https://example.org/a)\n100%",
                VSCodeRenderer.convertMessage("50% off: <a href='https://example.org/a'>docs</a><br>100%", actions));
    }

    @Test
    void textAfterNestedLineBreakFollowsIt() {
        assertEquals("a\nb c [Go](command:jrebel-vscode.notificationMessageAction?%5B%22go%22%5D)",
                VSCodeRenderer.convertMessage("<b>a<br>b</b> c <a href='go'>Go</a>", actions));
    }
}
