/*
 * Converts Joda-Time LocalDateTime values to and from JSON strings for Gson. serialize writes the
 * ISO-8601 text from toString, and deserialize parses that text back, falling back to Gson's own
 * Date handling for other formats.
 */
package uk.org.galrivio.workaround;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import org.joda.time.LocalDateTime;

/**
 * A Gson serializer and deserializer for Joda-Time LocalDateTime objects.
 */
public class LocalDateTimeAdapter implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {
    /**
     * Text the LocalDateTime constructor rejects is turned into a Date by the context, using
     * whatever Date adapter this Gson instance has, then converted in the default time zone.
     */
    @Override
    public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        try
        {
            return new LocalDateTime(json.getAsString());
        }
        catch (IllegalArgumentException e)
        {
            // fall back to deserializing the value as a Date through the context
            Date date = context.deserialize(json, Date.class);
            return new LocalDateTime(date);
        }
    }

    @Override
    public JsonElement serialize(LocalDateTime src, Type typeOfSrc, JsonSerializationContext context) {
        // toString gives ISO-8601 with milliseconds, the form the first branch of deserialize
        // reads back.
        return new JsonPrimitive(src.toString());
    }
}
