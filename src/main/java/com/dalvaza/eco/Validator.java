package com.dalvaza.eco;

/**
 * Implementations report problems to the collector instead of throwing.
 */
public interface Validator<T> {

  /**
   * Validates that a value meets certain requirements (such as, but not limited to, presence in mandatory or format and
   * domain restrictions).
   * @param value The value to validate
   * @param issueCollector Where to report errors found in value.
   */
  void validate(final T value, final ObjectIssueCollector issueCollector);
}
