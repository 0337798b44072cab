/*
 * Turns a path into its list of segments, leaf first during the walk and then reversed into
 * root-to-leaf order. For $.items[2].port the walk adds "port", "2", "items", and the result is
 * [items, 2, port]. The root adds no segment, and indexes appear as decimal strings.
 */
package com.dalvaza.eco.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsonPathArrayGenerator implements ConfigPathVisitor<Void> {

    /**
     * Per-instance state filled during one walk, which is why get creates a new generator each
     * time instead of sharing one.
     */
    private final List<String> pathList = new ArrayList<>();

    private JsonPathArrayGenerator() {

    }

    public static List<String> get(final ConfigPath configPath) {
      final JsonPathArrayGenerator expressionGenerator = new JsonPathArrayGenerator();
      // Each link adds its segment, then goes on to the previous one, up to the root.
      configPath.accept(expressionGenerator);
      // Reversal needed because segments were collected from the leaf up.
      Collections.reverse(expressionGenerator.pathList);

      return expressionGenerator.pathList;
    }

    @Override
    public Void visitSingletonElement(SingletonElement singletonElement) {
      pathList.add(singletonElement.getName());
      return singletonElement.getPrevious().accept(this);
    }

    @Override
    public Void visitListAttribute(ListAttribute listAttribute) {
      pathList.add(listAttribute.getName());
      return listAttribute.getPrevious().accept(this);
    }

    @Override
    public Void visitListElement(final ListElement listElement) {
      pathList.add(Integer.toString(listElement.getIndex()));
      return listElement.getPrevious().accept(this);
    }

  @Override
  public Void visitNamedListElement(NamedListElement namedListElement) {
    // Only the index is used; the element's display name does not appear in the segments.
    pathList.add(Integer.toString(namedListElement.getIndex()));
    return namedListElement.getPrevious().accept(this);
  }

  @Override
    public Void visitRootElement(RootElement rootElement) {
      // Ends the recursion without adding the root's "$" name.
      return null;
    }
  }
