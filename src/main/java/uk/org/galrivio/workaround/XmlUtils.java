package uk.org.galrivio.workaround;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

/**
 * DOM helpers. Unlike Element.getElementsByTagName, these look at the direct children only, so the
 * actions of a region or media element are not collected again at the layout level.
 */
public class XmlUtils {

    /**
     * Direct child elements of parent with the given tag name.
     */
    public static NodeList findNodes(String tag, Element parent) {
        final ArrayList<Node> result = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element && tag.equals(((Element) node).getTagName())) {
                result.add(node);
            }
        }

        return new NodeList() {
            @Override
            public Node item(int index) {
                return (index >= 0 && index < result.size()) ? result.get(index) : null;
            }

            @Override
            public int getLength() {
                return result.size();
            }
        };
    }

    /**
     * Direct child elements of parent with the given tag name.
     */
    public static NodeList findChildren(String tag, Element parent) {
        return findNodes(tag, parent);
    }
}
