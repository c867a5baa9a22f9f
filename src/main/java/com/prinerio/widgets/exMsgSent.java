/*
 * A sent-messages list with the same flow as exMsgInbox. setup creates the adapter, wires the
 * gestures and then loads. Edge flings either page older entries using the last id or fetch newer
 * ones using the first id. Each reply is parsed, appended and may end paging. It differs in its
 * endpoints and request tags and in passing false to the adapter. It also shows the popup without
 * marking the row read and saves no message id after a reply.
 */
package com.prinerio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.Popups.popNewMsg;
import com.prinerio.adapter.MessageAdapter;
import com.prinerio.model.Message;
import com.prinerio.network.CookieRequest;
import com.prinerio.templates.tMessage;
import com.prinerio.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class exMsgSent extends exListView {
    /**
     * Backs the adapter. Entries are appended in reply order, and the first and last entries
     * supply the ids for newer and older requests.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private final String emptyMessage = "No older message is found.";
    /**
     * Set when a newer request comes back empty or after a newer request with an id succeeds. Read
     * by the 10 s throttle in refreshMessages.
     */
    private Date lastFetchTime;

    public exMsgSent(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * One adapter refresh per appended entry. A missing or mistyped key stops parsing at that
     * element, keeping the entries before it.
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
        adapter = new MessageAdapter(getContext(), messages, false);
        setAdapter(adapter);
        // Top and bottom flings are the only load triggers after the first call at the end of
        // setup.
        setBottomReachedListener(new BottomReachedListener() {
            @Override
            public void onBottomReached() {
                exMsgSent.this.loadMessages();
            }
        });
        setTopReachedListener(new TopReachedListener() {
            @Override
            public void onTopReached() {
                exMsgSent.this.refreshMessages();
            }
        });
        // Swipes and long presses only attach a delete callback to the row. The message is removed
        // from the list only when the row reports a deletion.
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
                    // Inflating with the parent and false uses the parent only for layout
                    // parameters and does not add the popup to it.
                    ViewGroup parent = (ViewGroup) exMsgSent.this.getParent();
                    popNewMsg msgPop = (popNewMsg) LayoutInflater.from(getContext()).inflate(com.prinerio.R.layout.pop_new_msg, parent, false);
                    msgPop.show("", tmsg.getData());
                }
            }
        });
        // The list is empty on the first call, so this goes to the first-page endpoint.
        loadMessages();
    }

    /**
     * Removes entries whose id matches and refreshes the adapter after each removal.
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
     * requestTag selects the handling. Fewer than 20 entries ends paging: the bottom listener
     * is removed and the end marker shown. Invalid JSON is ignored.
     */
    public void handleResponse(String requestTag, String text) {
        try {
            // The local array shadows the field, so the length checks count this reply only.
            JSONArray messages = new JSONArray(text);
            if (messages.length() > 0)
                this.parseMessages(messages);
            switch (requestTag) {
                case "Web_Request_Message_Initial_Sent":
                    // A reply of fewer than 20 entries drops the bottom listener and adds the end
                    // footer, so no further older pages are requested.
                    if (messages.length() < 20) {
                        setBottomReachedListener(null);
                        showFooterEnd();
                    }
                    break;
                case "Web_Request_Message_Older_Sent":
                    if (messages.length() < 20) {
                        setBottomReachedListener(null);
                        showFooterEnd();
                    }
                    break;
                case "Web_Request_Message_Newer_Sent":
                    // An empty newer reply starts the 10 s wait and tells the user.
                    if (messages.length() == 0) {
                        lastFetchTime = new Date();
                        AppUtils.showToast("No new sent message is found for you.");
                    }
                    break;
            }
        } catch (JSONException je) {}
    }

    public void loadMessages() {
        int ml = messages.size();
        // With an empty list, the first page is requested while the header loader shows. Otherwise
        // the oldest stored id, from the last entry, is sent to the older-page endpoint.
        if (ml == 0) {
            showHeaderLoader();
            String url = "apiin/cg";
            CookieRequest apiRequest = new CookieRequest(
                    url,
                    null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Success and error both hide the loader that matches this request.
                            hideHeaderLoader();
                            handleResponse("Web_Request_Message_Initial_Sent", response);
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

            String url = "apiin/ck";
            HashMap<String, String> params = new HashMap<>();
            // The last entry's id, turned into text, is the cursor for the next older page.
            params.put("id", "" + messages.get(ml-1).id);

            CookieRequest apiRequest = new CookieRequest(
                    url,
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            hideFooterLoader();
                            handleResponse("Web_Request_Message_Older_Sent", response);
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
        // Throttle. For example, a fetch 4 s ago gives 4000 < 10000, so the request is skipped and
        // the header loader removed.
        if (lastFetchTime != null && new Date().getTime() - lastFetchTime.getTime() < 10000) {
            AppUtils.showToast("Please wait for awhile before try getting new messages again.");
            hideHeaderLoader();
            return;
        }

        // The branch order is reversed from exMsgInbox.refreshMessages, but the cases match: a
        // non-empty list sends the first id, and an empty one falls back to the first-page
        // endpoint.
        if (messages.size() > 0) {
            String url = "apiin/cj";
            HashMap<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(messages.get(0).id));

            CookieRequest apiRequest = new CookieRequest(
                    url,
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            hideHeaderLoader();
                            handleResponse("Web_Request_Message_Newer_Sent", response);
                            // Setting the time after a successful reply starts the 10 s wait even
                            // when new messages arrived.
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
        } else {
            String url = "apiin/cg";
            CookieRequest apiRequest = new CookieRequest(
                    url,
                    null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // No fetch time is set here, so only an empty reply, through
                            // handleResponse, starts the wait.
                            hideHeaderLoader();
                            handleResponse("Web_Request_Message_Newer_Sent", response);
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
