/*
 * The kind a notification reports: success, error, warning or unrecognized.
 */
package com.ds.bus.message.data;

public enum NotificationKind {
    SUCCESS, ERROR, WARNING, UNRECOGNIZED
}
