/*
 * Turns the class named by a field's JsonAdapter annotation into one TypeAdapter for the field's
 * type. The named class is built through the ConstructorConstructor on every call. The result is
 * then used as it is, asked to create an adapter for the type, or wrapped with the Gson instance
 * in a TreeTypeAdapter. Last, the adapter is made null-safe when the annotation asks for it.
 */
package com.a.a.b.reflect;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.bind.TreeTypeAdapter;
import com.google.gson.reflect.TypeToken;

/**
 * Builds the adapter that a field's {@link JsonAdapter} annotation names: a TypeAdapter, a
 * TypeAdapterFactory, or a JsonSerializer and / or JsonDeserializer.
 */
public final class JsonAdapterAnnotationTypeAdapterFactory {

  @SuppressWarnings({"unchecked", "rawtypes"}) // the annotation names the adapter by class
  TypeAdapter<?> getTypeAdapter(ConstructorConstructor constructorConstructor, Gson gson,
      TypeToken<?> type, JsonAdapter annotation) {
    // The annotation's value is a Class, so it is wrapped in a TypeToken for the constructor
    // lookup.
    Object instance = constructorConstructor.get(TypeToken.get(annotation.value())).construct();

    TypeAdapter<?> typeAdapter;
    if (instance instanceof TypeAdapter) {
      typeAdapter = (TypeAdapter<?>) instance;
    } else if (instance instanceof TypeAdapterFactory) {
      // A factory may return null for a type it does not handle; that null skips the nullSafe step
      // below and is returned as null.
      typeAdapter = ((TypeAdapterFactory) instance).create(gson, type);
    } else if (instance instanceof JsonSerializer || instance instanceof JsonDeserializer) {
      JsonSerializer<?> serializer = instance instanceof JsonSerializer
          ? (JsonSerializer<?>) instance : null;
      JsonDeserializer<?> deserializer = instance instanceof JsonDeserializer
          ? (JsonDeserializer<?>) instance : null;
      // An instance that is both serializer and deserializer fills both slots; otherwise the
      // missing side is passed as null.
      typeAdapter = new TreeTypeAdapter(serializer, deserializer, gson, type, null);
    } else {
      throw new IllegalArgumentException("@JsonAdapter value must be a TypeAdapter, TypeAdapterFactory,"
          + " JsonSerializer or JsonDeserializer: " + instance.getClass().getName());
    }

    if (typeAdapter != null && annotation.nullSafe()) {
      typeAdapter = typeAdapter.nullSafe();
    }
    return typeAdapter;
  }
}
