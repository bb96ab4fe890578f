/*
 * Turns a layout start's schedule id, layout id and tick into a JSON string with type
 * "StartLayout".
 */
package app.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class StartLayoutMessage {
    private String label;
    private int scheduleId;
    private int layoutId;
    private long tick;

    public StartLayoutMessage(String label, int scheduleId, int layoutId, long tick) {
        this.label = label;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.tick = tick;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The label is not written, only returned by getLabel; scheduleId 3, layoutId 7 and tick 100
     * yield those three numbers plus the type.
     */
    public String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", "StartLayout");
        object.put("tick", this.tick);

        object.put("scheduleId", this.scheduleId);
        object.put("layoutId", this.layoutId);

        return object.toString();
    }
}
