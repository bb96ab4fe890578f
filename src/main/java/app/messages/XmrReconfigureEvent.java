package app.messages;

public class XmrReconfigureEvent {
    private boolean heartbeatTimeout;

    public XmrReconfigureEvent(boolean heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public boolean isHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    /**
     * With no argument there is no heartbeat timeout.
     */
    public XmrReconfigureEvent() {
        heartbeatTimeout = false;
    }
}
