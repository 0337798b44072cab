/*
 * Starts every path: it has no parent and the fixed name "$" that begins the JSON-style rendering.
 */
package com.dalvaza.eco.path;

public class RootElement extends BaseElement {

  public RootElement(final Object element){
    super(null, element, "$");
  }

  @Override
  public <T> T accept(final ConfigPathVisitor<T> visitor) {
    return visitor.visitRootElement(this);
  }
}
