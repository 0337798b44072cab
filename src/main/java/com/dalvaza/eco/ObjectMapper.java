package com.dalvaza.eco;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper.DefaultTyping;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * JSON mapping of the API objects. Fields are mapped whatever their visibility, and a value held as
 * a plain Object (such as the elements of a raw list) carries its class as "@class", so that it is
 * read back as the same class. Safe for concurrent use.
 */
public class ObjectMapper {

  /**
   * Configured once in the constructor and never changed after, so one instance can serve
   * concurrent calls.
   */
  private final com.fasterxml.jackson.databind.ObjectMapper mapper;

  public ObjectMapper() {
    mapper = new com.fasterxml.jackson.databind.ObjectMapper()
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
        .activateDefaultTyping(BasicPolymorphicTypeValidator.builder().allowIfSubType("com.ds.").build(),
            DefaultTyping.JAVA_LANG_OBJECT, JsonTypeInfo.As.PROPERTY);
  }

  public String serialize(final Object value) throws IOException {
    return mapper.writeValueAsString(value);
  }

  public void serialize(final Writer writer, final Object value) throws IOException {
    mapper.writeValue(writer, value);
  }

  public <T> T deserialize(final InputStream input, final Class<T> type) throws IOException {
    return mapper.readValue(input, type);
  }

  public <T> T deserialize(final String json, final Class<T> type) throws IOException {
    return mapper.readValue(json, type);
  }
}
