/*
 * Stages that a log entry can mark: stream and action starts and ends.
 */
package uk.gov.ixmenia.integration.sft.agent.type;

public enum LogEntryType {
    STREAM_START,
    SENDER_STREAM_END,
    RECEIVER_STREAM_START,
    RECEIVER_STREAM_END,
    ACTION_START,
    ACTION_END,
}
