/*
 * Builds a readable location by recursing to the root first and then appending one phrase per
 * node, each ending in ", ". For example, root, list "items", named element 2 'web' and attribute
 * "port" give "in items, at index [2] 'web', in port, ", with the trailing separator kept so
 * callers can append text.
 */
package com.dalvaza.eco.path;

public class HumanReadablePathGenerator implements ConfigPathVisitor<String> {

  /**
   * Holds no state, so one shared instance serves all callers.
   */
  private static final HumanReadablePathGenerator INSTANCE = new HumanReadablePathGenerator();

  public static HumanReadablePathGenerator get() {
    return INSTANCE;
  }

  private HumanReadablePathGenerator() {
  }

  @Override
  public String visitSingletonElement(SingletonElement singletonElement) {
    return singletonElement.getPrevious().accept(this) + "in " + getSimpleName(singletonElement) + ", ";
  }

  @Override
  public String visitListAttribute(ListAttribute listAttribute) {
    return listAttribute.getPrevious().accept(this) + "in " + listAttribute.getName() + ", ";
  }

  @Override
  public String visitListElement(ListElement listElement) {
    return listElement.getPrevious().accept(this) + "at index [" + listElement.getIndex() + "], ";
  }

  @Override
  public String visitNamedListElement(final NamedListElement namedListElement) {
    return namedListElement.getPrevious().accept(this) + "at index [" + namedListElement.getIndex()
        + "] '" + namedListElement.getElementName() + "', ";
  }

  @Override
  public String visitRootElement(RootElement rootElement) {
    // The root adds nothing, so the text starts with the first attribute.
    return "";
  }

  private String getSimpleName(final BaseElement element) {
    return element.getName();
  }
}
