// Stand-in for the Firebase pushed message (firebase-messaging, served by Maven Central; a plain
// stand-in here with no push server): com.torleza.Services.myFirebaseMessagingService reads
// getData() and getNotification() (with getTitle() and getBody()). A test builds one.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
  /** The notification part of a message. */
  public static class Notification {
    private final String title;
    private final String body;

    public Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    /** The title. */
    public String getTitle() {
      return title;
    }

    /** The body. */
    public String getBody() {
      return body;
    }
  }

  private final Map<String, String> data;
  private final Notification notification;

  /** A data-only message. */
  public RemoteMessage(Map<String, String> data) {
    this(data, null);
  }

  /** A message with data (may be null or empty) and a notification part (may be null). */
  public RemoteMessage(Map<String, String> data, Notification notification) {
    this.data = data == null
        ? Collections.<String, String>emptyMap()
        : Collections.unmodifiableMap(new LinkedHashMap<>(data));
    this.notification = notification;
  }

  /** The data payload; empty, never null, when there is none. */
  public Map<String, String> getData() {
    return data;
  }

  /** The notification part, or null. */
  public Notification getNotification() {
    return notification;
  }
}
