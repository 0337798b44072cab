/*
 * Callbacks for a walk over a nested structure, each with a no-op default so an implementer
 * overrides only the events it needs. BaseValidator feeds them to a ConfigurationStack, which
 * requires each enter to be matched by the exit of the same kind in reverse order.
 */
package com.dalvaza.eco;

public interface TraverserListener {

  default void enterRootElement() {}

  default void enterListAttribute(final String name) {}

  default void enterListElement(final int index) {}

  default void enterNamedListAttribute(final String name) {}

  default void enterNamedListElement(final int index, final String elementName) {}

  default void enterAttribute(final String name) {}

  default void exitAttribute() {}

  default void exitNamedListElement() {}

  default void exitListElement() {}

  default void exitListAttribute() {}

  default void exitRootElement() {}
}
