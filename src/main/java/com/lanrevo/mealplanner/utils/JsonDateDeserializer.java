package com.lanrevo.mealplanner.utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

public class JsonDateDeserializer extends JsonDeserializer<Date> {

    /**
     * Reads the ISO 8601 dates JsonDateSerializer writes, e.g. 2014-03-01T12:00:00Z.
     */
    private static final ISO8601DateFormat dateFormat = new ISO8601DateFormat();

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        try {
            return dateFormat.parse(parser.getText());
        } catch (ParseException e) {
            throw new JsonParseException(parser, "Unparsable date: " + parser.getText(), e);
        }
    }
}
