/*
 * Turns a widget start's schedule id, layout id, region id, sequence and tick into a JSON string
 * with type "StartWidget".
 */
package app.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class StartWidgetMessage {
    private String label;
    private int scheduleId;
    private int layoutId;
    private String regionId;
    private int sequence;
    private long tick;

    public StartWidgetMessage(String label, int scheduleId, int layoutId, String regionId, int sequence, long tick) {
        this.label = label;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.sequence = sequence;
        this.tick = tick;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Every field except label goes into the JSON, and label is only readable through getLabel; a
     * null regionId leaves its key out, since org.json's put removes the key for null.
     */
    public String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", "StartWidget");
        object.put("tick", this.tick);

        object.put("scheduleId", this.scheduleId);
        object.put("layoutId", this.layoutId);
        object.put("regionId", this.regionId);
        object.put("sequence", this.sequence);

        return object.toString();
    }
}
