/*
 * A Gson TypeAdapterFactory that lets boxed Long fields be read from JSON strings as well as
 * numbers; for example, "1500" loads as 1500L. For every other type, create returns null, which
 * tells Gson to keep looking through its other factories.
 */
package com.ixberio.roomdisplay.v4.library.settings;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Lets Long fields also be read from JSON strings; an empty string becomes null.
 */
public class ConfigDataAdapterFactory implements TypeAdapterFactory {

    /**
     * Matches only the boxed Long.class. A primitive long field has the raw type long.class, so it
     * keeps Gson's default handling.
     */
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
    {
        TypeAdapter<T> longAdapter = null;

        if(type.getRawType() == Long.class)
        {
            // getDelegateAdapter skips this factory, so the wrapped adapter is Gson's own Long
            // adapter and create does not call itself again.
            TypeAdapter<Long> defaultAdapter = (TypeAdapter<Long>) gson.getDelegateAdapter(this, type);
            longAdapter = (TypeAdapter<T>) new LongAdapter(defaultAdapter);
        }

        return longAdapter;
    }

    public class LongAdapter extends TypeAdapter<Long>
    {
        protected TypeAdapter<Long> defaultAdapter;

        public LongAdapter(TypeAdapter<Long> defaultAdapter)
        {
            this.defaultAdapter = defaultAdapter;
        }

        @Override
        public void write(JsonWriter out, Long value)
                throws IOException
        {
            // Writing is unchanged, so a Long is always written as a JSON number, never as a
            // string.
            defaultAdapter.write(out,  value);
        }

        @Override
        public Long read(JsonReader in)
                throws IOException
        {
            Long longValue;

            if(in.peek() == JsonToken.STRING)
            {
                String value = in.nextString();
                // Examples: "42" gives 42L, "" gives null, and "4x" throws NumberFormatException
                // out of read.
                longValue = value.isEmpty() ? null : Long.parseLong(value);
            }
            else
                longValue = defaultAdapter.read(in);

            return longValue;
        }
    }
}
