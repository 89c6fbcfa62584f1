package com.lanrevo.mealplanner.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;

import java.io.IOException;
import java.util.Date;

public class JsonDateSerializer extends JsonSerializer<Date> {

    /**
     * The same ISO 8601 format as the profile's last local update time, e.g. 2014-03-01T12:00:00Z
     * (UTC). JsonDateDeserializer reads it back.
     */
    private static final ISO8601DateFormat dateFormat = new ISO8601DateFormat();

    @Override
    public void serialize(Date date, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeString(dateFormat.format(date));
    }
}
