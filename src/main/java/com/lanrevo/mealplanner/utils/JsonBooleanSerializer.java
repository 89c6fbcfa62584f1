/*
 * A Jackson serializer that writes a Boolean as the JSON number 1 for true and 0 for false instead
 * of a JSON boolean.
 */
package com.lanrevo.mealplanner.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class JsonBooleanSerializer extends JsonSerializer<Boolean> {
    @Override
    public void serialize(Boolean bool, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeNumber(!bool ? 0 : 1);
    }
}
