/*
 * Parcelable carrier for a sync message: a sender, a payload and an error flag. dispatch parses
 * the payload as JSON, picks an event by its "type" field and posts it on the default EventBus,
 * passing on the sender and the IDs and tick from the message. Parse failures and unknown types
 * are reported through TaskDispatcher rather than thrown to the caller.
 */
package uk.org.galrivio.sync;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.messages.ResetEvent;
import app.messages.SyncSubWidgetStartEvent;
import app.messages.SwitchPublishersMessage;
import app.galrivio.data.LogEntry;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import uk.org.galrivio.xmds.TaskDispatcher;

public class SyncMessage implements Parcelable {
    private boolean error = false;

    public String sender;
    public String payload;

    public boolean isError() {
        return this.error;
    }

    public void dispatch(Context context) {
        try {
            JSONObject jsonObject = new JSONObject(this.payload);

            // A missing or non-string "type", like any missing field below, throws JSONException
            // and lands in the catch block as an error entry.
            switch (jsonObject.getString("type")) {
                case "SwitchPublishers": // PUB port switch occurred
                    EventBus.getDefault().post(new SwitchPublishersMessage(
                            jsonObject.getString("host"),
                            jsonObject.getInt("reqPort"),
                            jsonObject.getInt("port")));
                    break;

                case "StartLayout":
                    // The sender is forwarded along with the IDs; tick is read as a long, so
                    // values past the int range survive.
                    EventBus.getDefault().post(new ResetEvent(
                            this.sender,
                            jsonObject.getInt("scheduleId"),
                            jsonObject.getInt("layoutId"),
                            jsonObject.getLong("tick")
                    ));
                    break;

                case "StartWidget":
                    EventBus.getDefault().post(new SyncSubWidgetStartEvent(
                            this.sender,
                            jsonObject.getInt("scheduleId"),
                            jsonObject.getInt("layoutId"),
                            jsonObject.getString("regionId"),
                            jsonObject.getInt("sequence"),
                            jsonObject.getLong("tick")
                    ));
                    break;

                default:
                    // Unknown types are logged at audit level, not as errors, and nothing is
                    // posted.
                    TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "SyncMessage", "Unknown Message Received: " + jsonObject.getString("type")));
            }

        } catch (Exception e) {
            String message = "Unable to open message: "
                    + e.getClass().getCanonicalName()
                    + "/"
                    + e.getMessage();

            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, "SyncMessage", message));
        }
    }

    public void setErrorMessage(String errorMessage) {
        // The error text replaces the payload and the flag is set, so isError and toString report
        // the message as an error.
        this.payload = errorMessage;
        this.error = true;
    }

    @Override
    public String toString() {
        // The tag is joined to the sender with no space, e.g. sender "A" and payload "x" give
        // "[SUCCESS]A/x".
        return (this.isError() ? "[ERROR]" : "[SUCCESS]") + this.sender + "/" + this.payload;
    }

    //region Serialisation

    public static final Parcelable.Creator<SyncMessage> CREATOR = new Parcelable.Creator<SyncMessage>() {
        public SyncMessage createFromParcel(Parcel in) {
            return new SyncMessage(in);
        }

        public SyncMessage[] newArray(int size) {
            return new SyncMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor below: the error flag as 1/0, then
        // sender, then payload.
        dest.writeInt(this.error ? 1 : 0);
        dest.writeString(this.sender);
        dest.writeString(this.payload);
    }

    private SyncMessage(Parcel in) {
        // Only exactly 1 reads as an error, matching the 1/0 written by writeToParcel.
        this.error = in.readInt() == 1;
        this.sender = in.readString();
        this.payload = in.readString();
    }

    public SyncMessage() {
    }

    public SyncMessage(String sender, String payload) {
        this.sender = sender;
        this.payload = payload;
    }
    //endregion
}
