/*
 * Path node for a list entry that also carries a display name. It is named by its index, like
 * ListElement, and asserts a ListAttribute parent.
 */
package com.dalvaza.eco.path;

public class NamedListElement extends BaseElement {

  private final int index;

  private final String elementName;

  public NamedListElement(final ConfigPath path,
                          final int index,
                          final String elementName,
                          final Object element) {
    super(path, element, String.valueOf(index));
    assert path instanceof ListAttribute;
    this.index = index;
    // Only the human-readable generator shows this name; both JSON generators use just the index.
    this.elementName = elementName;
  }

  public int getIndex() {
    return index;
  }

  public String getElementName() {
    return elementName;
  }

  @Override
  public <T> T accept(final ConfigPathVisitor<T> visitor) {
    return visitor.visitNamedListElement(this);
  }
}
