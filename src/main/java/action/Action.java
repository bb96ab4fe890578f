package action;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

import uk.org.galrivio.player.Rectangle;

/**
 * An interactive action parsed from an {@code <action>} element of a layout file. Each attribute of
 * the element fills the field of the same name, e.g.
 * {@code <action triggerType="touch" source="widget" sourceId="12" target="screen" actionType="next"/>}.
 */
public class Action {
    /** "touch" or "webhook" */
    public String triggerType = "";
    /** The code a webhook must carry to fire this action */
    public String triggerCode = "";
    /** "layout", "region" or "widget" */
    public String source = "";
    public int sourceId = 0;
    /** "screen" or "region" */
    public String target = "";
    public int targetId = 0;
    /** "next", "previous", "navLayout" or "navWidget" */
    public String actionType = "";
    public String layoutCode = "";
    public int widgetId = 0;
    /** When set, a hit on this action does not stop later actions from firing too. */
    public boolean triggered = false;
    /** Set for drawer actions, whose bounds are taken from the region the widget is shown in. */
    public boolean fromLayout = false;
    /** The touch area; null for layout-level actions, which cover the whole screen. */
    public Rectangle bounds = null;

    /**
     * Is the point inside this action's touch area
     */
    public boolean hitTest(float x, float y) {
        return bounds == null || bounds.contains(x, y);
    }

    /**
     * Sort key: the most specific source first, so a widget action is tested before its region and
     * the layout.
     */
    public int getSourceType() {
        switch (source) {
            case "widget":
                return 1;
            case "region":
                return 2;
            case "layout":
                return 3;
            default:
                return 4;
        }
    }

    /**
     * Layout-level actions, which cover the whole screen.
     */
    public static ArrayList<Action> createFromNodeList(NodeList nodes) {
        ArrayList<Action> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                result.add(parse((Element) node));
            }
        }
        return result;
    }

    /**
     * Widget actions, bounded by the region that holds the widget.
     */
    public static ArrayList<Action> createFromNodeList(NodeList nodes, int top, int left, int width, int height, boolean fromLayout) {
        ArrayList<Action> result = createFromNodeList(nodes);
        for (Action action : result) {
            action.bounds = new Rectangle(top, left, width, height);
            action.fromLayout = fromLayout;
        }
        return result;
    }

    /**
     * Region actions, bounded by the region.
     */
    public static ArrayList<Action> createFromNodeListInRegion(NodeList nodes, int top, int left, int width, int height, boolean fromLayout) {
        return createFromNodeList(nodes, top, left, width, height, fromLayout);
    }

    private static Action parse(Element element) {
        Action action = new Action();
        action.triggerType = element.getAttribute("triggerType");
        action.triggerCode = element.getAttribute("triggerCode");
        action.source = element.getAttribute("source");
        action.sourceId = parseInt(element.getAttribute("sourceId"));
        action.target = element.getAttribute("target");
        action.targetId = parseInt(element.getAttribute("targetId"));
        action.actionType = element.getAttribute("actionType");
        action.layoutCode = element.getAttribute("layoutCode");
        action.widgetId = parseInt(element.getAttribute("widgetId"));
        return action;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
