/*
 * Path node for a single-valued attribute, linked under a required parent. With assertions enabled
 * and a non-null object of its own, it checks by reflection that the parent's element has a field
 * of that name.
 */
package com.dalvaza.eco.path;

import java.util.Objects;

public class SingletonElement extends BaseElement {

  public SingletonElement(final ConfigPath path, final Object object, final String name){
    super(path, object, name);
    Objects.requireNonNull(path);
    // The check depends on this node's own object, unlike ListAttribute, which depends on whether
    // the parent's element is known; enterAttribute without an element skips it.
    if (object != null) {
      assert path instanceof BaseElement;
      assert hasField(((BaseElement) path).getElement(), getName())
          : "Missing field '" + getName() + "' in class '" + ((BaseElement) path).getElement().getClass().getName();
    }
  }

  @Override
  public <T> T accept(final ConfigPathVisitor<T> visitor) {
    return visitor.visitSingletonElement(this);
  }
}
