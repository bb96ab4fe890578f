/*
 * Carries one XMR message (channel, signature, payload) across Binder as a Parcelable, or an error
 * text when failed is set. processMessage decrypts the payload using the signature and the
 * player's XMR private key, then parses it as JSON. It rejects the message once createdDt plus ttl
 * seconds has passed, then maps the action name to an EventBus event. Any failure in that chain is
 * reported as an error log entry instead of being thrown.
 */
package uk.org.galrivio.xmr;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.messages.CleanupEvent;
import app.messages.XmdsStartEvent;
import app.messages.LicenceCheckEvent;
import app.messages.ClearOverridesEvent;
import app.messages.ScheduledLayoutItem;
import app.messages.ScreenShotEvent;
import app.messages.ScreenShotRequestEvent;
import app.messages.CommandActionEvent;
import app.messages.WebHookTriggerActionEvent;
import app.galrivio.data.LogEntry;

import de.greenrobot.event.EventBus;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

import uk.org.galrivio.workaround.RsaRc4Decryptor;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

public class XmrMessage implements Parcelable
{
    public String channel;
    public String signature;
    public String payload;

    private boolean failed = false;

    public boolean isFailed()
    {
        return this.failed;
    }

    public void processMessage(Context context)
    {
        try
        {

            String plain = RsaRc4Decryptor.decrypt(payload, signature, AppState.getXmrPrivateKey(context));

            JSONObject action = new JSONObject(plain);
            // Joda resolves the parsed offset and then converts to the device's default zone, so
            // the local time compares with LocalDateTime.now(); a ttl of 120 keeps the message
            // valid for two minutes after createdDt.
            LocalDateTime validTill =
                    DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
                            .parseDateTime(action.getString("createdDt"))
                            .toLocalDateTime()
                            .plusSeconds(action.getInt("ttl"));
            // Expired messages are reported through the error path below, like any other failure.
            if (validTill.isBefore(LocalDateTime.now()))
                throw new Exception("Message Expired at " + validTill.toString());

            String actionName = action.getString("action");

            // Establish which action has arrived
            if (actionName.equals("collectNow"))
                EventBus.getDefault().post(new XmdsStartEvent());
            else if (actionName.equals("screenShot")) {
                // A screenShot action posts two events, both synchronously through the default
                // bus.
                EventBus.getDefault().post(new ScreenShotEvent());
                EventBus.getDefault().post(new ScreenShotRequestEvent());
            }
            else if (actionName.equals("changeLayout")) {
                // A missing layoutId, duration, downloadRequired or changeMode throws
                // JSONException, which is reported as an error and posts nothing.
                EventBus.getDefault().post(new ScheduledLayoutItem(action.getInt("layoutId"), action.getInt("duration"), action.getBoolean("downloadRequired") , action.getString("changeMode")));

            }
            else if (actionName.equals("revertToSchedule"))
                EventBus.getDefault().post(new ClearOverridesEvent());
            else if (actionName.equals("commandAction"))
            {
                String commandCode = action.getString("commandCode");
                EventBus.getDefault().post(new CommandActionEvent(commandCode));
            }
            else if(actionName.equals("clearStatsAndLogs"))
            {
                EventBus.getDefault().post(new CleanupEvent());
            }
            else if (actionName.equals("licenceCheck"))
            {
                EventBus.getDefault().post(new LicenceCheckEvent());
            }
            else if (actionName.equals("triggerWebhook"))
            {
                String triggerCode = action.getString("triggerCode");
                EventBus.getDefault().post(new WebHookTriggerActionEvent(triggerCode));
            }
            else
            {
                // Unknown actions are logged at audit level, not as errors.
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "Subscriber", "Unknown Action Received: " + actionName));
            }
        }
        catch(Exception e)
        {
            String message = "Unable to open message: " + e.getClass().getCanonicalName() + "/" + e.getMessage();
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, "Subscriber", message));
        }
    }

    /**
     * Reuses payload to hold the error text; failed marks the message so toString and parceling
     * carry that state.
     */
    public void setErrorMessage(String message)
    {
        this.payload = message;
        this.failed = true;
    }

    @Override
    public String toString()
    {
        // There is no separator after the tag, so a message built only by setErrorMessage prints
        // as "[ERROR]null/null/" followed by its text.
        return (this.isFailed() ? "[ERROR]" : "[SUCCESS]")
                + this.channel + "/" + this.signature + "/" + this.payload;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order is failed, channel, signature, payload, and the Parcel constructor must read
        // them in exactly this order.
        dest.writeInt(this.failed ? 1 : 0);
        dest.writeString(this.channel);
        dest.writeString(this.signature);
        dest.writeString(this.payload);
    }

    public static final Creator<XmrMessage> CREATOR = new Creator<XmrMessage>()
    {
        @Override
        public XmrMessage createFromParcel(Parcel in)
        {
            return new XmrMessage(in);
        }

        @Override
        public XmrMessage[] newArray(int size)
        {
            return new XmrMessage[size];
        }
    };

    private XmrMessage(Parcel in)
    {
        // Only 1 maps to true; any other value reads as not failed.
        this.failed = in.readInt() == 1;
        this.channel = in.readString();
        this.signature = in.readString();
        this.payload = in.readString();
    }

    public XmrMessage()
    {
    }
}
