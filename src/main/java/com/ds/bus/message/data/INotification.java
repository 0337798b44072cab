package com.ds.bus.message.data;

import java.io.IOException;
import java.time.Instant;

/**
 * A notification about processed data; absent fields read as <code>null</code>.
 */
public interface INotification {

    String getMessage();

    NotificationKind getKind();

    String getType();

    /**
     * Null when the notification has no creation time, as for its other fields.
     */
    Instant getCreationInstant();

    String getTaskActivity();

    String getTaskProcessor();

    String getContextTenant();

    String getContextUser();

    <P, R> R accept(IOrderVisitor<P, R> visitor, P parameter) throws IOException;
}
