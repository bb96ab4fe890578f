/*
 * Holds a host with two ports and serializes them as JSON with type "SwitchPublishers".
 */
package app.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchPublishersMessage {
    private String host;
    private int requestPort;
    private int port;

    public SwitchPublishersMessage(String host, int requestPort, int port) {
        this.host = host;
        this.requestPort = requestPort;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getRequestPort() {
        return requestPort;
    }

    public String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", "SwitchPublishers");

        object.put("host", host);
        // The requestPort field is written under the shorter key "reqPort", so readers of the JSON
        // must look for that name; port keeps its own name.
        object.put("reqPort", requestPort);
        object.put("port", port);

        return object.toString();
    }
}
