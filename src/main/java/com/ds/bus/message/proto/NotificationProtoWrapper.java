/*
 * Adapts a protobuf Notification to INotification and turns protobuf defaults into Java nulls.
 * Empty strings become null and an unset timestamp becomes a null Instant. The kind enum is mapped
 * onto NotificationKind, with anything else folded into UNRECOGNIZED. Task and context fields are
 * read through their nested sub-messages.
 */
package com.ds.bus.message.proto;

import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.data.INotification;
import com.ds.bus.message.data.IOrderVisitor;
import com.ds.bus.message.data.NotificationKind;
import com.google.protobuf.Timestamp;

import java.io.IOException;
import java.time.Instant;
import java.util.Objects;

public class NotificationProtoWrapper implements INotification {

	private final BusMessageProtos.Notification protoNotification;

	public NotificationProtoWrapper(final BusMessageProtos.Notification protoNotification) {

		this.protoNotification = Objects.requireNonNull(protoNotification, "protoNotification");
	}

	@Override
	public <P, R> R accept(final IOrderVisitor<P, R> visitor, final P parameter) throws IOException {

		// No notifier is created here; the visitor receives null for the notifier argument, unlike
		// the call made from MessageProtoWrapper.accept.
		return visitor.visit(this, null, parameter);
	}

	@Override
	public String getMessage() {

		return getNullIfEmpty(protoNotification.getMessage());
	}

	@Override
	public NotificationKind getKind() {

		final BusMessageProtos.Kind kind = protoNotification.getKind();

		if (kind == null) {
			return NotificationKind.UNRECOGNIZED;
		}

		// Any kind besides SUCCESS, ERROR and WARNING falls to the default and maps to
		// UNRECOGNIZED.
		switch (kind) {

		case SUCCESS:
			return NotificationKind.SUCCESS;

		case ERROR:
			return NotificationKind.ERROR;

		case WARNING:
			return NotificationKind.WARNING;

		default:
			return NotificationKind.UNRECOGNIZED;
		}
	}

	@Override
	public String getType() {

		return getNullIfEmpty(protoNotification.getType());
	}

	@Override
	public Instant getCreationInstant() {

		final Timestamp timestamp = protoNotification.getTimestamp();

		// An unset protobuf timestamp reads as the default instance, so ask whether it is set.
		if (!protoNotification.hasTimestamp()) {
			return null;
		}

		// Seconds and nanos combine directly: seconds 10 and nanos 500000000 give the instant 10.5
		// seconds after the epoch.
		return Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos());
	}

	@Override
	public String getTaskActivity() {

		final BusMessageProtos.Task task = protoNotification.getTask();

		if (task == null) {
			return null;
		}

		return getNullIfEmpty(task.getActivity());
	}

	@Override
	public String getTaskProcessor() {

		final BusMessageProtos.Task task = protoNotification.getTask();

		if (task == null) {
			return null;
		}

		return getNullIfEmpty(task.getProcessor());
	}

	@Override
	public String getContextTenant() {

		final BusMessageProtos.Context context = protoNotification.getContext();

		if (context == null) {
			return null;
		}

		return getNullIfEmpty(context.getTenant());
	}

	@Override
	public String getContextUser() {

		final BusMessageProtos.Context context = protoNotification.getContext();

		if (context == null) {
			return null;
		}

		return getNullIfEmpty(context.getUser());
	}

	/**
	 * Protobuf string fields read as an empty string when unset, so this treats empty and unset
	 * alike: an empty value returns null and "abc" returns "abc". Every string getter in this
	 * class goes through here.
	 */
	private static final String getNullIfEmpty(final String value) {
		return value == null || value.length() <= 0 ? null : value;
	}
}
