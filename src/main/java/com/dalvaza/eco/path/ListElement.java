/*
 * Path node for one list entry, named by its index as text (index 2 gives the name "2"). With
 * assertions enabled, it requires its parent to be a ListAttribute.
 */
package com.dalvaza.eco.path;

public class ListElement extends BaseElement {

  private final int index;

  public ListElement(final ConfigPath path, final int index, final Object element) {
    super(path, element, String.valueOf(index));
    assert path instanceof ListAttribute;
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  @Override
  public <T> T accept(final ConfigPathVisitor<T> visitor) {
    return visitor.visitListElement(this);
  }
}
