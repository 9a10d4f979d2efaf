/*
 * Builds Gson type adapters for ordinary classes by reflecting over their declared fields. create
 * finds a constructor for the type and asks getBoundFields for a map from JSON name to field,
 * walking from the class up through each superclass and resolving generic field types against the
 * concrete type at every level. Each BoundField pairs a Field with the adapter chosen by
 * createBoundField: one named by a JsonAdapter annotation, or else the context's adapter for the
 * field type. Adapter writes the map's entries in insertion order as a JSON object, and reads an
 * object back by looking up each member name in that map.
 */
package com.a.a.b.reflect;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Type adapter factory that reflects over the fields of a class.
 */
public final class ReflectiveTypeAdapterFactory implements TypeAdapterFactory {
  /**
   * Finds how to instantiate the target type, and is also passed on when building adapters named
   * by a field's JsonAdapter annotation.
   */
  private final ConstructorConstructor constructorConstructor;
  /**
   * Gives the JSON name for fields that have no SerializedName annotation.
   */
  private final FieldNamingStrategy fieldNamingPolicy;
  private final Excluder excluder;
  private final JsonAdapterAnnotationTypeAdapterFactory annotationFactory;

  public ReflectiveTypeAdapterFactory(ConstructorConstructor constructorConstructor,
      FieldNamingStrategy fieldNamingPolicy, Excluder excluder,
      JsonAdapterAnnotationTypeAdapterFactory annotationFactory) {
    this.constructorConstructor = constructorConstructor;
    this.fieldNamingPolicy = fieldNamingPolicy;
    this.excluder = excluder;
    this.annotationFactory = annotationFactory;
  }

  private BoundField createBoundField(
      final Gson context, final Field field, final String name,
      final TypeToken<?> fieldType, boolean serialize, boolean deserialize) {
    // readField uses this to leave a primitive field untouched when the adapter returns null,
    // since null cannot be stored in it.
    final boolean isPrimitive = Primitives.isPrimitive(fieldType.getRawType());

    JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
    TypeAdapter typeAdapter = null;
    if (annotation != null) {
      typeAdapter = annotationFactory.getTypeAdapter(constructorConstructor,
          context, fieldType, annotation);
    }
    // Must be taken before the fallback below fills typeAdapter, or every field would look
    // annotated.
    final boolean jsonAdapterPresent = typeAdapter != null;
    if (typeAdapter == null) {
      typeAdapter = context.getAdapter(fieldType);
    }

    final TypeAdapter<?> adapter = typeAdapter;
    return new BoundField(name, serialize, deserialize) {
      @SuppressWarnings({"unchecked", "rawtypes"}) // the type adapter and field type always agree
      @Override void writeField(JsonWriter writer, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = field.get(value);
        // An annotated adapter is used as is; otherwise each write wraps the context adapter in a
        // new TypeAdapterRuntimeTypeWrapper built with the declared field type.
        TypeAdapter t = jsonAdapterPresent ? adapter
            : new TypeAdapterRuntimeTypeWrapper(context, adapter, fieldType.getType());
        t.write(writer, fieldValue);
      }
      @Override void readField(JsonReader reader, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = adapter.read(reader);
        // A JSON null read into an int field, for example, leaves the field at whatever the
        // constructed instance already held, instead of failing in Field.set.
        if (fieldValue != null || !isPrimitive) {
          field.set(value, fieldValue);
        }
      }
      @Override public boolean isWritten(Object value) throws IllegalAccessException {
        // Returns false for a deserialize-only name and for a field that refers to its own owner,
        // so writing an object that points at itself does not recurse forever.
        return serialized && field.get(value) != value;
      }
    };
  }

  /**
   * An unannotated field gets one name from the naming policy. An annotated one gets its value
   * first, then each alternate in declaration order: value "id" with alternates "key" and "uid"
   * gives ["id", "key", "uid"].
   */
  private List<String> getFieldNames(Field f) {
    SerializedName serializedName = f.getAnnotation(SerializedName.class);
    if (serializedName == null) {
      String name = fieldNamingPolicy.translateName(f);
      return Collections.singletonList(name);
    }

    String serializedValue = serializedName.value();
    String[] alternates = serializedName.alternate();
    if (alternates.length == 0) {
      return Collections.singletonList(serializedValue);
    }

    List<String> fieldNames = new ArrayList<String>(alternates.length + 1);
    fieldNames.add(serializedValue);
    for (String alternate : alternates) {
      fieldNames.add(alternate);
    }
    return fieldNames;
  }

  @SuppressWarnings("unchecked")
  @Override public <T> TypeAdapter<T> create(final Gson context, final TypeToken<T> type) {
    Class<? super T> raw = type.getRawType();

    // Returning null tells Gson this factory does not handle the type, so another factory is
    // asked.
    if (!Object.class.isAssignableFrom(raw)) {
      return null; // it's a primitive!
    }

    ObjectConstructor<T> constructor = constructorConstructor.get(type);
    // Fields are bound once here; the returned Adapter reuses the same map for every read and
    // write.
    return new Adapter<T>(constructor, getBoundFields(context, type, raw));
  }

  /**
   * Subclass fields come first, then each superclass's in turn, because the loop starts at raw and
   * climbs; Adapter writes members in this order. Interfaces get an empty map.
   */
  private Map<String, BoundField> getBoundFields(Gson context, TypeToken<?> type, Class<?> raw) {
    Map<String, BoundField> result = new LinkedHashMap<String, BoundField>();
    if (raw.isInterface()) {
      return result;
    }

    Type declaredType = type.getType();
    while (raw != Object.class) {
      Field[] fields = raw.getDeclaredFields();
      for (Field field : fields) {
        // Despite its name, excludeField returns true when the field takes part, so serialize and
        // deserialize mean "include in that direction". A field excluded both ways is skipped.
        boolean serialize = excludeField(field, true);
        boolean deserialize = excludeField(field, false);
        if (!serialize && !deserialize) {
          continue;
        }
        // Lets private fields be read and set; Adapter treats a later IllegalAccessException as
        // impossible because of this.
        field.setAccessible(true);
        // Resolves type variables against the type at this level: a field T value in Box<T>, seen
        // through Box<String>, becomes String.
        Type fieldType = $Gson$Types.resolve(type.getType(), raw, field.getGenericType());
        List<String> fieldNames = getFieldNames(field);
        BoundField previous = null;
        for (int i = 0, size = fieldNames.size(); i < size; ++i) {
          String name = fieldNames.get(i);
          // Alternate names only deserialize; once cleared, serialize stays false for the rest of
          // this field's names.
          if (i != 0) serialize = false; // only serialize the default name
          BoundField boundField = createBoundField(context, field, name,
              TypeToken.get(fieldType), serialize, deserialize);
          BoundField replaced = result.put(name, boundField);
          // Only the first clash for this field is kept; the put has already overwritten the
          // earlier entry before the exception below.
          if (previous == null) previous = replaced;
        }
        if (previous != null) {
          // A clash arises when two fields, in this class or anywhere up the hierarchy, map to the
          // same JSON name, such as a subclass field and a superclass field both named count.
          throw new IllegalArgumentException(declaredType
              + " declares multiple JSON fields named " + previous.name);
        }
      }
      // Moves to the superclass with its type arguments resolved from the current type, so generic
      // fields declared higher up resolve correctly. The loop ends at Object, whose fields are
      // never bound.
      type = TypeToken.get($Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
      raw = type.getRawType();
    }
    return result;
  }

  public boolean excludeField(Field f, boolean serialize) {
    return excludeField(f, serialize, excluder);
  }

  static boolean excludeField(Field f, boolean serialize, Excluder excluder) {
    // True only when the excluder rejects neither the field's declared class nor the field itself
    // for this direction.
    return !excluder.excludeClass(f.getType(), serialize) && !excluder.excludeField(f, serialize);
  }

  /**
   * Binds one JSON member name to one field; a field with alternate names gets several of these
   * sharing the same Field.
   */
  static abstract class BoundField {
    final String name;
    final boolean serialized;
    final boolean deserialized;

    protected BoundField(String name, boolean serialized, boolean deserialized) {
      this.name = name;
      this.serialized = serialized;
      this.deserialized = deserialized;
    }
    abstract boolean isWritten(Object value) throws IllegalAccessException;
    abstract void writeField(JsonWriter writer, Object value)
        throws IOException, IllegalAccessException;
    abstract void readField(JsonReader reader, Object value)
        throws IOException, IllegalAccessException;
  }

  public static final class Adapter<T> extends TypeAdapter<T> {
    private final ObjectConstructor<T> objectConstructor;
    private final Map<String, BoundField> boundFields;

    Adapter(ObjectConstructor<T> objectConstructor, Map<String, BoundField> boundFields) {
      this.objectConstructor = objectConstructor;
      this.boundFields = boundFields;
    }

    /**
     * Only fields whose isWritten is true appear, and each name is emitted before writeField so
     * the value lands under it.
     */
    @Override public void write(JsonWriter out, T value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }

      out.beginObject();
      try {
        for (BoundField boundField : boundFields.values()) {
          if (boundField.isWritten(value)) {
            out.name(boundField.name);
            boundField.writeField(out, value);
          }
        }
      } catch (IllegalAccessException e) {
        // Not expected, since getBoundFields made every bound field accessible.
        throw new AssertionError(e);
      }
      out.endObject();
    }

    @Override public T read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      // The instance is created before the object is opened, so an empty JSON object still yields
      // an instance with its constructed field values.
      T instance = objectConstructor.construct();

      try {
        in.beginObject();
        while (in.hasNext()) {
          String name = in.nextName();
          BoundField field = boundFields.get(name);
          // Unknown names and serialize-only entries are consumed with skipValue so the reader
          // stays on the next name. If a name appears twice, the later value overwrites the
          // earlier one.
          if (field == null || !field.deserialized) {
            in.skipValue();
          } else {
            field.readField(in, instance);
          }
        }
      } catch (IllegalStateException e) {
        // JsonReader throws IllegalStateException when the next token is not the one asked for,
        // such as beginObject on an array; callers see it as a syntax error.
        throw new JsonSyntaxException(e);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
      in.endObject();
      return instance;
    }
  }
}
