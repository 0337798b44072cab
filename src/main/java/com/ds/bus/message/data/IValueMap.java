/*
 * A value whose content is further values keyed by name.
 */
package com.ds.bus.message.data;

import java.util.Map;

public interface IValueMap {

    Map<String, IValue> getMapValues();
}
