/*
 * Acts as a traversal listener that forwards every enter and exit event to a ConfigurationStack,
 * so subclasses always know where they are in the structure being walked. From that position it
 * can render either a list of JSON path segments or a readable phrase for error reports. Events
 * carry no element objects, so the stack's nodes hold null elements and the reflective field
 * checks in the path nodes are skipped.
 */
package com.dalvaza.eco;

import com.dalvaza.eco.path.HumanReadablePathGenerator;
import com.dalvaza.eco.path.JsonPathArrayGenerator;

import java.util.List;

public class BaseValidator implements TraverserListener {

  protected final ConfigurationStack stack;

  public BaseValidator() {
    stack = new ConfigurationStack();
  }

  /**
   * Valid only between enterRootElement and exitRootElement; outside that window the stack's path
   * is null.
   */
  protected List<String> getJsonPath(){
    return JsonPathArrayGenerator.get(stack.getPath());
  }

  /**
   * Gives text such as "in items, at index [2], " for the current node, using the same path as
   * getJsonPath.
   */
  protected String getHumanPath(){
    return stack.getPath().accept(HumanReadablePathGenerator.get());
  }

  @Override
  public void enterRootElement() {
    stack.enterRootElement();
  }

  @Override
  public void enterListAttribute(final String name) {
    stack.enterListAttribute(name);
  }

  @Override
  public void enterListElement(final int index) {
    stack.enterListElement(index);
  }

  @Override
  public void enterNamedListAttribute(final String name) {
    // Creates the same node kind as enterListAttribute, so it is closed with exitListAttribute.
    stack.enterNamedListAttribute(name);
  }

  @Override
  public void enterNamedListElement(final int index, final String elementName){
    stack.enterNamedListElement(index, elementName);
  }

  @Override
  public void enterAttribute(final String name) {
    stack.enterAttribute(name);
  }

  @Override
  public void exitAttribute() {
    stack.exitAttribute();
  }

  @Override
  public void exitNamedListElement() {
    stack.exitNamedListElement();
  }

  @Override
  public void exitListElement() {
    stack.exitListElement();
  }

  @Override
  public void exitListAttribute() {
    stack.exitListAttribute();
  }

  @Override
  public void exitRootElement() {
    stack.exitRootElement();
  }
}
