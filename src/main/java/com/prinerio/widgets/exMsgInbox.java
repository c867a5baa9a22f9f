/*
 * An inbox list that fills itself from server JSON through its parent's edge callbacks. setup
 * builds the adapter over the message list, wires the gestures and starts the first load. It must
 * run before any load, because parsing and removal call the adapter. A bottom-reached fling loads
 * older messages using the last entry's id, and a top-reached fling asks for newer ones using the
 * first entry's id. Every reply goes through handleResponse, which appends the parsed messages,
 * may end paging and saves the first entry's id.
 */
package com.prinerio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.Popups.popNewMsg;
import com.prinerio.adapter.MessageAdapter;
import com.prinerio.model.Message;
import com.prinerio.network.CookieRequest;
import com.prinerio.templates.tMessage;
import com.prinerio.util.AppUtils;
import com.prinerio.util.FileStorage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class exMsgInbox extends exListView {

    /**
     * Backs the adapter. Entries are appended in reply order, and the first and last entries give
     * the ids sent with refresh and paging requests.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private final String emptyMessage = "No older message is found.";
    /**
     * Set when a newer request finds nothing or finishes for a non-empty list. refreshMessages
     * refuses another request within 10 s of this time.
     */
    private Date lastFetchTime;
    public exMsgInbox(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Appends the objects in order and refreshes the adapter once per entry. A missing or mistyped
     * key stops the loop at that element, so earlier entries are kept and the rest are dropped.
     */
    private void parseMessages(JSONArray messages) {
        int len = messages.length();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject obj = messages.getJSONObject(i);
                    Message msg = new Message(
                            obj.getString("User"),
                            obj.getBoolean("Icon"),
                            obj.getString("Gender"),
                            obj.getString("Content"),
                            obj.getString("Photo"),
                            obj.getString("Create"),
                            obj.getInt("ID"),
                            obj.getBoolean("Viewed")
                    );
                    this.messages.add(msg);
                    adapter.notifyDataSetChanged();
                } catch (JSONException je) {
                    break;
                }
            }
        }
    }

    public void setup() {
        adapter = new MessageAdapter(getContext(), messages, true);
        setAdapter(adapter);
        // After the first load, edge flings are the only triggers: the bottom edge loads older
        // pages and the top edge asks for newer ones.
        setBottomReachedListener(new BottomReachedListener() {
            @Override
            public void onBottomReached() {
                exMsgInbox.this.loadMessages();
            }
        });
        setTopReachedListener(new TopReachedListener() {
            @Override
            public void onTopReached() {
                exMsgInbox.this.refreshMessages();
            }
        });
        // Swipes and long presses do not delete anything themselves. They give the row a delete
        // callback, and only when the row reports a deletion is that id removed from the list.
        setSwipeRightListener(new SwipeRightListener() {
            @Override
            public void onSwipeRight(View view) {
                if (view instanceof tMessage) {
                    tMessage tmsg = (tMessage) view;
                    tmsg.setDeleteListener(new com.prinerio.templates.tMessage.MessageDeleteListener() {
                        @Override
                        public void onDeleted(int id) {
                            removeMessage(id);
                        }
                    });
                }
            }
        });
        setSwipeLeftListener(new SwipeLeftListener() {
            @Override
            public void onSwipeLeft(View view) {
                if (view instanceof tMessage) {
                    tMessage tmsg = (tMessage) view;
                    tmsg.setDeleteListener(new com.prinerio.templates.tMessage.MessageDeleteListener() {
                        @Override
                        public void onDeleted(int id) {
                            removeMessage(id);
                        }
                    });
                }
            }
        });

        setLongPressListener(new LongPressListener() {
            @Override
            public void onLongPress(View view) {
                if (view instanceof tMessage) {
                    tMessage tmsg = (tMessage) view;
                    tmsg.setDeleteListener(new com.prinerio.templates.tMessage.MessageDeleteListener() {
                        @Override
                        public void onDeleted(int id) {
                            removeMessage(id);
                        }
                    });
                }
            }
        });
        setSingleTapListener(new SingleTapListener() {
            @Override
            public void onSingleTap(View view) {
                if (view instanceof tMessage) {
                    tMessage tmsg = (tMessage) view;
                    // Marks the row read, then inflates the popup with no parent and shows the
                    // row's data in it.
                    tmsg.markRead();
                    popNewMsg msgPop = (popNewMsg) LayoutInflater.from(getContext()).inflate(com.prinerio.R.layout.pop_new_msg, null);
                    msgPop.show("", tmsg.getData());
                }
            }
        });
        // On the first call the list is empty, so this takes the initial-load path.
        loadMessages();
    }

    /**
     * Scans the list by id and removes matching entries, refreshing the adapter after each
     * removal.
     */
    public void removeMessage(int id) {
        for (int i = 0; i < messages.size(); i++) {
            if (id == messages.get(i).id) {
                messages.remove(i);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * requestTag selects the handling. A page with fewer than 20 entries counts
     * as the last one. For example, 7 entries removes the bottom listener and shows the end
     * marker, while exactly 20 allows another load.
     */
    public void handleResponse(String requestTag, String text) {
        try {
            // The local array shadows the field, so the length tests below measure this reply and
            // not the stored list.
            JSONArray messages = new JSONArray(text);
            if (messages.length() > 0)
                this.parseMessages(messages);
            switch (requestTag) {
                case "Web_Request_Message_Initial_Inbox":
                    // Initial and older pages end paging the same way: the bottom listener is
                    // removed and the end footer blocks any further loader.
                    if (messages.length() < 20) {
                        setBottomReachedListener(null);
                        showFooterEnd();
                    }
                    break;
                case "Web_Request_Message_Older_Inbox":
                    if (messages.length() < 20) {
                        setBottomReachedListener(null);
                        showFooterEnd();
                    }
                    break;
                case "Web_Request_Message_Newer_Inbox":
                    // An empty newer reply starts the 10 s wait in refreshMessages and shows a
                    // toast to the user.
                    if (messages.length() == 0) {
                        lastFetchTime = new Date();
                        AppUtils.showToast("No new message is found for you.");
                    }
                    break;
            }
        } catch (JSONException je) {

        }

        // This runs outside the try, so it also runs when the text is not valid JSON. With no
        // stored messages the saved value is "0".
        if (messages.size() > 0) {
            FileStorage.writeTextAsync("last_msg_id", String.valueOf(messages.get(0).id));
            Log.i("saved", "" + messages.get(0).id);
        } else
            FileStorage.writeTextAsync("last_msg_id", "0");
    }

    public void loadMessages() {
        int ml = messages.size();
        // With an empty list, the first page is fetched without parameters while the header loader
        // shows. Otherwise the last entry's id goes to the older-page endpoint, and the footer
        // loader was already added by the fling that led here.
        if (ml == 0) {
            showHeaderLoader();
            String url = "apiin/cf";
            CookieRequest apiRequest = new CookieRequest(
                    url,
                    null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Both the success and error handlers hide the loader, so the spinner
                            // goes away once the request completes or fails.
                            hideHeaderLoader();
                            handleResponse("Web_Request_Message_Initial_Inbox", response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideHeaderLoader();
                        }
                    }
            );

            // Each call builds a new Volley request queue from the view's context.
            Volley.newRequestQueue(getContext()).add(apiRequest);

        } else {

            String url = "apiin/ci";
            Map<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(messages.get(ml-1).id));

            CookieRequest apiRequest = new CookieRequest(
                    url,
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            hideFooterLoader();
                            handleResponse("Web_Request_Message_Older_Inbox", response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideFooterLoader();
                        }
                    }
            );

            Volley.newRequestQueue(getContext()).add(apiRequest);

        }
    }

    public void refreshMessages() {
        // Throttle. For example, a fetch 4 s ago gives 4000 < 10000, so the header loader added by
        // the fling is removed and no request is sent.
        if (lastFetchTime != null && new Date().getTime() - lastFetchTime.getTime() < 10000) {
            AppUtils.showToast("Please wait for awhile before try getting new messages again.");
            hideHeaderLoader();
            return;
        }

        // With no messages there is no id to send, so the first-page endpoint is used. The reply
        // is handled as a newer page, so it cannot end paging.
        if (messages.size() == 0) {
            String url = "apiin/cf";
            CookieRequest apiRequest = new CookieRequest(
                    url,
                    null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            hideHeaderLoader();
                            handleResponse("Web_Request_Message_Newer_Inbox", response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideHeaderLoader();
                        }
                    }
            );

            Volley.newRequestQueue(getContext()).add(apiRequest);
        } else {
            String url = "apiin/ch";
            Map<String, String> params = new HashMap<>();
            // The first entry's id asks for messages newer than it. The fetch time is set after
            // handling, so a non-empty reply also starts the 10 s wait.
            params.put("id", String.valueOf(messages.get(0).id));

            CookieRequest apiRequest = new CookieRequest(
                    url,
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            hideHeaderLoader();
                            handleResponse("Web_Request_Message_Newer_Inbox", response);
                            lastFetchTime = new Date();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideHeaderLoader();
                        }
                    }
            );

            Volley.newRequestQueue(getContext()).add(apiRequest);
        }
    }
}
