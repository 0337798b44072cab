package com.dalvaza.eco.path;

/**
 * Path link that can also carry the object it points at, used by subclasses to check field names.
 */
public abstract class BaseElement extends ConfigPath {

  private final Object element;

  public BaseElement(final ConfigPath path, final Object element, final String name) {
    super(path, name);
    this.element = element;
  }

  /**
   * Returns the underlying element.
   * may be null if not retrieved using an Object reflexion.
   * @return the element or null
   */
  public Object getElement(){
    return element;
  }

}
