/*
 * Plain mutable holder for one feed entry's title, link, publication date and description, all
 * kept as the raw text the parser filled in.
 */
package app.rss;

public class FeedItem {
    private String pubDate;
    private String description;
    private String link;
    private String title;

    public FeedItem() {
    }

    public String getPubDate() {
        return this.pubDate;
    }

    public String getDescription() {
        return this.description;
    }

    public String getLink() {
        return this.link;
    }

    public String getTitle() {
        return this.title;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the title alone, which is null when the entry had no title element.
     */
    @Override
    public String toString() {
        return this.title;
    }
}
