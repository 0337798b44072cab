/*
 * Path node for an attribute whose value is a list, linked under a required parent. With
 * assertions enabled and the parent's element known, it checks by reflection that the parent's
 * class has a field of that name whose type is List or a subtype.
 */
package com.dalvaza.eco.path;

import java.util.List;
import java.util.Objects;

public class ListAttribute extends BaseElement {

    public ListAttribute(final ConfigPath path, final Object element, final String name) {
      super(path, element, name);
      // The parent was already stored by super; this rejects a null parent, so a list attribute
      // never starts a chain.
      Objects.requireNonNull(path);
      assert path instanceof BaseElement;
      // Both checks are skipped when the parent's element is null, as for the enter calls that
      // pass no element.
      assert ((BaseElement) path).getElement() == null || hasField(((BaseElement) path).getElement(),
          name) : "Missing field '" + getName() + "' in class '" + ((BaseElement) path).getElement().getClass().getName();
      assert ((BaseElement) path).getElement() == null || List.class.isAssignableFrom(getField(((BaseElement) path).getElement(), name).getType());
    }

    @Override
    public <T> T accept(final ConfigPathVisitor<T> visitor) {
      return visitor.visitListAttribute(this);
    }
  }
