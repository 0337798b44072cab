/*
 * Stand-in for the index server behind IIndexerEndPoint (its Push API), which cannot be had
 * here: one index unit kept in memory, for running and testing the indexer.
 */
package com.ds.bus.indexer.endpoint;

import com.ds.bus.message.data.IItem;
import com.ds.bus.message.data.IValue;
import com.dalvaza.apollo.datamodel.api.TypeDefinition;
import com.dalvaza.apollo.datamodel.patch.AddTypeDefinition;
import com.dalvaza.apollo.datamodel.patch.DataModelPatch;
import com.dalvaza.apollo.datamodel.patch.DataModelPatchList;
import com.dalvaza.apollo.datamodel.patch.RemoveTypeDefinition;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Documents by identifier, a data model of type definitions by package and name, and key-values.
 * Every write is searchable once a later commit id has been handed out.
 */
public class InMemoryIndexerEndPoint implements IIndexerEndPoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryIndexerEndPoint.class);

    private final String upId = "in-memory-" + UUID.randomUUID();
    private final Map<String, IItem> documents = new LinkedHashMap<>();
    private final Map<String, Map<String, TypeDefinition>> dataModel = new HashMap<>();
    private final Map<String, String> keyValues = new HashMap<>();
    private BigInteger lastCommitId = BigInteger.ZERO;

    @Override
    public boolean isReachable() {
        return true;
    }

    @Override
    public String getUpId() {
        return upId;
    }

    @Override
    public synchronized PushAPIMsg.ImportWarningsMsg putDocuments(final List<IItem> itemList) {
        final Map<String, List<String>> emptyMetaValues = new HashMap<>();
        for (final IItem item : itemList) {
            documents.put(item.getIdentifier(), item);
            for (final Map.Entry<String, IValue> attribute : item.getAttributes().entrySet()) {
                final String value = attribute.getValue().getStringValue();
                if (value == null || value.isEmpty()) {
                    emptyMetaValues.computeIfAbsent(attribute.getKey(), name -> new ArrayList<>()).add(item.getIdentifier());
                }
            }
        }
        LOGGER.info("Put documents {}", itemList.stream().map(IItem::getIdentifier).toList());
        return new PushAPIMsg.ImportWarningsMsg(emptyMetaValues);
    }

    @Override
    public synchronized void deleteDocuments(final List<String> docIdList) {
        docIdList.forEach(documents::remove);
        LOGGER.info("Deleted documents {}", docIdList);
    }

    @Override
    public synchronized void applyDataModelPatch(final DataModelPatchList patchList) {
        for (final DataModelPatch patch : patchList.getPatches()) {
            final Map<String, TypeDefinition> types = dataModel.computeIfAbsent(patch.getPkg(), pkg -> new HashMap<>());
            if (patch instanceof AddTypeDefinition add) {
                types.put(add.getTypeDefinition().getName(), add.getTypeDefinition());
                LOGGER.info("Added type '{}' to package '{}'", add.getTypeDefinition().getName(), patch.getPkg());
            } else if (patch instanceof RemoveTypeDefinition remove) {
                types.remove(remove.getTypeName());
                LOGGER.info("Removed type '{}' from package '{}'", remove.getTypeName(), patch.getPkg());
            }
        }
    }

    @Override
    public synchronized boolean areDocumentsSearchable(final BigInteger commitId) {
        return commitId.compareTo(lastCommitId) <= 0;
    }

    @Override
    public void commitAsync() {
        commit();
    }

    @Override
    public synchronized BigInteger commit() {
        lastCommitId = lastCommitId.add(BigInteger.ONE);
        LOGGER.info("Commit {} [documents='{}']", lastCommitId, documents.size());
        return lastCommitId;
    }

    @Override
    public synchronized BigInteger putKV(final String key, final String value) {
        keyValues.put(key, value);
        LOGGER.info("Put key-value '{}'='{}'", key, value);
        return commit();
    }

    @Override
    public synchronized String getKV(final String key) {
        return keyValues.get(key);
    }

    @Override
    public synchronized void clearIndexUnitContent() {
        documents.clear();
        LOGGER.info("Cleared index unit");
    }

    @Override
    public synchronized void deleteDocumentsByQuery(final String itemClassName, final String expression) {
        final List<String> deleted = new ArrayList<>();
        documents.values().removeIf(item -> itemClassName.equals(item.getType()) && item.getIdentifier().startsWith(expression)
                && deleted.add(item.getIdentifier()));
        LOGGER.info("Deleted documents of class '{}' starting with '{}': {}", itemClassName, expression, deleted);
    }

    @Override
    public void close() {
        LOGGER.info("Closed end point '{}'", upId);
    }

    public synchronized IItem getDocument(final String identifier) {
        return documents.get(identifier);
    }

    public synchronized TypeDefinition getTypeDefinition(final String pkg, final String name) {
        return dataModel.getOrDefault(pkg, Map.of()).get(name);
    }
}
