/*
 * Tracks the current position in a nested structure as an immutable chain of ConfigPath nodes.
 * Each enter call wraps the current node as the previous link of a new one, and each exit call
 * checks that the top node is of the expected kind before stepping back to its previous. The root
 * must be entered first and cannot be entered again while set. For example, enterRootElement,
 * enterListAttribute("items"), enterListElement(2), enterAttribute("id") leaves the path at
 * $.items[2].id; calling exitListElement at that point throws, because the top node is a
 * SingletonElement.
 */
package com.dalvaza.eco;

import com.dalvaza.eco.path.ConfigPath;
import com.dalvaza.eco.path.ListAttribute;
import com.dalvaza.eco.path.ListElement;
import com.dalvaza.eco.path.NamedListElement;
import com.dalvaza.eco.path.RootElement;
import com.dalvaza.eco.path.SingletonElement;

public class ConfigurationStack {

  /**
   * Null means no root is entered; exiting the root restores null, because the root has no
   * previous node, so a new root may then be entered.
   */
  private ConfigPath currentPath;

  public ConfigurationStack() {
    this.currentPath = null;
  }

  public ConfigurationStack(final ConfigurationStack other) {
    // Shares the node chain, which is safe to share because nodes never change; later enter/exit
    // calls on either stack leave the other untouched.
    this.currentPath = other.currentPath;
  }

  public ConfigPath getPath() {
    return currentPath;
  }

  public ConfigurationStack copy() {
    return new ConfigurationStack(this);
  }

  public void enterRootElement() {
    enterRootElement(null);
  }

  public void enterRootElement(final Object element) {
    if (currentPath != null) {
      throw new IllegalStateException("Invalid enter call: root is already set");
    }
    currentPath = new RootElement(element);
  }

  public void enterListAttribute(final String name) {
    enterListAttribute(name, null);
  }

  public void enterListAttribute(final String name, final Object element){
    ensurePathIsDefined();
    currentPath = new ListAttribute(currentPath, element, name);
  }

  public void enterListElement(final int idx) {
    enterListElement(idx, null);
  }

  public void enterListElement(final int idx, final Object element){
    ensurePathIsDefined();
    // With assertions enabled, the node requires the current top to be a ListAttribute.
    currentPath = new ListElement(currentPath, idx, element);
  }

  public void enterNamedListAttribute(final String name) {
    enterNamedListAttribute(name, null);
  }

  public void enterNamedListAttribute(final String name, final Object element){
    ensurePathIsDefined();
    // Uses the same ListAttribute type as a plain list attribute, so exitListAttribute closes
    // both.
    currentPath = new ListAttribute(currentPath, element, name);
  }

  public void enterNamedListElement(final int idx, final String name) {
    enterNamedListElement(idx, name, null);
  }

  public void enterNamedListElement(final int idx, final String name, final Object element){
    ensurePathIsDefined();
    currentPath = new NamedListElement(currentPath, idx, name, element);
  }

  public void enterAttribute(final String name){
    enterAttribute(name, null);
  }

  public void enterAttribute(final String name, final Object element){
    ensurePathIsDefined();
    currentPath = new SingletonElement(currentPath, element, name);
  }

  /**
   * Same check as exitSingletonElement; either one closes an enterAttribute.
   */
  public void exitAttribute() {
    if(!(currentPath instanceof SingletonElement)) {
      throw new IllegalStateException(
          "Invalid enter/exit sequence: expected " + SingletonElement.class.getSimpleName() + ", but found: " +
              currentPathToString());
    }
    currentPath = currentPath.getPrevious();
  }

  public void exitNamedListElement() {
    if(!(currentPath instanceof NamedListElement)) {
      throw new IllegalStateException(
          "Invalid enter/exit sequence: expected " + NamedListElement.class.getSimpleName() + ", but found: " +
              currentPathToString());
    }
    currentPath = currentPath.getPrevious();
  }

  public void exitListElement() {
    if(!(currentPath instanceof ListElement)) {
      throw new IllegalStateException(
          "Invalid enter/exit sequence: expected " + ListElement.class.getSimpleName() + ", but found: "
              + currentPathToString());
    }
    currentPath = currentPath.getPrevious();
  }

  public void exitListAttribute() {
    if(!(currentPath instanceof ListAttribute)) {
      throw new IllegalStateException(
          "Invalid enter/exit sequence: expected " + ListAttribute.class.getSimpleName() + ", but found: "
              + currentPathToString());
    }
    currentPath = currentPath.getPrevious();
  }

  public void exitSingletonElement() {
    if(!(currentPath instanceof SingletonElement)) {
      throw new IllegalStateException(
          "Invalid enter/exit sequence: expected " + SingletonElement.class.getSimpleName() + ", but found: "
              + currentPathToString());
    }
    currentPath = currentPath.getPrevious();
  }

  public void exitRootElement() {
    if(!(currentPath instanceof RootElement)) {
      throw new IllegalStateException(
          "Invalid enter/exit sequence: expected " + RootElement.class.getSimpleName() + ", but found: "
              + currentPathToString());
    }
    currentPath = currentPath.getPrevious();
  }

  /**
   * Every non-root enter needs a parent node to link to.
   */
  private void ensurePathIsDefined(){
    if(currentPath == null) {
      throw new IllegalStateException("Invalid enter call: must call enterRootElement first");
    }
  }

  /**
   * Reports only the class name of the current node, or "null", for exit error messages.
   */
  private String currentPathToString(){
    if(currentPath == null){
      return "null";
    }
    return currentPath.getClass().getSimpleName();
  }
}
