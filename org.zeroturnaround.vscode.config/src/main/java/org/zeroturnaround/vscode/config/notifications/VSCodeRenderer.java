/*
 * Turns notifications whose producer is an HtmlMessageProducer into NotificationMessage objects
 * and passes them to IClientNotifications. The HTML body is parsed with Jsoup into paragraphs
 * split at <br>, each holding its text and the links it contains. Web links become Markdown links,
 * and other hrefs become command links that carry the href as a URL-encoded JSON array. A trailing
 * paragraph made only of links becomes the message's actions. Notifications from other producers,
 * and bodies that fail to convert, are logged and nothing is sent.
 */
package org.zeroturnaround.vscode.config.notifications;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.vscode.config.dto.NotificationMessage;

public class VSCodeRenderer implements UserNotificationRenderer {

  private static final Log log = Log.getInstance(VSCodeRenderer.class);

  private final IClientNotifications clientNotifications;

  /**
   * One anchor from the HTML, holding its href attribute and its visible text.
   */
  private static class LinkData {
    private String href;
    private String text;

    private LinkData(String href, String text) {
      this.href = href;
      this.text = text;
    }
  }

  /**
   * One paragraph's text, with "%s" marking where each link sits, plus its links in the same order
   * so String.format can put them back.
   */
  private static class TextParagraph {
    private String text = "";
    private List<LinkData> links = new ArrayList<>();
  }

  public VSCodeRenderer(IClientNotifications clientNotifications) {
    this.clientNotifications = clientNotifications;
  }

  @Override
  public void renderNotification(UserNotifications source, Notification notification) {
    log.trace("renderNotification, source: '{}', notification: {}", source, notification);

    String title = "JRebel"; // default caption
    String message = "";
    List<NotificationMessage.Action> actions = new ArrayList<>();

    Object messageOrig = notification.getMessage(false);
    log.trace(" ********* " + messageOrig.getClass().getName());
    MessageProducer generalProducer = notification.getMessageProducer();
    if (generalProducer instanceof HtmlMessageProducer) {
      log.trace(" ********* is HtmlMessageProducer");
      HtmlMessageProducer producer = (HtmlMessageProducer) generalProducer;
      title = producer.getTitle();
      message = producer.getBody();
      try {
        // convertMessage fills actions as a side effect and returns the Markdown text.
        message = convertMessage(message, actions);
      } catch (Exception e) {
        log.error("Unable to convert HTML message", e);
        // On a conversion failure nothing is sent, so the notification is dropped after logging.
        return;
      }
      log.info("Notification title '{}', body: '{}', level: {}", title,  message, notification.getLevel());
      clientNotifications.sendNotification(new NotificationMessage(notification.getLevel(), title, message, actions));
    } else {
      log.error("Unsupported notification type: {}, renderer: {}", notification.getClass(), notification.getMessageProducer());
    }
  }

  /**
   * Each link is replaced by a "%s" placeholder in its paragraph (a literal "%" is kept as "%%"),
   * and <br> starts a new paragraph.
   * Example: "Restart?<br><a href='yes'>Yes</a> <a href='no'>No</a>" gives message "Restart?" and
   * the actions (yes, Yes) and (no, No).
   */
  static String convertMessage(String htmlMessage, List<NotificationMessage.Action> actions) {
    // parseBodyFragment wraps the fragment in a full document, so a body element is normally there
    // to find.
    Document doc = Jsoup.parseBodyFragment(htmlMessage);

    Elements bodyElems = doc.getElementsByTag("body");
    if (bodyElems.size() < 1)
      throw new IllegalStateException("No body element");

    Element body = bodyElems.first();

    LinkedList<TextParagraph> paragraphs = new LinkedList<>();
    // The list starts empty, and the extractor creates the first paragraph.
    extractParagraphsAndLinks(body, paragraphs);

    return convertToVSCodeFormat(paragraphs, actions);
  }

  private static void extractParagraphsAndLinks(Element root, LinkedList<TextParagraph> paragraphs) {
    // Recursive calls continue the last paragraph instead of starting a new one, so text inside
    // inline elements such as <b> joins the surrounding paragraph.
    TextParagraph currentParagraph = paragraphs.peekLast();
    if (currentParagraph == null) {
      currentParagraph = new TextParagraph();
      paragraphs.add(currentParagraph);
    }

    for (Node node = root.firstChild(); node != null; node = node.nextSibling()) {
      if (node instanceof TextNode) {
        // A literal % is doubled so the later String.format prints it once: "50%" is stored as
        // "50%%" and formats back to "50%".
        currentParagraph.text += ((TextNode) node).text().replace("%", "%%");
      } else if (node instanceof Element) {
        Element elem = (Element) node;
        if ("a".equals(elem.tagName())) {
          // extract link
          currentParagraph.links.add(new LinkData(elem.attr("href"), elem.text()));
          // Only the placeholder goes into the text, because the link text is kept in LinkData and
          // restored when formatting.
          currentParagraph.text += "%s";
        } else if ("br".equals(elem.tagName())) {
          // new paragraph
          currentParagraph = new TextParagraph();
          paragraphs.add(currentParagraph);
        } else {
          // Any other element is unwrapped, so "<b>Hi <a href='x'>go</a></b>" adds "Hi %s" and one
          // link to the current paragraph.
          extractParagraphsAndLinks(elem, paragraphs);
          // A line break inside the element started a new paragraph; what follows joins it.
          currentParagraph = paragraphs.peekLast();
        }
      }
    }
  }

  private static String convertToVSCodeFormat(LinkedList<TextParagraph> paragraphs, List<NotificationMessage.Action> actions) {
    int i = 0;
    int n = paragraphs.size();
    StringBuilder builder = new StringBuilder();
    for (TextParagraph p : paragraphs) {
      // Only the last paragraph, and only when there are at least two, can become actions, and
      // only if its text is nothing but horizontal whitespace and "%s" placeholders. For
      // ["Restart?", "%s %s"] the second paragraph becomes two actions. An empty trailing
      // paragraph from a final <br> does not match, because the pattern needs at least one
      // character, so it is output as an empty line.
      if (n > 1 && i == n - 1 && p.text.matches("(\\h|(%s))+")) {
        // detect and extract "actions"
        p.links.stream()
          .map(link -> new NotificationMessage.Action(link.href, link.text))
          .forEach(actions::add);
      } else {
        // A newline goes before every paragraph except the first, and the actions paragraph, being
        // last, adds none.
        if (i > 0)
          builder.append("\n");

        if (!p.links.isEmpty()) {
          List<String> convertedLinks = new ArrayList<>();
          for (LinkData l : p.links) {
            // Only http and https hrefs become plain Markdown links.
            if (l.href.matches("^https?://.*")) {
              convertedLinks.add("[" + l.text + "](" + l.href + ")");
            } else {
              // The href is wrapped as a one-element JSON array and URL-encoded for the command
              // URI, so href "yes" gives %5B%22yes%22%5D.
              String cmdArgs = URLEncoder.encode("[\"" + l.href + "\"]", Charset.forName("UTF-8"));
              convertedLinks.add("[" + l.text + "](command:jrebel-vscode.notificationMessageAction?" + cmdArgs + ")");
            }
          }
          // Each link added exactly one "%s", so the argument count matches the placeholders in
          // order.
          builder.append(String.format(p.text, convertedLinks.toArray()));
        } else
          builder.append(String.format(p.text));
      }
      // The counter advances for every paragraph, the skipped actions paragraph included, so the
      // last-paragraph test above stays correct.
      i += 1;
    }

    return builder.toString();
  }

}
