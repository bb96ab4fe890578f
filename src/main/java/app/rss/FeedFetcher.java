package app.rss;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;

public class FeedFetcher {
    private Player player;
    private String url;

    public FeedFetcher(Player player, String url) {
        this.player = player;
        this.url = url;
    }

    /**
     * Opens url through FileManager and parses it in one pass, closing it either way. Any I/O or
     * XML error goes to the caller, and no partial list is returned.
     */
    public List<FeedItem> fetch() throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser saxParser = factory.newSAXParser();
        RssHandler rssHandler = new RssHandler();
        try (InputStream inputStream = FileManager.getInstance(this.player).openFile(this.player, this.url)) {
            saxParser.parse(inputStream, rssHandler);
        }
        return rssHandler.getItems();
    }
}
