/*
 * A value whose content is an ordered list of further values.
 */
package com.ds.bus.message.data;

import java.util.List;

public interface IValueList {

    List<IValue> getValues();
}
