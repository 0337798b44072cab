/*
 * Has one method per concrete node kind, and each node's accept calls its matching method, so a
 * visitor handles every kind without type checks.
 */
package com.dalvaza.eco.path;

public interface ConfigPathVisitor<T> {

    T visitListAttribute(ListAttribute listAttribute);

    T visitSingletonElement(SingletonElement singletonElement);

    T visitListElement(ListElement listElement);

    T visitRootElement(RootElement rootElement);

    T visitNamedListElement(NamedListElement namedListElement);

}
