/*
 * Pairs a service name with a sync key and serializes both to JSON text with type "SERVICE".
 */
package app.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMessage {
    private String serviceName;
    private String syncKey;

    public ServiceMessage(String serviceName, String syncKey) {
        this.serviceName = serviceName;
        this.syncKey = syncKey;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public String toJson() throws JSONException
    {
        JSONObject object = new JSONObject();
        // The result holds type, serviceName and syncKey; with org.json, a null value leaves its
        // key out.
        object.put("type", "SERVICE");

        object.put("serviceName", this.serviceName);
        object.put("syncKey", this.syncKey);

        return object.toString();
    }
}
