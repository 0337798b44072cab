/*
 * Builds one processing-summary notification for an index unit and publishes it to a Kafka topic
 * as protobuf chunks. Callers configure it through the setters, bump the success counters while
 * work runs, then call produceNotificationToKafka once. That method routes prefixed or named extra
 * parameters into the task, context, source and target builders, writes the counters as target
 * attributes and picks a notification type from them. buildAndSendKafkaChunk then wraps the
 * notification in a uniquely identified message, splits it into chunks and sends each one with a
 * logging callback.
 */
package com.ds.bus.indexer;

import com.ds.bus.message.BusMessageConstants;
import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.ChunkFactory;
import com.ds.bus.message.data.IValue;
import com.ds.bus.message.data.ValueType;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Producing Notification Messages to the configured notification topic with Kafka.
 */
public class IndexingNotifier {
    /**
     * Instance logger, used by the send callbacks and handed to ChunkFactory when the message is
     * chunked.
     */
    Logger LOGGER = LoggerFactory.getLogger(IndexingNotifier.class);

    // ------------------------------------------------------------------------
    // Enum
    public enum NotificationType {
        DATA_PROCESSED_WITH_SUCCESS (BusMessageProtos.Kind.SUCCESS),
        DATA_PROCESSED_WITH_ERRORS (BusMessageProtos.Kind.WARNING),
        NO_DATA_PROCESSED (BusMessageProtos.Kind.ERROR),
        INTERNAL_SERVER_ERROR(BusMessageProtos.Kind.ERROR),
        DATATYPE_MISMATCH_ERROR(BusMessageProtos.Kind.ERROR),
        DATATYPE_MISMATCH_WARNING(BusMessageProtos.Kind.WARNING),
        UNKNOWN_NOTIFICATION_TYPE_WARNING(BusMessageProtos.Kind.WARNING);

        /**
         * Severity published in the notification's kind field; several types share one kind, so
         * consumers tell them apart by the type name.
         */
        public final BusMessageProtos.Kind kind;

        private NotificationType(BusMessageProtos.Kind kind) {
            this.kind = kind;
        }
    }

    // ------------------------------------------------------------------------
    // Members
    String indexUnitName;
    String indexUnitNamespace;
    String notificationTopicName;
    Map<String, IValue> extraParameters;
    /**
     * Kept by this class but not read by any method here.
     */
    final List<PushAPIMsg.ImportWarning> importWarnings = new LinkedList<>();
    /**
     * The Kafka producer is supplied by the caller; this class sends and flushes through it.
     */
    Producer<String, BusMessageProtos.Chunk> producer;

    // Numbers to display in the notification message
    int successfullyProcessedItemCount = 0;
    /**
     * Plain int counters changed only by the increase methods; each call adds one and past
     * Integer.MAX_VALUE the value wraps negative.
     */
    int successfullyDeletedItemCount = 0;
    int successfullyProcessedClassCount = 0;
    int successfullyDeletedClassCount = 0;
    int successfullyDeleteByPrefixCount = 0;

    // ------------------------------------------------------------------------
    public void setIndexUnitName(String indexUnitName) {
        this.indexUnitName = indexUnitName;
    }

    public void setIndexUnitNamespace(String indexUnitNamespace) {
        this.indexUnitNamespace = indexUnitNamespace;
    }

    public void setNotificationTopicName(String notificationTopicName) {
        this.notificationTopicName = notificationTopicName;
    }

    public void setExtraParameters(Map<String, IValue> extraParameters) {
        this.extraParameters = extraParameters;
    }

    public void setKafkaProducer(Producer<String, BusMessageProtos.Chunk> producer) {
        this.producer = producer;
    }

    public void produceNotificationToKafka() {
        // Without a topic name or a producer the notification is silently skipped, so notifying
        // stays optional. Past this point extraParameters must be set, or iterating it throws
        // NullPointerException.
        if (this.notificationTopicName == null || this.notificationTopicName.isEmpty() || this.producer == null) {
            return;
        }

        BusMessageProtos.Notification.Builder notification = BusMessageProtos.Notification.newBuilder();

        BusMessageProtos.Task.Builder task = BusMessageProtos.Task.newBuilder()
            .setProcessor("SemanticGraphIndex");
        BusMessageProtos.Target.Builder target = BusMessageProtos.Target.newBuilder();
        target.setType("SemanticGraphIndex");
        // A target-prefixed extra parameter whose stripped name is also indexunit replaces this
        // value in the loop below, since putAttributes overwrites by key.
        target.putAttributes("indexunit", this.indexUnitName);

        BusMessageProtos.Source.Builder source = BusMessageProtos.Source.newBuilder().setType("");

        BusMessageProtos.Context.Builder context = BusMessageProtos.Context.newBuilder();
        context.setTenant(this.indexUnitNamespace);

        // Get all attributes
        for (Map.Entry<String, IValue> entry : extraParameters.entrySet()) {
            // Keys with the target prefix lose the prefix and become target attributes, so the
            // prefix followed by region is stored as region. Values are always read through
            // getStringValue, whatever their value type.
            if(entry.getKey().startsWith(BusMessageConstants.Transaction.ParameterNamePrefix.TARGET_PREFIX.getId())) {
                target.putAttributes(
                    entry.getKey().substring(BusMessageConstants.Transaction.ParameterNamePrefix.TARGET_PREFIX.getId().length()),
                    entry.getValue().getStringValue()
                );
            } else if(entry.getKey().startsWith(BusMessageConstants.Transaction.ParameterNamePrefix.SOURCE_PREFIX.getId())) {
                String attributeName = entry.getKey().substring(BusMessageConstants.Transaction.ParameterNamePrefix.SOURCE_PREFIX.getId().length());
                // The whole key is compared, not the stripped name, so the source-type parameter
                // sets the source type and is not also stored as an attribute.
                if(entry.getKey().equals(BusMessageConstants.Transaction.ParameterName.NOTIFICATION_SOURCE_TYPE.getId())) {
                    source.setType(entry.getValue().getStringValue());
                } else {
                    source.putAttributes(attributeName, entry.getValue().getStringValue());
                }
            } else if(entry.getKey().equals(BusMessageConstants.Transaction.ParameterName.NOTIFICATION_TASK_ACTIVITY.getId())) {
                task.setActivity(entry.getValue().getStringValue());
            } else if(entry.getKey().equals(BusMessageConstants.Transaction.ParameterName.NOTIFICATION_CONTEXT_USER.getId())) {
                context.setUser(entry.getValue().getStringValue());
            }
        }
        // Protobuf copies a builder's current content when it is set, so task and context are
        // attached only after the loop has filled them.
        notification.setTask(task);
        notification.setContext(context);

        IValue errorPropertySpamValue = extraParameters.get(BusMessageConstants.Transaction.ParameterName.NOTIFICATION_ERROR_SPAM_LIMIT.getId());
        Integer errorPropertySpamLimit;
        // No parameter, an unset value or an empty string all leave the limit null. Anything else
        // is parsed as an int, so a non-numeric string makes Integer.valueOf throw
        // NumberFormatException out of this method.
        if(errorPropertySpamValue == null || errorPropertySpamValue.getValueType() == ValueType.VALUE_NOT_SET || errorPropertySpamValue.getStringValue().equals("")) {
            errorPropertySpamLimit = null;
        } else {
            // Only checked when the JVM runs with assertions enabled.
            assert errorPropertySpamValue.getValueType() == ValueType.INTEGER || errorPropertySpamValue.getValueType() == ValueType.STRING;
            // After parsing the message chunks, only valuetype.STRING and valuetype.INTEGER should remain.
            errorPropertySpamLimit = Integer.valueOf(errorPropertySpamValue.getStringValue());
        }

        AtomicLongMap<String> ignoredPropertyCounts = AtomicLongMap.create();
        AtomicLongMap<String> propertyErrorCounts = AtomicLongMap.create();

        // Any source attribute named uri is dropped before the source is attached.
        source.removeAttributes("uri");
        // Clearing first leaves exactly one source on the notification.
        notification.clearSources();
        notification.addSources(source);
        notification.setTarget(target);

        // The kind set here, and any type or message set in the loop below, are overwritten before
        // sending: the message is reset to empty next and the type and kind are replaced from the
        // computed notification type.
        notification.setKind(NotificationType.DATATYPE_MISMATCH_WARNING.kind);
        // Add ignoredProperties message
        for (String ignoredProperty: ignoredPropertyCounts.asMap().keySet()) {
            notification.setType(NotificationType.DATATYPE_MISMATCH_WARNING.name());
            notification.setMessage("Property "+ignoredProperty+" was ignored because it doesn't exist in the datamodel (found "+ ignoredPropertyCounts.get(ignoredProperty) +" occurrences of this property).");
        }

        notification.setMessage("");
        // Add successfullyProcessedItemsCount to the target attribute
        target.putAttributes(
            "SuccessfullyProcessedItemsCount",
            String.valueOf(successfullyProcessedItemCount)
        );

        // Add successfullyDeletedItemCount to the target attribute
        target.putAttributes(
            "successfullyDeletedItemCount",
            String.valueOf(successfullyDeletedItemCount)
        );

        // Add successfullyProcessedClassCount to the target attribute
        target.putAttributes(
            "successfullyProcessedClassCount",
            String.valueOf(successfullyProcessedClassCount)
        );

        // Add successfullyDeletedClassCount to the target attribute
        target.putAttributes(
            "successfullyDeletedClassCount",
            String.valueOf(successfullyDeletedClassCount)
        );

        // Add successfullyDeleteByPrefixCount to the target attribute
        target.putAttributes(
            "successfullyDeleteByPrefixCount",
            String.valueOf(successfullyDeleteByPrefixCount)
        );

        // Adds IgnoredProperties to the ignoredPropertyCounts target attribute
        target.putAttributes(
            "ignoredPropertiesCount",
            String.valueOf(ignoredPropertyCounts.asMap().keySet().size())
        );

        // Adds PropertyError to the propertyErrorCounts target attribute
        for (String propertyError : propertyErrorCounts.asMap().keySet()) {
            // Each key in the error map becomes its own target attribute holding its count, beside
            // the fixed counter attributes.
            target.putAttributes(
                propertyError,
                String.valueOf(propertyErrorCounts.get(propertyError))
            );
        }
        // Set again because the earlier setTarget copied the builder before the counters were
        // added; without this the counters would be missing from the message.
        notification.setTarget(target);

        NotificationType notificationType;
        // Type selection: five counters of 0, 0, 0, 0, 0 give NO_DATA_PROCESSED with kind ERROR; 3
        // processed items and an error sum of 0 give DATA_PROCESSED_WITH_SUCCESS; any nonzero
        // counter with a positive error sum gives DATA_PROCESSED_WITH_ERRORS.
        if(successfullyProcessedItemCount +
            successfullyDeletedItemCount +
            successfullyProcessedClassCount +
            successfullyDeletedClassCount +
            successfullyDeleteByPrefixCount == 0) {
            notificationType = NotificationType.NO_DATA_PROCESSED;
        } else if(propertyErrorCounts.sum() > 0) {
            notificationType = NotificationType.DATA_PROCESSED_WITH_ERRORS;
        } else {
            notificationType = NotificationType.DATA_PROCESSED_WITH_SUCCESS;
        }
        notification.setType(notificationType.name());
        notification.setKind(notificationType.kind);

        // Convert into Message and encode into a chunk request ...
        buildAndSendKafkaChunk(notification, this.producer, this.notificationTopicName);
    }

    /**
     * Takes the builder, producer and topic as arguments instead of reading the fields, so it can
     * send any notification builder to any topic.
     */
    void buildAndSendKafkaChunk(BusMessageProtos.Notification.Builder notification,
                                Producer<String, BusMessageProtos.Chunk> producer,
                                String notificationTopicName) {
        BusMessageProtos.Message.Builder message = BusMessageProtos.Message.newBuilder();
        // A fresh random UUID identifies every message.
        message.setIdentifier(UUID.randomUUID().toString());
        message.setNotification(notification.build());

        BusMessageProtos.Message messageProto = message.build();
        // ChunkFactory splits the encoded message into one or more chunks, and each chunk is sent
        // as its own record with no key.
        List<BusMessageProtos.Chunk> chunks = ChunkFactory.chunk(LOGGER, messageProto);
        chunks.forEach(chunk -> {
            // The send is asynchronous; delivery failures reach only the callback and are logged,
            // never thrown to the caller.
            producer.send(new ProducerRecord<>(notificationTopicName, chunk),
                (metadata, e) -> {
                    if (e == null) {
                        // The trace details are built only when trace logging is on, which spares
                        // the string concatenation on every send.
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("Producing new metadata :");
                            LOGGER.trace("\t> Topic: " + metadata.topic());
                            LOGGER.trace("\t> Partition: " + metadata.partition());
                            LOGGER.trace("\t> Offset: " + metadata.offset());
                            LOGGER.trace("\t> Timestamp: " + metadata.timestamp());
                        }
                    } else {
                        LOGGER.error("Error while producing", e);
                    }
                }
            );
            // Flushing after every send blocks until the buffered records have completed, so the
            // chunks go out in order one at a time before this method returns.
            producer.flush();
        });
    }

    public void addImportWarnings(PushAPIMsg.ImportWarningsMsg importWarningsMsg) {
        if (this.notificationTopicName == null || this.notificationTopicName.isEmpty() || this.producer == null) {
            return;
        }
        throw new NotImplementedException("handle new format of ImportWarningsMsg");
    }

    public void increaseSuccessfullyProcessedItemsCount() {
        this.successfullyProcessedItemCount++;
    }

    public void increaseSuccessfullyDeletedItemsCount() {
        this.successfullyDeletedItemCount++;
    }

    public void increaseSuccessfullyProcessedClassesCount() {
        this.successfullyProcessedClassCount++;
    }

    public void increaseSuccessfullyDeletedClassesCount() {
        this.successfullyDeletedClassCount++;
    }

    public void increaseSuccessfullyDeleteByPrefixCount() {
        this.successfullyDeleteByPrefixCount++;
    }
}
