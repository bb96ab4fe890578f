/*
 * Holds a widget's string options in a key/value table and reads them back as text, int or float,
 * with a default for missing or unusable values. Three static parsers build instances from XML DOM
 * node lists: one merges two option lists, one makes an entry per audio child element, and one
 * keeps the elements two levels below a "region" node. buildAnimation reads the effect, duration
 * and direction options named by the caller and returns an AnimatorSet that moves or fades a view
 * in or out. animateIn passes the transIn option names to it. clear sets the table to null, so
 * every later call on the instance throws NullPointerException.
 */
package app.media;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import app.diagnostics.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.org.galrivio.player.Rectangle;

public class MediaOption {
    /**
     * Hashtable rejects null keys and values, so every value passed to put must be non-null.
     */
    private Hashtable<String, String> options = new Hashtable<>();
    /**
     * Used only for the debug lines written while building north and south fly-ins.
     */
    private final String logTag = "XFA:MediaOption";

    /**
     * Collects the element children of both node lists as options.
     */
    public static MediaOption parseNodePair(NodeList optionNodes, NodeList rawNodes) {
        // Entries from rawNodes are put after optionNodes, so a tag in both keeps the raw value. Text,
        // comment and other non-element nodes are skipped.
        MediaOption mo = new MediaOption();
        Node tn;
        Element te;

        for(int n = 0; n < optionNodes.getLength(); n++) {
            tn = optionNodes.item(n);
            if(tn instanceof Element){
                te = (Element) tn;
                // getTextContent joins the text of all descendants, so a nested element yields its
                // combined text.
                mo.put(te.getTagName(), te.getTextContent());
            }
        }

        for(int n = 0; n < rawNodes.getLength(); n++) {
            tn = rawNodes.item(n);
            if(tn instanceof Element){
                te = (Element) tn;
                mo.put(te.getTagName(), te.getTextContent());
            }
        }

        return mo;
    }

    /**
     * Parse audio list.
     * @param te
     * @return
     */
    public static ArrayList<MediaOption> parseAudioList(NodeList te) {
        ArrayList<MediaOption> alist = new ArrayList<>();
        MediaOption mo;

        // Only the first node in te is read, and each of its element children becomes one
        // MediaOption. An empty list gives an empty result.
        if(te.getLength() > 0) {
            NodeList children = te.item(0).getChildNodes();

            for(int n = 0; n < children.getLength(); n++) {
                Node tn = children.item(n);

                if(tn instanceof Element){
                    Element audioElement = (Element) tn;
                    // get the nodes details.
                    mo = new MediaOption();
                    // Duration is fixed at "0". A missing loop or volume attribute reads as an
                    // empty string, so getInt later falls back to its default for it.
                    mo.put("duration", "0");
                    mo.put("loop", audioElement.getAttribute("loop"));
                    mo.put("volume", audioElement.getAttribute("volume"));
                    mo.put("uri", audioElement.getTextContent());

                    alist.add(mo);
                }
            }
        }

        return alist;
    }

    /**
     * parse the raw options out of a region node.
     * @param ol
     * @return
     */
    public static MediaOption parseRegionOptions(NodeList ol) {

        MediaOption mo = new MediaOption();
        NodeList nc;
        Element te;
        Node ty;

        // A node in ol is used only if its own parent is named "region", because each child's
        // grandparent is tested. For example, children of an <options> node inside <region> are
        // kept, while the same node under <media> adds nothing. A later tag overwrites an earlier
        // one.
        for(int n = 0; n < ol.getLength(); n++) {
            nc = ol.item(n).getChildNodes();

            for(int m = 0; m < nc.getLength(); m++) {
                ty = nc.item(m);
                if(ty instanceof Element){
                    te = (Element) ty;

                    if(te.getParentNode().getParentNode().getNodeName().equals("region")){
                        mo.put(te.getTagName(), te.getTextContent());
                    }
                }
            }
        }

        return mo;
    }

    public void clear() {
        options.clear();
        options = null;
    }

    public void put(String key, String value) {
        if(options.get(key) != null ) {
            options.remove(key);
        }

        options.put(key, value);
    }

    public String getRawValue(String key) {
        return (options.get(key));
    }

    /**
     * Both a missing value and an empty string give defValue. getRawValue is the way to tell them
     * apart.
     */
    public String getStringOr(String key, String defValue) {
        String tv = options.get(key);

        if(Strings.isNullOrEmpty(tv)){
            tv = defValue;
        }

        return(tv);
    }

    public boolean hasEffect(String inName)
    {
        // Only fadeout, fadein and fly count, in any letter case. A missing option reads as "" and
        // gives false.
        String effect =  getStringOr(inName, "");

        return
                effect.equalsIgnoreCase("fadeout") ||
                        effect.equalsIgnoreCase("fadein") ||
                        effect.equalsIgnoreCase("fly");
    }

    /**
     * Missing, empty or non-numeric text returns defValue. So does a value outside int range,
     * since parseInt throws for it. For example, "12" gives 12, while "12.5" or "99999999999"
     * gives defValue.
     */
    public int getInt(String key, int defValue) {
        String tv = options.get(key);
        int rc = defValue;

        if(Strings.isNullOrEmpty(tv)) {
            return defValue;
        }

        try {
            rc = Integer.parseInt(tv);
        } catch (NumberFormatException e) {
            return defValue;
        }

        return (rc);
    }

    /**
     * Float.parseFloat accepts forms such as "12.5" or "1e3" and ignores surrounding whitespace.
     * Text it cannot parse returns defValue.
     */
    public float getFloat(String key, float defValue) {
        String tv = options.get(key);
        float rc = defValue;

        if(Strings.isNullOrEmpty(tv)) {
            return defValue;
        }

        try {
            rc = Float.parseFloat(tv);
        } catch (NumberFormatException e) {
            return defValue;
        }

        return (rc);
    }

    /**
     * animateIn the specified view.
     * @param rootDimensions
     * @param target
     * @return
     */
    public AnimatorSet animateIn(Rectangle rootDimensions, View target, Rectangle targetArea) throws Exception {
        // The exit side has no wrapper here, so callers pass their own option names to
        // buildAnimation.
        return this.buildAnimation(rootDimensions, target, targetArea, "transIn", "transInDuration", "transInDirection");
    }

    /**
     * The effect option must be set: when it is missing or empty, effect is null and the first
     * comparison throws NullPointerException. An unrecognised value throws the Exception at the
     * end. Any animation name other than "transIn" builds an exit animation.
     */
    public AnimatorSet buildAnimation(Rectangle rootDimensions, View target, Rectangle targetArea, String animation, String duration, String direction) throws Exception {
        AnimatorSet as = new AnimatorSet();
        String effect = this.getStringOr(animation, null);
        int shiftDelta = 10;
        ObjectAnimator shift = null;
        ObjectAnimator alpha = null;

        int targetWidth;
        int targetHeight;
        int targetLeft;
        int targetTop;

        // With no targetArea, the view's current size and position are the end point. Otherwise
        // the rectangle gives it.
        if (targetArea == null) {
            targetWidth = target.getWidth();
            targetHeight = target.getHeight();
            targetLeft = (int)target.getX();
            targetTop = (int)target.getY();
        } else {
            targetWidth = targetArea.getWidth();
            targetHeight = targetArea.getHeight();
            targetLeft = targetArea.left;
            targetTop = targetArea.top;
        }

        // One duration for the whole set, so all animations complete at the same time.
        as.setDuration(this.getInt(duration, 2000));

        // A fade gets only an end value, so alpha runs from whatever it currently is to 0.
        if(effect.equalsIgnoreCase("fadeout")) {
            alpha = ObjectAnimator.ofFloat(target, "alpha", 0f);
            as.playTogether(alpha);
        } else if(effect.equalsIgnoreCase("fadein")) {
            alpha = ObjectAnimator.ofFloat(target, "alpha", 1f);
            as.playTogether(alpha);
            // For an entry, the view is made transparent and placed at its final bounds first, so
            // the fade starts from 0 in place.
            if(animation.equals("transIn")) {
                target.setAlpha(0);
                target.setLayoutParams(new AbsoluteLayout.LayoutParams(targetWidth, targetHeight, targetLeft, targetTop));
            }
        } else if(effect.equalsIgnoreCase("fly")) {

            // Can have multiple directions delivered in a single string.
            String dir = this.getStringOr(direction, "E");
            char entering_direction;

            // Each character adds one shift animator to the set. Any character other than N, S or
            // W acts as the last branch. For example, "NE" adds a y shift and an x shift, and a
            // lowercase "n" shifts x.
            for(int n = 0; n < dir.length(); n++) {
                entering_direction = dir.charAt(n);

                if (animation.equals("transIn")) {
                    // When transIn:
                    // N = in from north  = from bottom
                    // E = in from east = from right
                    // S = in from south = from top
                    // W = in from west = from left
                    if (entering_direction == 'N') {
                        // Moving from bottom (height) to top (0)
                        shift = ObjectAnimator.ofFloat(target, "y", rootDimensions.getHeight() + shiftDelta, targetTop);
                        // Worked example: with a root height of 1080, a north entry moves y from
                        // 1090 to targetTop. shiftDelta places the start just past the edge.
                        Logger.tag(logTag).debug("animationSelector: transIn North, moving y position from %s to %s. My target is at %s x %s [%s, %s]", rootDimensions.getHeight() + shiftDelta, targetTop, target.getWidth(), target.getHeight(), target.getX(), target.getY());
                    } else if (entering_direction == 'S') {
                        // Moving from top (-height) to bottom (current height value)
                        shift = ObjectAnimator.ofFloat(target, "y", -shiftDelta - rootDimensions.getHeight(), targetTop);
                        Logger.tag(logTag).debug("animationSelector: transIn South, moving y position from %s to %s. My target is at %s x %s [%s, %s]", -shiftDelta - rootDimensions.getHeight(), targetTop, target.getWidth(), target.getHeight(), target.getX(), target.getY());
                    } else if (entering_direction == 'W') {
                        // A 'W' entry starts x at the root width plus 10, which is 1930 for a
                        // 1920-wide root, and ends at targetLeft. The last branch starts at -1930
                        // instead.
                        shift = ObjectAnimator.ofFloat(target, "x", rootDimensions.getWidth() + shiftDelta, targetLeft);
                    } else {
                        shift = ObjectAnimator.ofFloat(target, "x", -shiftDelta - rootDimensions.getWidth(), targetLeft);
                    }
                } else {
                    // Exit shifts give only an end value, so the view moves from its current spot
                    // to 10 pixels beyond an edge: N to -(height+10), S to height+10, W to
                    // -(width+10), and others to width+10.
                    if (entering_direction == 'N') {
                        // When transOut
                        // N = north = move to negative height
                        shift = ObjectAnimator.ofFloat(target, "y", -shiftDelta - rootDimensions.getHeight());
                    } else if (entering_direction == 'S') {
                        shift = ObjectAnimator.ofFloat(target, "y", shiftDelta + rootDimensions.getHeight());
                    } else if (entering_direction == 'W') {
                        // moving west = negative width
                        shift = ObjectAnimator.ofFloat(target, "x", -shiftDelta - rootDimensions.getWidth());
                    } else {
                        shift = ObjectAnimator.ofFloat(target, "x", shiftDelta + rootDimensions.getWidth());
                    }
                }

                as.playTogether(shift);
            }
        } else {
            // Reached for any effect text other than the three names above.
            throw new Exception("Unable to construct known Animation.");
        }

        // The set is returned unstarted, so the caller decides when it runs.
        return as;
    }
}
