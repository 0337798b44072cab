package com.ds.bus.indexer;

import com.ds.bus.indexer.endpoint.IIndexerEndPoint;
import com.ds.bus.indexer.source.UnprocessedTransactionOrder;
import com.ds.bus.message.BusMessageConstants;
import com.ds.bus.message.BusMessageConstants.ItemType;
import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.TypeDefinitionFactory;
import com.ds.bus.message.data.IItem;
import com.ds.bus.message.data.INotification;
import com.ds.bus.message.data.IOrder;
import com.ds.bus.message.data.IOrderVisitor;
import com.ds.bus.message.data.ITransaction;
import com.dalvaza.apollo.datamodel.api.ClassDefinition;
import com.dalvaza.apollo.datamodel.api.TypeDefinition;
import com.dalvaza.apollo.datamodel.patch.AddTypeDefinition;
import com.dalvaza.apollo.datamodel.patch.DataModelPatch;
import com.dalvaza.apollo.datamodel.patch.DataModelPatchList;
import com.dalvaza.apollo.datamodel.patch.RemoveTypeDefinition;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.ImportWarningsMsg;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.kafka.clients.producer.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pushes data to indexer API. At any time, only one type of data is pending
 * (either item or kv or data model patch) to be pushed to indexer API
 */
public class IndexingPusher implements IOrderVisitor<IndexerProcessingStats, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexingPusher.class);

    /** Limit number of pending items */
    private static final int MAX_PENDING_ITEMS = 1000;

    /** Limit number of pending data model patches */
    private static final int MAX_PENDING_DATAMODEL_PATCHES = 1000;

    /** Limit number of pending kvs */
    private static final int MAX_PENDING_KV = 1000;

    private final IIndexerEndPoint indexerEndPoint;

    /** Indexer namespace in which the indexing should be done */
    private final String tenantName;

    /** Indexer index unit on which the indexing should be done */
    private final String indexUnitName;

    /**
     * Kafka producer used by the indexing notifier to publish notification
     * messages on a Kafka topic
     */
    private final Producer<String, BusMessageProtos.Chunk> producer;

    /** Consumer that will receive added item, to perform custom validation */
    private final Consumer<IItem> listener;

    /** Function to retrieve derived items from an item */
    private final Function<IItem, List<IItem>> derived;

    /** Pending items to send to indexing API */
    private final List<IItem> items = new ArrayList<>();

    /** Pending documents to be deleted to indexing API */
    private final List<String> itemsToDelete = new ArrayList<>();

    /** Pending key-values to be set to indexing API */
    private final List<KV> kv = new ArrayList<>();

    /** Pending data model patches to send to indexing API */
    private final List<DataModelPatch> dataModelPatches = new ArrayList<>();

    public IndexingPusher(final String tenantName, final String indexUnitName, final IIndexerEndPoint indexerEndPoint,
            final Producer<String, BusMessageProtos.Chunk> producer, final Consumer<IItem> listener, final Function<IItem, List<IItem>> derived) {
        this.tenantName = tenantName;
        this.indexUnitName = indexUnitName;
        this.indexerEndPoint = Objects.requireNonNull(indexerEndPoint, "indexerEndPoint");
        this.producer = producer;
        this.listener = listener;
        this.derived = derived;
    }

    @Override
    public Void visit(final INotification notification, final IndexingNotifier indexingNotifier, final IndexerProcessingStats stats)
            throws IOException {
        if (LOGGER.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            if (notification.getKind() != null) {
                sb.append("\t").append("kind = '").append(notification.getKind()).append("'");
            }
            if (notification.getTaskActivity() != null) {
                sb.append(System.lineSeparator()).append("\t").append("activity = '").append(notification.getTaskActivity()).append("'");
            }
            if (notification.getTaskProcessor() != null) {
                sb.append(System.lineSeparator()).append("\t").append("processor = '").append(notification.getTaskProcessor()).append("'");
            }
            if (notification.getCreationInstant() != null) {
                sb.append(System.lineSeparator()).append("\t").append("creationInstant = '").append(notification.getCreationInstant())
                        .append("'");
            }
            if (notification.getContextTenant() != null) {
                sb.append(System.lineSeparator()).append("\t").append("tenant = '").append(notification.getContextTenant()).append("'");
            }
            if (notification.getContextUser() != null) {
                sb.append(System.lineSeparator()).append("\t").append("user = '").append(notification.getContextUser()).append("'");
            }
            if (notification.getMessage() != null) {
                sb.append(System.lineSeparator()).append("\t").append("message = '").append(notification.getMessage()).append("'");
            }
            LOGGER.info("Received notification of type '{}' {{}{}{}}", notification.getType(), System.lineSeparator(), sb, System.lineSeparator());
        }
        return null;
    }

    @Override
    public Void visit(final IOrder order, final IndexingNotifier indexingNotifier, final IndexerProcessingStats stats) throws IOException {
        // Continue with document if the item type is not specified or the
        // item type is specifically set to DOCUMENT
        // Note that the item type is mandatory for external connector order
        final ItemType itemType;
        // Orders from this source must carry an identifier, an operation and an explicit item
        // type. Any other source falls back to DOCUMENT when no item type is given.
        if ("com.ds.apollo.er.crawler"
                .equals(order.getParameterStringValue(BusMessageConstants.Order.ParameterName.SOURCE.getId()))) {
            if (order.getIdentifier() == null || order.getIdentifier().isEmpty()) {
                throw new IllegalArgumentException("Invalid order: missing identifier");
            } else if (order.getOperation() == null) {
                throw new IllegalArgumentException("Invalid order '" + order.getIdentifier() + "': missing operation");
            }

            itemType = getItemTypeOrThrow(order);
        } else {
            itemType = getItemTypeOrDefault(order, ItemType.DOCUMENT);
        }


        // An item type string that matches no ItemType constant makes valueOf throw
        // IllegalArgumentException before this switch is reached.
        switch (itemType) {
        case DOCUMENT:
        case ER_DOCUMENT:
        case DFS_DOCUMENT:
            // Manage content
            processDocument(order, indexingNotifier, stats);
            break;
        case DATA_MODEL_CLASS:
        case ER_DATA_MODEL_CLASS:
        case DFS_DATA_MODEL_CLASS:
            processDataModelClass(order, indexingNotifier, stats);
            break;
        // Other item types are skipped without error and are not counted in stats or in the
        // notifier.
        default:
            LOGGER.trace("Ignore order '{}' with unmanaged item type '{}'", order.getIdentifier(), itemType);
            break;
        }
        return null;
    }

    @Override
    public Void visit(final ITransaction transaction, final IndexingNotifier indexingNotifier, final IndexerProcessingStats stats)
            throws IOException {
        // Increment the number of processed transactions
        if (stats != null) {
            stats.increaseTransactionOrderCountAndGet();
        }

        // Initialize indexing notifier
        List<UnprocessedTransactionOrder> unprocessedTransactionOrders = new ArrayList<>();
        // The notifier is only configured when the transaction names a notification topic. Without
        // one, it keeps whatever state it already had.
        final String topicName = transaction.getParameterStringValue(BusMessageConstants.Transaction.ParameterName.NOTIFICATION_TOPIC_NAME.getId());
        if (topicName != null && !topicName.isEmpty()) {
            indexingNotifier.setIndexUnitName(indexUnitName);
            indexingNotifier.setIndexUnitNamespace(tenantName);
            indexingNotifier.setNotificationTopicName(topicName);
            indexingNotifier.setExtraParameters(transaction.getParameters());
            indexingNotifier.setKafkaProducer(producer);
        }
        // Process each order in the transaction
        for (final IOrder order : transaction.orders()) {
            // A failing order does not stop the loop: the remaining orders are still visited, and
            // all failures are reported together afterwards.
            try {
                visit(order, indexingNotifier, stats);
            } catch (Exception e) {
                unprocessedTransactionOrders.add(new UnprocessedTransactionOrder(order, e));
                LOGGER.error("Error while processing the order", e);
            }
        }

        // Report unprocessed transaction orders as a single error
        if (unprocessedTransactionOrders.size() > 0) {
            // Build the error message
            StringBuilder messageBuilder = new StringBuilder();
            for (UnprocessedTransactionOrder unprocessedTransactionOrder : unprocessedTransactionOrders) {
                messageBuilder.append("Failed to index the operation '").append(unprocessedTransactionOrder.getOrder().getOperation())
                        .append("' of order Id '").append(unprocessedTransactionOrder.getOrder().getIdentifier()).append("'\n");
            }
            // Orders that succeeded stay in the pending buffers even though the transaction fails
            // here. The caller decides whether to flush them.
            throw new IOException(messageBuilder.toString());
        }
        return null;
    }

    /**
     * Process an order that references a DataModel. Can perform a delete or put
     * operation depending on the order operation
     *
     * @param order
     *            The input order to process
     * @param indexingNotifier
     *            Notifier
     * @param stats
     *            Statistics to be used
     * @throws IOException
     *             In case of error
     */
    private void processDataModelClass(final IOrder order, final IndexingNotifier indexingNotifier, final IndexerProcessingStats stats)
            throws IOException {
        // A null operation makes this switch throw NullPointerException, which visit(ITransaction)
        // records as an unprocessed order.
        switch (order.getOperation()) {
        case PUT:
            putDataModelClass(order.getItem());
            if (stats != null) {
                stats.increasePutOrderCountAndGet();
            }
            indexingNotifier.increaseSuccessfullyProcessedClassesCount();
            break;
        case DELETE:
            deleteDataModelClass(order.getItem());
            if (stats != null) {
                stats.increaseDeleteOrderCountAndGet();
            }
            indexingNotifier.increaseSuccessfullyDeletedClassesCount();
            break;
        case CLEAR_INDEX_UNIT:
        case DELETE_BY_QUERY:
        default:
            throw new UnsupportedOperationException(order.getOperation().toString());
        }
    }

    /**
     * Process an order that references a document. Can perform a delete or put
     * operation depending on the order operation
     *
     * @param order
     *            The input order to process
     * @param indexingNotifier
     *            Notifier
     * @param stats
     *            Statistics to be used
     * @throws IOException
     *             In case of error
     */
    private void processDocument(IOrder order, final IndexingNotifier indexingNotifier, final IndexerProcessingStats stats)
            throws IOException {
        // Because the operation is switched on directly, a null operation throws
        // NullPointerException here as well.
        switch (order.getOperation()) {
        case PUT:
            // Buffered puts do not return their warnings here. Only a put that triggers a flush
            // brings back warnings, and those cover the whole batch that was sent.
            ImportWarningsMsg put = addItem(order.getItem());
            if (put != null && (!put.getEmptyMetaValuesMap().isEmpty() || !put.getEmptyMetaValuesMap().isEmpty())) {
                indexingNotifier.addImportWarnings(put);
            } else {
                indexingNotifier.increaseSuccessfullyProcessedItemsCount();
            }
            if (stats != null) {
                stats.increasePutOrderCountAndGet();
            }
            break;
        case DELETE:
            // Only the identifier is queued, so nothing else on the item is used for a delete.
            deleteItem(order.getItem().getIdentifier());
            if (stats != null) {
                stats.increaseDeleteOrderCountAndGet();
            }
            indexingNotifier.increaseSuccessfullyDeletedItemsCount();
            break;
        case CLEAR_INDEX_UNIT:
            // Clear and delete-by-query are not counted in stats. Delete-by-query is counted in
            // the notifier under the by-prefix counter.
            clearIndex();
            break;
        case DELETE_BY_QUERY:
            // A missing class name or expression parameter fails with NullPointerException before
            // anything is flushed.
            deleteByQuery(Objects.requireNonNull(order.getParameterStringValue(BusMessageConstants.Order.ParameterName.ITEM_CLASS_NAME.getId())),
                    Objects.requireNonNull(order.getParameterStringValue(BusMessageConstants.Order.ParameterName.EXPRESSION.getId())));
            indexingNotifier.increaseSuccessfullyDeleteByPrefixCount();
            break;
        default:
            throw new UnsupportedOperationException(order.getOperation().toString());
        }
    }

    /**
     * Extract the item type from the order parameters. If the item type
     * parameter is not found, throw a
     * {@link RuntimeException}<p> Note: Use this method when the
     * connector is referenced in the order parameters
     *
     * @param order
     *            An order
     * @return The item type of the order
     */
    private ItemType getItemTypeOrThrow(final IOrder order) {
        // Passing null as the default makes a missing item type throw RuntimeException instead of
        // falling back.
        return getItemTypeOrDefault(order, null);
    }

    /**
     * Extract the item type from the order parameters. If the item type
     * parameter is not found, return the default item type given in
     * argument<p> Note: Use this method when the connector is not referenced in
     * the order parameters
     *
     * @param order
     *            An order
     * @return The item type of the order
     */
    private ItemType getItemTypeOrDefault(final IOrder order, ItemType defaultItemType) {
        final String itemTypeStringValue = order.getParameterStringValue(BusMessageConstants.Order.ParameterName.ITEM_TYPE.getId());
        if (itemTypeStringValue != null) {
            // valueOf is case-sensitive and must match an ItemType constant name exactly.
            return ItemType.valueOf(itemTypeStringValue);
        } else if (defaultItemType != null) {
            return defaultItemType;
        }

        throw new RuntimeException("can't determine item type on order '" + order.getIdentifier() + "'");
    }

    /** Flush pending items, data model patches and kvs to indexing api */
    public PushAPIMsg.ImportWarningsMsg flush() throws IOException {
        ImportWarningsMsg msg = null;
        // The listener sees every item, including derived items, before the batch is sent. If the
        // listener throws, the items stay pending.
        if (items.size() > 0) {
            // Send pending items to the listener (if any)
            if (listener != null) {
                for (final IItem item : items) {
                    listener.accept(item);
                }
            }
            // Send pending items to indexing api
            try {
                // Only the warnings from this item batch are returned. Deletes, patches and
                // key-values return none.
                msg = indexerEndPoint.putDocuments(items);
            } catch (IOException e) {
                LOGGER.error("IndexerEndPoint failed to add " + items.size() + " documents, ignore and continue anyway", e);
                // The batch is cleared in finally even when the put fails, so a failed batch is
                // dropped and never retried.
                throw e;
            } finally {
                items.clear();
            }
        }
        if (itemsToDelete.size() > 0) {
            // Send pending delete items to indexing api
            try {
                indexerEndPoint.deleteDocuments(itemsToDelete);
            } catch (IOException e) {
                LOGGER.error("IndexerEndPoint failed to delete " + itemsToDelete.size() + " documents, ignore and continue anyway", e);
                throw e;
            } finally {
                itemsToDelete.clear();
            }
        }
        // In practice only one buffer is non-empty at a time, because each add method flushes the
        // other kinds first.
        if (dataModelPatches.size() > 0) {
            // Ensures that pending changes will be committed before apply
            // datamodel patches
            indexerEndPoint.commit();

            // Send pending datamodel patches to indexing api
            final DataModelPatchList dataModelPatchList = new DataModelPatchList().withPatches(new ArrayList<>(dataModelPatches));
            try {
                // Unlike the other buffers, a failed patch apply is only logged, not rethrown, and
                // the patches are still discarded.
                indexerEndPoint.applyDataModelPatch(dataModelPatchList);
            } catch (IOException e) {
                LOGGER.error("Could not apply datamodel patch list. Skip it since some datamodel changes might not be handled.", e);
            } finally {
                dataModelPatches.clear();
            }
        }
        if (kv.size() > 0) {
            // Send pending kvs to indexing api
            try {
                // If one key-value fails, the ones after it are not sent, and the whole list is
                // still cleared.
                for (final KV _kv : kv) {
                    indexerEndPoint.putKV(_kv.getKey(), _kv.getValue());
                }
            } catch (IOException e) {
                LOGGER.error("IndexerEndPoint failed to set " + kv.size() + " checkpoints, ignore and continue anyway", e);
                throw e;
            } finally {
                kv.clear();
            }
        }
        return msg;
    }

    /** Commit last change */
    public void commitAsync() throws IOException {
        indexerEndPoint.commitAsync();
    }

    /** Commit last change */
    public BigInteger commit() throws IOException {
        return indexerEndPoint.commit();
    }

    /**
     * Add an item to be processed
     *
     * @param item
     *            Item to add
     * @return the import warnings coming from the add operation of the item and
     *         its derived items
     * @throws IOException
     *             In case of failure
     */
    private ImportWarningsMsg addItem(final IItem item) throws IOException {
        // Ensure flush
        if (kv.size() > 0) {
            flush();
        }
        // Ensure flush
        if (dataModelPatches.size() > 0) {
            flush();
        }
        // Ensure flush
        if (itemsToDelete.size() > 0) {
            flush();
        }
        // Add derived items
        if (derived != null) {
            // Derived items are queued ahead of the item they came from. A null list returned by
            // the function throws NullPointerException here.
            items.addAll(derived.apply(item));
        }

        // Add item
        items.add(item);

        // Flush to wait for a reasonable number of pending items in case of
        // huge number of small files to add
        ImportWarningsMsg msg = null;
        // The limit is checked only after adding, so one item plus its derived items can push the
        // buffer well past 1000 before it is flushed.
        if (items.size() > MAX_PENDING_ITEMS) {
            msg = flush();
        }
        return msg;
    }

    /**
     * Delete an item
     *
     * @param id
     *            Identifier of the item to delete
     * @throws IOException
     *             In case of failure
     */
    private void deleteItem(final String id) throws IOException {
        // Ensure flush
        if (kv.size() > 0) {
            flush();
        }
        // Ensure flush
        if (dataModelPatches.size() > 0) {
            flush();
        }
        // Ensure flush
        if (items.size() > 0) {
            flush();
        }
        // Add item to be deleted

        itemsToDelete.add(id);

        // Flush to wait for a reasonable number of pending items in case of
        // huge number of small files to delete
        if (itemsToDelete.size() > MAX_PENDING_ITEMS) {
            // The delete buffer is capped with MAX_PENDING_ITEMS, which it shares with the put
            // buffer.
            flush();
        }
    }

    /**
     * Put a key-value
     *
     * @param key
     *            The key identifying the key-value to set
     * @param value
     *            The value to set. Set to the empty string to erase the
     *            key-value
     * @throws IOException
     *             In case of failure
     */
    public void putKV(final String key, final String value) throws IOException {
        // Ensure flush
        if (dataModelPatches.size() > 0) {
            flush();
        }
        if (items.size() > 0) {
            flush();
        }
        if (itemsToDelete.size() > 0) {
            flush();
        }
        // Add kv
        kv.add(new KV(key, value));

        // Flush
        if (kv.size() > MAX_PENDING_KV) {
            flush();
        }
    }

    /**
     * Add a data model patch
     * 
     * @param dataModelPatch
     *            The data model patch
     * @throws IOException
     *             In case of failure
     */
    private void addDataModelPatch(final DataModelPatch dataModelPatch) throws IOException {
        // Ensure flush
        if (kv.size() > 0) {
            flush();
        }
        if (items.size() > 0) {
            flush();
        }
        if (itemsToDelete.size() > 0) {
            flush();
        }
        // Add datamodel patch
        dataModelPatches.add(dataModelPatch);

        // Flush to wait for a reasonable number of pending datamodel patches
        if (dataModelPatches.size() > MAX_PENDING_DATAMODEL_PATCHES) {
            flush();
        }
    }

    /** Clear index unit */
    private void clearIndex() throws IOException {
        // Ensure pending changes to be committed
        flush();
        // Pending writes are flushed and committed first, so that writes made before the clear do
        // not land after it.
        commit();

        // Clear index
        indexerEndPoint.clearIndexUnitContent();
    }

    /** Delete documents by itemClass and expression */
    private void deleteByQuery(String itemClassName, String expression) throws IOException {
        // Ensure pending changes to be committed
        flush();
        // The delete query only matches documents that are already searchable, so this waits until
        // the commit just made becomes visible.
        BigInteger commitId = commit();
        // Delete documents
        waitDocumentsSearchable(commitId);
        indexerEndPoint.deleteDocumentsByQuery(itemClassName, expression);
    }

    /**
     * Put the input class definition into the data model.
     *
     * @param dataModelClassItem
     *            The class definition
     * @throws IOException
     *             In case of failure
     */
    public void putDataModelClass(final IItem dataModelClassItem) throws IOException {
        // Create corresponding class definition
        final TypeDefinition typeDefinition = TypeDefinitionFactory.create(dataModelClassItem);

        // Add type definition to the datamodel if it's a class definition
        if (typeDefinition instanceof ClassDefinition) {
            // Extract data model package from the class item identifier
            final String _package = DataModelHelper.extractDataModelPackage(dataModelClassItem.getIdentifier());

            // Add AddTypeDefinition to datamodel patch list
            final AddTypeDefinition addTypeDefinition = new AddTypeDefinition().withTypeDefinition(typeDefinition).withPkg(_package);

            addDataModelPatch(addTypeDefinition);
        }
    }

    /**
     * Delete the class definition with the identifier contained in the input
     * class item from the data model.
     *
     * @param dataModelClassItem
     *            The class definition item to delete
     * @throws IOException
     *             In case of failure
     */
    public void deleteDataModelClass(final IItem dataModelClassItem) throws IOException {
        // Check that the class item has the class type
        if (ClassDefinition.class.getName().equals(dataModelClassItem.getType())) {
            // Extract data model package from the class item identifier
            final String _package = DataModelHelper.extractDataModelPackage(dataModelClassItem.getIdentifier());
            // Both the package and the type name are taken from the item identifier.
            final String typeName = DataModelHelper.extractDataModelType(dataModelClassItem.getIdentifier());

            // Add RemoveTypeDefinition to datamodel patch list
            final RemoveTypeDefinition removeTypeDefinition = new RemoveTypeDefinition().withTypeName(typeName).withPkg(_package);

            addDataModelPatch(removeTypeDefinition);
        } else {
            throw new UnsupportedOperationException(
                    "Unsupported type '" + dataModelClassItem.getType() + "' on item '" + dataModelClassItem.getIdentifier() + "'");
        }
    }

    /**
     * Wait until all documents committed up to the specified commitId are
     * searchable. If the documents are searchable, then the method will
     * complete otherwise the method will retry to check.
     *
     * @param commitId
     *            The commit id up to which we allow to wait for all documents
     *            to be searchable.
     * @throws IOException
     *             In case of error
     */
    private void waitDocumentsSearchable(final BigInteger commitId) throws IOException {
        // There is no timeout: the loop polls every 100 ms until the endpoint reports the commit
        // as searchable. An interrupt ends the wait by restoring the interrupt flag and throwing
        // RuntimeException.
        while (true) {
            try {
                if (indexerEndPoint.areDocumentsSearchable(commitId)) {
                    break;
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }
}
