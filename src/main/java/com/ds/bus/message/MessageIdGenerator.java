package com.ds.bus.message;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Message id's generator.
 */
public class MessageIdGenerator {

    /**
     * CRAWLER_ID_LENGTH should be 36 because it comes from a random UUID.
     */
    private static final int CRAWLER_ID_LENGTH = 36;
    /**
     * SPLIT_LENGTH is the length of the id object.
     */
    private static final int SPLIT_LENGTH = 2;
    /**
     * The message separator.
     */
    private static final String SEPARATOR = "_";

    /**
     * Message splitter.
     */
    private static final Splitter SPLITTER = Splitter.on(SEPARATOR);
    /**
     * Random crawler identifier.
     */
    private final String crawlerId;
    /**
     * Request id counter.
     */
    private final AtomicLong counter;

    /**
     * Reserved empty constructor ensure to create properly a message id generator instance.
     */
    public MessageIdGenerator() {
        // A random UUID string is 36 characters with hyphens and no underscore. That matches
        // CRAWLER_ID_LENGTH and keeps the id split into exactly two parts.
        this.crawlerId = UUID.randomUUID().toString();
        this.counter = new AtomicLong();
    }

    /**
     * Returns the next message id to use.
     * 
     * @return the next message id to use.
     */
    public String generate() {
        // getAndIncrement is atomic, so concurrent callers never get the same id. The first id
        // ends in "_0".
        return this.crawlerId + SEPARATOR + this.counter.getAndIncrement();
    }

    /**
     * Produces the same "crawlerId_counter" form as generate, without validating crawlerId.
     */
    public static String build(String crawlerId, int counter) {
        return crawlerId + SEPARATOR + counter;
    }

    public static String getCrawlerId(String messageId) {
        List<String> messageIdObject = SPLITTER.splitToList(messageId);
        if (!isValidMessageId(messageIdObject)) {
            throw new IllegalArgumentException("Input message id is not valid: '" + messageId + "'");
        }
        return messageIdObject.get(0);
    }

    public static int getMessageIncrement(String messageId) {
        List<String> messageIdObject = SPLITTER.splitToList(messageId);
        if (!isValidMessageId(messageIdObject)) {
            throw new IllegalArgumentException("Input message id is not valid: '" + messageId + "'");
        }
        // Validation accepts any text Double can parse, but this reads the part as an int. A
        // decimal or a value beyond Integer.MAX_VALUE throws NumberFormatException here.
        return Integer.parseInt(messageIdObject.get(1));
    }

    public static boolean isValidMessageId(String messageId) {
        return isValidMessageId(SPLITTER.splitToList(messageId));
    }

    private static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    private static boolean isValidMessageId(List<String> messageIdObject) {
        // The size is checked first, so get(0) and get(1) are only reached when there are exactly
        // two parts.
        boolean result = (messageIdObject.size() == SPLIT_LENGTH);
        if (result) {
            result &= (messageIdObject.get(0).length() == CRAWLER_ID_LENGTH);
        }
        if (result) {
            result &= isNumeric(messageIdObject.get(1));
        }
        return result;
    }
}
