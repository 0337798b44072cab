/*
 * Base of an immutable linked path in which each node points to its parent and the root has no
 * parent. Visitors walk the chain through accept; toString renders the JSON-style path. The static
 * helpers let subclasses check by reflection that a parent object has a field with a given name.
 */
package com.dalvaza.eco.path;

import java.lang.reflect.Field;
import java.util.Objects;

public abstract class ConfigPath {

    private final ConfigPath previous;
    private final String name;

    public ConfigPath(final ConfigPath previous, final String name) {
      this.previous = previous;
      // A null name throws NullPointerException, so every node has a printable segment.
      this.name = Objects.requireNonNull(name);
    }

    public ConfigPath getPrevious() {
      return previous;
    }

    public String getName() {
      return name;
    }

    public abstract <T> T accept(final ConfigPathVisitor<T> visitor);

    @Override
    public final String toString() {
      return accept(JsonPathGenerator.get());
    }

    static boolean hasField(final Object element, final String fieldName) {
      return getField(element, fieldName) != null;
    }

    /**
     * Tries fields declared on the element's own class first, whatever their visibility, then
     * public fields, including inherited ones; returns null when neither lookup finds the name.
     */
    static Field getField(final Object element, final String fieldName) {
      // Respect the behavior of retrieving fields using reflexion.
      try {
        return element.getClass().getDeclaredField(fieldName);
      } catch (final Exception e) {
        try {
          return element.getClass().getField(fieldName);
        } catch (final Exception nested) {
          // Field is not declared in current element. return null
          return null;
        }
      }
    }
  }
