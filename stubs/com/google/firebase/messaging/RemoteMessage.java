// Stand-in for Firebase Cloud Messaging's RemoteMessage (it needs Google Play services, not on
// this machine): holds what it is given.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String to;
    private final String from;
    private final String messageId;
    private final String messageType;
    private final Map<String, String> data;
    private final long sentTime;
    private final int ttl;

    public RemoteMessage(String to, String from, String messageId, String messageType, Map<String, String> data, long sentTime, int ttl) {
        this.to = to;
        this.from = from;
        this.messageId = messageId;
        this.messageType = messageType;
        this.data = data;
        this.sentTime = sentTime;
        this.ttl = ttl;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getTtl() {
        return ttl;
    }

    public static final class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<>();
        private String messageId;

        public Builder(String to) {
            this.to = to;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, null, messageId, null, new HashMap<>(data), 0L, 0);
        }
    }
}
