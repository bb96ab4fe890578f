package app.rss;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects one FeedItem per item element. Title, link, pubDate and description
 * are read only inside an item; the channel's own elements are ignored.
 */
public class RssHandler extends DefaultHandler {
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
        // The title flag stays set until the end tag, so each characters chunk overwrites the
        // title. The other fields clear their flag after the first chunk and keep only that.
        if (this.inTitle) {
            if (this.currentItem != null) {
                this.currentItem.setTitle(new String(ch, start, length));
            }
        } else if (this.inLink) {
            if (this.currentItem != null) {
                this.currentItem.setLink(new String(ch, start, length));
                this.inLink = false;
            }
        } else if (this.inPubDate) {
            if (this.currentItem != null) {
                this.currentItem.setPubDate(new String(ch, start, length));
                this.inPubDate = false;
            }
        } else if (this.inDescription) {
            if (this.currentItem != null) {
                this.currentItem.setDescription(new String(ch, start, length));
                this.inDescription = false;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("item".equals(qName)) {
            // Clearing currentItem makes later text go nowhere until the next item starts.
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
