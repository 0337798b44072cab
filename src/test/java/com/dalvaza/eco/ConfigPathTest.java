/*
 * Tests ConfigurationStack and BaseValidator as traversal listeners: entering the root, attributes
 * and list elements builds a path rendered three ways, and calls out of order throw
 * IllegalStateException.
 */
package com.dalvaza.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvaza.eco.path.HumanReadablePathGenerator;
import com.dalvaza.eco.path.JsonPathArrayGenerator;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigPathTest {

  @Test
  void everyKindOfLinkIsRenderedByTheThreeGenerators() {
    ConfigurationStack stack = new ConfigurationStack();
    stack.enterRootElement();
    stack.enterListAttribute("items");
    stack.enterListElement(1);
    stack.enterAttribute("sub");
    stack.enterNamedListAttribute("tags");
    stack.enterNamedListElement(0, "first");

    // Only the index of a named list element shows in the JSON-path form; its name "first" is left
    // out.
    assertEquals("$.items[1].sub.tags[0]", stack.getPath().toString());
    // The human form ends every step with ", " and adds the element name after a named index.
    assertEquals("in items, at index [1], in sub, in tags, at index [0] 'first', ",
        stack.getPath().accept(HumanReadablePathGenerator.get()));
    // The array form keeps one string per step, with indices as text, and drops the root "$".
    assertEquals(List.of("items", "1", "sub", "tags", "0"), JsonPathArrayGenerator.get(stack.getPath()));
  }

  @Test
  void outOfOrderCallsAreRefused() {
    ConfigurationStack stack = new ConfigurationStack();
    // No attribute can be entered before the root, and a second root is refused too.
    assertThrows(IllegalStateException.class, () -> stack.enterAttribute("a"));
    stack.enterRootElement();
    assertThrows(IllegalStateException.class, stack::enterRootElement);
    stack.enterAttribute("a");
    // Inside an attribute, leaving a list element or the root is refused; exitSingletonElement is
    // what closes the attribute.
    assertThrows(IllegalStateException.class, stack::exitListElement);
    assertThrows(IllegalStateException.class, stack::exitRootElement);
    stack.exitSingletonElement();
    stack.exitRootElement();
    // Once the root is left the stack holds no path, so getPath gives null.
    assertEquals(null, stack.getPath());
  }

  @Test
  void validatorPathsFollowTraversalEvents() {
    BaseValidator validator = new BaseValidator();
    validator.enterRootElement();
    validator.enterListAttribute("items");
    validator.enterListElement(2);
    validator.enterAttribute("name");
    assertEquals(List.of("items", "2", "name"), validator.getJsonPath());
    assertEquals("in items, at index [2], in name, ", validator.getHumanPath());

    validator.exitAttribute();
    assertEquals(List.of("items", "2"), validator.getJsonPath());
    validator.exitListElement();
    validator.exitListAttribute();
    // Leaving the element and the list attribute brings the path back to empty, not null, while
    // still inside the root.
    assertEquals(List.of(), validator.getJsonPath());
  }
}
