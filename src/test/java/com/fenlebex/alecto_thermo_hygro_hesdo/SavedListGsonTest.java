/*
 * Checks that a Gson which sends SensorDevice through a hand-built ReflectiveTypeAdapterFactory
 * reads and writes the saved device list exactly as a default Gson does. Both instances write a
 * sample list, and it is read back; both also read a list with unusual values. Every result is
 * compared as JSON text written by the default instance.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import com.a.a.b.reflect.JsonAdapterAnnotationTypeAdapterFactory;
import com.a.a.b.reflect.ReflectiveTypeAdapterFactory;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SavedListGsonTest {

    @Test
    public void writesAndReadsTheSavedListAsPlainGson() {
        // README's registration.
        final ReflectiveTypeAdapterFactory reflective = new ReflectiveTypeAdapterFactory(
                new ConstructorConstructor(Collections.<Type, InstanceCreator<?>>emptyMap()),
                FieldNamingPolicy.IDENTITY, Excluder.DEFAULT, new JsonAdapterAnnotationTypeAdapterFactory());
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                // Null lets Gson fall back to its built-in adapters, so the list, the Date and the
                // strings are handled as by default; the raw-type test is exact, so subclasses of
                // SensorDevice don't match.
                return type.getRawType() == SensorDevice.class ? reflective.create(gson, type) : null;
            }
        }).create();
        Gson plain = new Gson();
        Type listType = new TypeToken<ArrayList<SensorDevice>>() {}.getType();

        ArrayList<SensorDevice> saved = new ArrayList<SensorDevice>();
        // Null fields and the null list element added last check absent values; default Gson
        // leaves null fields out and writes a null element as null.
        saved.add(new SensorDevice("Kitchen", null, "C4:7C:8D:6A:00:01", 0f, 0f, 0f, 0, 0, 0, 0f, 0f, 0f, null));
        SensorDevice live = new SensorDevice("Garden", "C4:7C:8D:6A:00:02.jpg", "C4:7C:8D:6A:00:02",
                23.5f, 21.5f, 19f, 50, 45, 40, 999.9f, 500f, -500f, new Date(1000));
        live.setHighAlertActive(true);
        live.setPreviousHumidity(44);
        saved.add(live);
        saved.add(null);

        String json = plain.toJson(saved);
        assertEquals(json, gson.toJson(saved));
        assertEquals(json, plain.toJson(gson.<ArrayList<SensorDevice>>fromJson(json, listType)));

        // An unknown nested key, nulls and an integer temperature; no particular result is
        // expected, only that both instances agree.
        String odd = "[{\"deviceName\":null,\"unknown\":{\"a\":[1,{}]},\"indoorHumidity\":null,\"indoorTemperature\":3}]";
        assertEquals(plain.toJson(plain.<ArrayList<SensorDevice>>fromJson(odd, listType)),
                plain.toJson(gson.<ArrayList<SensorDevice>>fromJson(odd, listType)));
    }
}
