/*
 * Collects feed entries from SAX events. A start tag for item creates a FeedItem and its end tag
 * appends it to the list. Start and end tags for title, link, pubDate and description raise and
 * clear a flag, and characters appends text to the matching field of the current item. Text
 * outside an item, such as a channel title, is dropped because no current item exists.
 */
package app.rss;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
    /**
     * Filled during parsing; getItems returns this same list, so it is complete only after the
     * parse ends.
     */
    private List<FeedItem> items = new ArrayList<>();
    private FeedItem currentItem;
    private boolean inTitle;
    private boolean inLink;
    private boolean inPubDate;
    private boolean inDescription;

    public List<FeedItem> getItems() {
        return this.items;
    }

    // External entities resolve to empty input so a feed cannot pull in outside content
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The flags stay set until the end tag, and the parser may deliver the text in several
        // chunks (around an escaped character, or a long text), so each chunk is added on.
        if (this.inTitle) {
            if (this.currentItem != null) {
                this.currentItem.setTitle(join(this.currentItem.getTitle(), ch, start, length));
            }
        } else if (this.inLink) {
            if (this.currentItem != null) {
                this.currentItem.setLink(join(this.currentItem.getLink(), ch, start, length));
            }
        } else if (this.inPubDate) {
            if (this.currentItem != null) {
                this.currentItem.setPubDate(join(this.currentItem.getPubDate(), ch, start, length));
            }
        } else if (this.inDescription) {
            if (this.currentItem != null) {
                this.currentItem.setDescription(join(this.currentItem.getDescription(), ch, start, length));
            }
        }
    }

    /**
     * Appends a chunk to the text held so far, starting from the first chunk when nothing is held;
     * chunks "a", "&", "b" give "a&b".
     */
    private static String join(String held, char[] ch, int start, int length) {
        return held == null ? new String(ch, start, length) : held + new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Tags match on the exact qualified name, so a prefixed name such as atom:link is ignored.
        if ("item".equals(qName)) {
            // Appends the item as it stands; any field whose element never appeared stays null.
            this.items.add(this.currentItem);
            this.currentItem = null;
        } else if ("title".equals(qName)) {
            this.inTitle = false;
        } else if ("link".equals(qName)) {
            this.inLink = false;
        } else if ("pubDate".equals(qName)) {
            this.inPubDate = false;
        } else if ("description".equals(qName)) {
            this.inDescription = false;
        }

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("item".equals(qName)) {
            this.currentItem = new FeedItem();
        } else if ("title".equals(qName)) {
            this.inTitle = true;
        } else if ("link".equals(qName)) {
            this.inLink = true;
        } else if ("pubDate".equals(qName)) {
            this.inPubDate = true;
        } else if ("description".equals(qName)) {
            this.inDescription = true;
        }

    }
}
