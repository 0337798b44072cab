/*
 * Renders a path as a JSON-path-style string by rendering the parent first and then appending
 * ".name" for attributes or "[index]" for list entries. It starts from the root's "$", so a root,
 * list "items", element 2 and attribute "port" give "$.items[2].port". ConfigPath.toString uses
 * it.
 */
package com.dalvaza.eco.path;

public class JsonPathGenerator implements ConfigPathVisitor<String> {

    /**
     * Holds no state, so one shared instance serves all callers.
     */
    private static final JsonPathGenerator INSTANCE = new JsonPathGenerator();

    public static JsonPathGenerator get() {
      return INSTANCE;
    }

    private JsonPathGenerator() {
    }

    @Override
    public String visitSingletonElement(final SingletonElement singletonElement) {
      return singletonElement.getPrevious().accept(this) + "." + singletonElement.getName();
    }

    @Override
    public String visitListAttribute(final ListAttribute listAttribute) {
      return listAttribute.getPrevious().accept(this) + "." + listAttribute.getName();
    }

    @Override
    public String visitListElement(final ListElement listElement) {
      return listElement.getPrevious().accept(this) + "[" + listElement.getIndex() + "]";
    }

  @Override
  public String visitNamedListElement(NamedListElement namedListElement) {
    // Renders like a plain list element; the display name is left out.
    return namedListElement.getPrevious().accept(this) + "[" + namedListElement.getIndex() + "]";
  }

  @Override
    public String visitRootElement(RootElement rootElement) {
      // The root's name is the fixed "$" set by RootElement.
      return rootElement.getName();
    }
  }
