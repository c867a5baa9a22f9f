/*
 * Defines the intent action strings for app broadcasts: new chat messages and requests, inbox
 * messages, likes, unread-count updates, Firebase token changes and user online or offline status.
 * Each string is namespaced under the app package.
 */
package com.torleza.actions;

public class BroadcastActions {
    public static String ACTION_NEW_CHAT_MESSAGE = "com.torleza.intent.action.NEW_CHAT_MESSAGE";
    public static String ACTION_NEW_CHAT_REQUEST = "com.torleza.intent.action.NEW_CHAT_REQUEST";
    public static String ACTION_NEW_INBOX_MESSAGE = "com.torleza.intent.action.NEW_INBOX_MESSAGE";
    public static String ACTION_NEW_LIKE = "com.torleza.intent.action.NEW_LIKE";
    /**
     * Intent actions match by exact string, so senders and receivers should both use this constant
     * rather than retype its mixed-case value.
     */
    public static String ACTION_UNREAD_MESSAGES_COUNT = "com.torleza.intent.action.UNREAD_MESSAGEs_Count";
    public static String ACTION_NEW_FIREBASE_TOKEN = "com.torleza.intent.action.NEW_FIREBASE_TOKEN";
    public static String ACTION_USER_ONLINE = "com.torleza.intent.action.USER_ONLINE";
    public static String ACTION_USER_OFFLINE = "com.torleza.intent.action.USER_OFFLINE";
}
