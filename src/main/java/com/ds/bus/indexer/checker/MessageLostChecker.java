/*
 * Detects gaps and duplicates in the message stream of each crawler, using the crawler id and the
 * increment taken from each message identifier. check(IMessage) first removes the increment from
 * that crawler's missing set, then compares it with the highest increment seen so far. A jump
 * forward marks the skipped increments as missing, and an increment equal to the stored one
 * throws. The list overload sorts valid messages by increment and feeds them one at a time.
 * Missing sets are logged on a timer shared by all crawlers.
 */
package com.ds.bus.indexer.checker;

import com.ds.bus.message.MessageIdGenerator;
import com.ds.bus.message.data.IMessage;

import java.time.Duration;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageLostChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageLostChecker.class);

    /**
     * One timestamp for all crawler ids, so a log written for one crawler delays the logs of every
     * other crawler; it starts at construction, so nothing is printed during the first 300
     * seconds.
     */
    long lastPrintedMissingMessagesInNS = System.nanoTime();
    public static final long ELAPSED_TIME_IN_NS_BETWEEN_PRINTED_MISSING_MESSAGE = Duration.ofSeconds(300).toNanos();

    /**
     * Highest increment received so far, per crawler id; it never decreases.
     */
    private final Map<String, Integer> offsets = new HashMap<>();
    /**
     * Per crawler id, the increments that were skipped and have not arrived since.
     */
    private final Map<String, BitSet> missingMessages = new HashMap<>();

    /**
     * Returns the live map itself, so callers see later updates to it.
     */
    public Map<String, BitSet> getMissingMessages() {
        return missingMessages;
    }

    public void check(IMessage message) throws MessageLostException {
        final String identifier = message.getIdentifier();
        if (!MessageIdGenerator.isValidMessageId(identifier)) {
            return;
        }

        final String crawlerId = MessageIdGenerator.getCrawlerId(identifier);
        final int messageIncrement = MessageIdGenerator.getMessageIncrement(identifier);

        // Runs before the offset comparison so that a late message below the offset still clears
        // its bit; with offset 8 and missing {6,7}, receiving 6 leaves {7}.
        updateMissingMessage(crawlerId, messageIncrement);

        if (!offsets.containsKey(crawlerId)) {
            offsets.put(crawlerId, messageIncrement);
            // Passing -1 marks every increment below the first one seen as missing; a first
            // increment of 3 marks 0, 1 and 2.
            addMissingMessage(crawlerId, -1, messageIncrement);
        }
        else {
            final int currentOffset = offsets.get(crawlerId);

            if (messageIncrement < currentOffset) {
                /* A message M + 1 may be received before a message M: this is only logged and the
                 * current offset is kept.
                 */
                LOGGER.warn("Messages order mismatch for crawlerId={}. Received messageId={}, currentOffset={}", crawlerId, messageIncrement, currentOffset);

            }
            else if (messageIncrement == currentOffset) {
                // Only a repeat of the current highest increment is detected here; a repeat of an
                // older increment takes the first branch and is only logged.
                throw new MessageLostException("Two messages has been received with the same offset : " + identifier);
            }
            else if ((messageIncrement - currentOffset) != 1) {
                LOGGER.warn("Messages order mismatch for crawlerId={}. Received messageId={}, currentOffset={}", crawlerId, messageIncrement, currentOffset);

                // With currentOffset 5 and increment 8, increments 6 and 7 become missing.
                addMissingMessage(crawlerId, currentOffset, messageIncrement);
            }

            // True for both a consecutive increment and a gap, so the offset advances in both
            // cases.
            if (messageIncrement > currentOffset) {
                offsets.put(crawlerId, messageIncrement);
            }
        }

        printMissingMessages(crawlerId);
    }

    private void addMissingMessage(String crawlerId, int currentOffset, int messageIncrement) {
        BitSet bitSet = missingMessages.get(crawlerId);
        if (bitSet == null) {
            bitSet = new BitSet();
        }
        // Both ends are exclusive, so nothing is set when messageIncrement is at most
        // currentOffset + 1.
        for (int l = currentOffset + 1; l < messageIncrement; l++) {
            bitSet.set(l);
        }
        // The put is needed because a BitSet created just above is not yet in the map.
        missingMessages.put(crawlerId, bitSet);
    }

    private void updateMissingMessage(String crawlerId, int messageIncrement) {
        BitSet bitSet = missingMessages.get(crawlerId);
        if (bitSet == null) {
            bitSet = new BitSet();
        }
        // A newly created empty set is discarded here, so this method never adds a map entry.
        if (bitSet.get(messageIncrement)) {
            bitSet.clear(messageIncrement);
            LOGGER.debug("The message with increment={} was missing and is being processed", messageIncrement);
            missingMessages.put(crawlerId, bitSet);
        }
    }

    /**
     * Ascending sort, so messages that arrive out of order within one list raise no order warning;
     * invalid ids are dropped, as the single-message check would skip them anyway.
     */
    public void check(List<IMessage> lst) throws MessageLostException {
        for (IMessage message : lst.stream()
                .filter(e -> MessageIdGenerator.isValidMessageId(e.getIdentifier()))
                .sorted(Comparator.comparing(e -> MessageIdGenerator.getMessageIncrement(e.getIdentifier())))
                .collect(Collectors.toList())) {

            check(message);
        }
    }

    private void printMissingMessages(String crawlerId) {
        if (System.nanoTime() - lastPrintedMissingMessagesInNS > ELAPSED_TIME_IN_NS_BETWEEN_PRINTED_MISSING_MESSAGE) {

            // Never null here: the first message from a crawler always creates its entry in
            // check() before this call.
            BitSet messageLostInBitSet = missingMessages.get(crawlerId);
            if (messageLostInBitSet.cardinality() > 0) {
                LOGGER.info("Message(s) with id(s)={} produce by crawlerId={} is(are) missing or never produced", messageLostInBitSet, crawlerId);
            }

            // Reset even when the set was empty, so the next log waits another full interval.
            lastPrintedMissingMessagesInNS = System.nanoTime();
        }
    }
}
