/*
 * Wraps a field's declared-type adapter so that writing can switch to the adapter of the value's
 * runtime class, while reading always uses the declared adapter. The Gson context supplies the
 * runtime adapter on each write. The declared adapter is kept when the runtime adapter is only
 * reflective and the declared one is not.
 */
package com.a.a.b.reflect;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Writes a field with the adapter of its value's runtime type where that is more specific than
 * the declared type; reads with the declared type's adapter.
 */
final class TypeAdapterRuntimeTypeWrapper<T> extends TypeAdapter<T> {
  private final Gson context;
  private final TypeAdapter<T> delegate;
  private final Type type;

  TypeAdapterRuntimeTypeWrapper(Gson context, TypeAdapter<T> delegate, Type type) {
    this.context = context;
    this.delegate = delegate;
    this.type = type;
  }

  @Override public T read(JsonReader in) throws IOException {
    return delegate.read(in);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override public void write(JsonWriter out, T value) throws IOException {
    TypeAdapter chosen = delegate;
    Type runtimeType = type;
    // Example: a field declared as Object that holds an Integer gets runtimeType Integer.class and
    // is written by Gson's Integer adapter; a null value keeps the declared type and its delegate.
    if (value != null
        && (type == Object.class || type instanceof TypeVariable<?> || type instanceof Class<?>)) {
      runtimeType = value.getClass();
    }
    // Identity comparison is enough for classes: a value whose class is exactly the declared class
    // keeps the delegate without a lookup.
    if (runtimeType != type) {
      TypeAdapter runtimeAdapter = context.getAdapter(TypeToken.get(runtimeType));
      // A reflective adapter for the runtime type loses to an adapter registered for the declared
      // type; any other runtime adapter wins.
      if (!isReflective(runtimeAdapter) || isReflective(delegate)) {
        chosen = runtimeAdapter;
      }
    }
    chosen.write(out, value);
  }

  /**
   * Both this package's reflective adapter and Gson's internal one count as reflective.
   */
  private static boolean isReflective(TypeAdapter<?> adapter) {
    return adapter instanceof ReflectiveTypeAdapterFactory.Adapter
        || adapter instanceof com.google.gson.internal.bind.ReflectiveTypeAdapterFactory.Adapter;
  }
}
