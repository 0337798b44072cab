package com.ds.bus.message;

/**
 * Names shared by the producers and the consumers of bus messages.
 */
public final class BusMessageConstants {

    /**
     * Kind of item an order is about, given by the {@link Order.ParameterName#ITEM_TYPE} parameter.
     */
    public enum ItemType {
        /**
         * Values of the ITEM_TYPE order parameter.
         */
        DOCUMENT, ER_DOCUMENT, DFS_DOCUMENT, DATA_MODEL_CLASS, ER_DATA_MODEL_CLASS, DFS_DATA_MODEL_CLASS
    }

    public static final class Order {

        public enum ParameterName {
            /**
             * getId() is the parameter name carried in messages, not the constant name; changing
             * an id breaks existing messages.
             */
            SOURCE("source"),
            ITEM_TYPE("itemType"),
            ITEM_CLASS_NAME("itemClassName"),
            EXPRESSION("expression");

            private final String id;

            ParameterName(final String id) {
                this.id = id;
            }

            public String getId() {
                return this.id;
            }
        }

        /**
         * Constants only; never instantiated.
         */
        private Order() {
        }
    }

    public static final class Transaction {

        public enum ParameterName {
            /**
             * Ids are the transaction parameter names carried in messages; changing one breaks
             * existing producers.
             */
            NOTIFICATION_TOPIC_NAME("notification.topic.name"),
            // Starts with SOURCE_PREFIX: the notifier tells it apart from the source attributes.
            NOTIFICATION_SOURCE_TYPE("notification.source.type"),
            NOTIFICATION_TASK_ACTIVITY("notification.task.activity"),
            NOTIFICATION_CONTEXT_USER("notification.context.user"),
            NOTIFICATION_ERROR_SPAM_LIMIT("notification.error.spam.limit");

            private final String id;

            ParameterName(final String id) {
                this.id = id;
            }

            public String getId() {
                return this.id;
            }
        }

        /**
         * Parameters whose names start with these prefixes become attributes of the notification's
         * target or source, without the prefix.
         */
        public enum ParameterNamePrefix {
            /**
             * The prefix ends with a dot: "notification.target.host" becomes the target attribute
             * "host".
             */
            TARGET_PREFIX("notification.target."),
            SOURCE_PREFIX("notification.source.");

            private final String id;

            ParameterNamePrefix(final String id) {
                this.id = id;
            }

            public String getId() {
                return this.id;
            }
        }

        /**
         * Constants only; never instantiated.
         */
        private Transaction() {
        }
    }

    /**
     * Constants only; never instantiated.
     */
    private BusMessageConstants() {
    }
}
