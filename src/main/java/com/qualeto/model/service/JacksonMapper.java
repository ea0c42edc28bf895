/*
 * Wraps one Jackson ObjectMapper, configured once in the constructor, and turns every IOException
 * from parsing or writing into JacksonException, so callers catch a single type. JSON can be read
 * whole into a type, or parsed once with createNode so that fromJson(root, type, name) can pull
 * single properties out of that tree. The Class overloads go through toTypeRef, so one
 * TypeReference path does the reading. Subclasses extend createModule to register their own
 * serializers.
 */
package com.qualeto.model.service;

import java.io.IOException;
import java.lang.reflect.Type;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.type.TypeReference;

/**
 * Binds JSON to objects by their fields of any visibility; getters and setters are not used. The
 * flag says whether unknown JSON properties fail the reading.
 */
public class JacksonMapper {

    private final ObjectMapper mapper = new ObjectMapper();

    public JacksonMapper(boolean failOnUnknownProperties) {
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknownProperties);
        // Method detection is switched off for every accessor kind first, and fields of any
        // visibility are switched on after it; in the other order the ALL setting would also
        // cancel the field setting.
        mapper.setVisibility(JsonMethod.ALL, Visibility.NONE);
        mapper.setVisibility(JsonMethod.FIELD, Visibility.ANY);
        // createModule runs inside this constructor, before a subclass's own field initializers,
        // so an override must not rely on its instance fields.
        mapper.registerModule(createModule());
    }

    /**
     * Subclasses add their serializers and deserializers to the returned module.
     */
    protected SimpleModule createModule() {
        return new SimpleModule("JacksonMapper", new Version(1, 0, 0, null));
    }

    public JsonNode createNode(String json) throws JacksonException {
        try {
            return mapper.readTree(json);
        } catch (IOException e) {
            throw new JacksonException(e);
        }
    }

    /**
     * Returns null when the field is absent or JSON null.
     */
    public <V> V fromJson(JsonNode root, Class<V> valueClass, String fieldName) throws JacksonException {
        return fromJson(root, toTypeRef(valueClass), fieldName);
    }

    public <V> V fromJson(JsonNode root, TypeReference<V> valueTypeRef, String fieldName) throws JacksonException {
        // root.get returns null when the property is missing, while a JSON null comes back as a
        // null node, so both checks are needed to turn either case into a null result.
        JsonNode node = root.get(fieldName);
        if (node == null || node.isNull()) {
            return null;
        }
        try {
            return mapper.readValue(node, valueTypeRef);
        } catch (IOException e) {
            throw new JacksonException(e);
        }
    }

    public <V> V fromJson(String json, Class<V> valueClass) throws JacksonException {
        return fromJson(json, toTypeRef(valueClass));
    }

    public <V> V fromJson(String json, TypeReference<V> valueTypeRef) throws JacksonException {
        try {
            return mapper.readValue(json, valueTypeRef);
        } catch (IOException e) {
            throw new JacksonException(e);
        }
    }

    public String toJson(Object value) throws JacksonException {
        try {
            return mapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new JacksonException(e);
        }
    }

    /**
     * The returned reference's getType() is the class itself, primitive classes included.
     */
    public static <V> TypeReference<V> toTypeRef(final Class<V> valueClass) {
        return new TypeReference<V>() {
            @Override
            public Type getType() {
                return valueClass;
            }
        };
    }

    public static class JacksonException extends IOException {

        private static final long serialVersionUID = 1L;

        public JacksonException(Throwable cause) {
            super(cause);
        }
    }
}
