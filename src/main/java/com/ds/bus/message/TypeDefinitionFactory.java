package com.ds.bus.message;

import com.ds.bus.indexer.DataModelHelper;
import com.ds.bus.message.data.IItem;
import com.ds.bus.message.data.IValue;
import com.dalvaza.apollo.datamodel.api.ClassDefinition;
import com.dalvaza.apollo.datamodel.api.TypeDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds data model type definitions from data model class items.
 */
public final class TypeDefinitionFactory {

    /**
     * @param item a data model class item
     * @return a {@link ClassDefinition} named after the last part of the item identifier, with the
     *         item attributes as properties; <code>null</code> when the item is not a class
     *         definition
     */
    public static TypeDefinition create(final IItem item) {
        // Only items typed with ClassDefinition's fully qualified class name are converted; any
        // other type, null included, gives null.
        if (!ClassDefinition.class.getName().equals(item.getType())) {
            return null;
        }
        // LinkedHashMap keeps the item's attribute order in the properties.
        final Map<String, String> properties = new LinkedHashMap<>();
        for (Map.Entry<String, IValue> attribute : item.getAttributes().entrySet()) {
            // Each attribute value is taken as text through getStringValue.
            properties.put(attribute.getKey(), attribute.getValue().getStringValue());
        }
        // The package is dropped: "a.b.Person" gives the class "Person", so classes of different
        // packages with one name collide.
        return new ClassDefinition(DataModelHelper.extractDataModelType(item.getIdentifier()), properties);
    }

    private TypeDefinitionFactory() {
    }
}
