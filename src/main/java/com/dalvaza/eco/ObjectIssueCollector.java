package com.dalvaza.eco;

import java.util.List;

/**
 * Collects validation errors with the path to the node where they were found.
 */
public interface ObjectIssueCollector {

  /**
   * Reports an error while validating a data structure.
   * @param message A message explaining the error
   * @param path the path to the node where the error is detected
   * @param property the property of the node where the error is detected
   */
  void reportError(String message, List<String> path, String property);
}
