/*
 * Runs a private chat with one other member inside a full-screen popup. show() resolves the
 * receiver and both users' avatar flag and gender, wires the send button, the photo-attach panel
 * and the message list, and seeds the list with an optional starting message. Reaching the top or
 * bottom of the list fetches older or newer batches from the server, and sending posts the text
 * together with any highlighted private photo names; message replies go through handleMessages and
 * parseMessage, which append Message objects to the list shared with the adapter. The attach panel
 * is built on first opening and reused afterwards. show must run before paging, sending or
 * removal, since these use the views and list it creates.
 */
package com.prinerio.Popups;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.R;
import com.prinerio.adapter.PrivateMessageAdapter;
import com.prinerio.model.Message;
import com.prinerio.network.CookieRequest;
import com.prinerio.templates.tMessage;
import com.prinerio.templates.tThumbnail;
import com.prinerio.util.AppUtils;
import com.prinerio.util.FileStorage;
import com.prinerio.util.LoaderUtils;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.ProfanityFilter;
import com.prinerio.util.UserUtils;
import com.prinerio.widgets.SnackbarHelper;
import com.prinerio.widgets.exButtonRotator;
import com.prinerio.widgets.exEditText;
import com.prinerio.widgets.exHeader;
import com.prinerio.widgets.exListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class popNewMsg extends LinearLayout {
        private String receiverName;
        /**
         * These four are filled once by show and copied into each parsed Message, the sender pair
         * for the current user's messages and the receiver pair for all others.
         */
        private boolean senderHasIcon;
        private String senderGender;
        private boolean receiverHasIcon;
        private String receiverGender;

        private exListView messageList;
        private ArrayList<Message> messages;
        private PrivateMessageAdapter messageAdapter;

        /**
         * The popup's own view, kept so listeners inside anonymous classes can reach it for
         * lookups, alerts and keyboard handling.
         */
        private popNewMsg selfView;
        private PopupWindow popup;

        /**
         * 0 means the full height has not been measured yet; the first layout pass records it and
         * later smaller heights are treated as the keyboard being open.
         */
        private int initialHeight = 0;
        /**
         * Time of the last successful newer-messages load; null until then, which lets the first
         * load through the 5-second throttle.
         */
        private Date lastLoadTime;
        /**
         * Stays null until the attach panel is first opened, and goes back to null if loading its
         * photos fails.
         */
        private LinearLayout photoBox;
        private exButtonRotator sendButton;
        private HorizontalScrollView attachScroller;

        /**
         * Modes passed to handleMessages; only modeLoadOld changes its behaviour, by ending the
         * older-message paging.
         */
        private final String modeLoadNew = "load_new";
        private final String modeLoadOld = "load_old";
        private final String modeComposeNew = "compose_new";

        private exEditText messageInput;

    public popNewMsg(Context context, AttributeSet attrs) {
        super(context, attrs);
        selfView = this;
    }

    /**
     * With no messages yet it asks apiin/cl for the latest ones; otherwise it sends the id of
     * messages.get(0) to apiin/cm for those before it. Both paths hide the header loader whether
     * the request succeeds or fails and hand results to handleMessages in load_old mode.
     */
    private void loadOlderMessages() {
        if (messages.size() == 0) {

            // Request latest messages between current login user & user to chat
            Map<String, String> params = new HashMap<>();
            params.put("name", receiverName);
            RequestQueue queue = Volley.newRequestQueue(getContext());
            CookieRequest request = new CookieRequest("apiin/cl", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    messageList.hideHeaderLoader();
                    handleMessages(modeLoadOld, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    messageList.hideHeaderLoader();
                    NetworkErrors.showNetworkError(selfView, error);
                }
            });
            queue.add(request);
        } else {
            // -- Load Older Messages
            Message batchWindowTop = messages.get(0);

            // Select messages before the top one currently shown
            Map<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(batchWindowTop.id));
            params.put("name", receiverName);
            RequestQueue queue = Volley.newRequestQueue(getContext());
            CookieRequest request = new CookieRequest("apiin/cm", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    messageList.hideHeaderLoader();
                    handleMessages(modeLoadOld, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    messageList.hideHeaderLoader();
                    NetworkErrors.showNetworkError(selfView, error);
                }
            });
            queue.add(request);
        }
    }

    /**
     * Callers pass photoBox as box, so the loader shown by togglePhotoPanel is removed from the
     * same row the thumbnails go into. Only entries with a true chk flag become thumbnails, each
     * inserted at position 0, so the row is reversed against the JSON order; a parse error keeps
     * whatever thumbnails were added before it.
     */
    private void populatePhotos(ViewGroup box, String json) {
        // Populate this box with current album
        LoaderUtils.hideLoader(box);

        try {
            // Parse server response
            JSONArray photos = new JSONArray(json);
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photoObj = photos.getJSONObject(i);

                // Only display photo that is really private!
                if (photoObj.has("chk") && photoObj.getBoolean("chk")) {
                    String fileName = photoObj.getString("fNa"); // This is file name

                    // Render thumbnail and associate click listener
                    tThumbnail thumbnail = (tThumbnail) LayoutInflater.from(getContext()).inflate(R.layout.template_thumbnail, photoBox, false);
                    photoBox.addView(thumbnail, 0);

                    thumbnail.loadImage("images/private/", fileName);
                    // Tapping flips the thumbnail's highlight; sendMessage later reads the choice
                    // back through getNameIfSelected.
                    thumbnail.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tThumbnail thumbnail = (tThumbnail) view;
                            // Toggle background/selection
                            if (thumbnail.isSelected())
                                thumbnail.setBackground(false);
                            else
                                thumbnail.setBackground(true);
                        }
                    });
                }
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Appends to the end of the shared list and notifies the adapter straight away, so each parsed
     * message triggers its own refresh.
     */
    private void addMessage(Message msg) {
            messages.add(msg);
            messageAdapter.notifyDataSetChanged();
    }

    /**
     * The response must be a JSON array of message objects, parsed and appended in array order. A
     * parse error stops at that point, keeping messages already added and skipping the
     * end-of-history check.
     */
    private void handleMessages(String mode, String json) {
        // Parse server response
        try {
            JSONArray jArray = new JSONArray(json);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = jArray.getJSONObject(i);
                parseMessage(obj);
            }

            // When size of old message less than target size = 20
            // we know that we have reached the end of the old message & remove top trigger
            if (Objects.equals(mode, modeLoadOld) && jArray.length() < 20) {
                // Example: an older batch of 12 shows the end marker and removes the top listener
                // so no further older loads start, while a full batch of 20 keeps paging; newer
                // loads and sends never reach this branch.
                messageList.showHeaderEnd();
                messageList.setTopReachedListener(null);
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Reads Sen, Content, Photo, Create, ID and Viewed; if any is missing or of the wrong type,
     * the JSONException skips just this message and the rest of the batch goes on.
     */
    private void parseMessage(JSONObject obj) {
        String sender;
        try {
            sender = obj.getString("Sen");

            // Own messages take the current user's profile, others the receiver's
            Message msg;
            if (Objects.equals(sender, UserUtils.currentUsername)) {
                msg = new Message(sender, senderHasIcon, senderGender, obj.getString("Content"), obj.getString("Photo"), obj.getString("Create"), obj.getInt("ID"), obj.getBoolean("Viewed"));
            } else {
                msg = new Message(sender, receiverHasIcon, receiverGender, obj.getString("Content"), obj.getString("Photo"), obj.getString("Create"), obj.getInt("ID"), obj.getBoolean("Viewed"));
            }
            addMessage(msg);
        } catch (JSONException e) {
        }
    }
        private void loadNewerMessages() {
            // Purpose of this code is to throttle if user swipe the screen too fast
            Date current = new Date();
            // Example: after a successful load at 0 s, a bottom reach at 3 s only hides the footer
            // loader, while one at 5 s or later requests again. lastLoadTime is set only in the
            // success handlers, so a failed request does not delay the next try.
            if (lastLoadTime == null || (current.getTime() - lastLoadTime.getTime()) >= 5000) {
                int count = this.messages.size();
                // With an empty list it requests the latest messages from apiin/cl, the same
                // endpoint the first older load uses; otherwise it sends the id of the last
                // message to apiin/cn for those after it.
                if (count == 0) {
                    Map<String, String> params = new HashMap<>();
                    params.put("name", receiverName);
                    RequestQueue queue = Volley.newRequestQueue(getContext());
                    CookieRequest request = new CookieRequest("apiin/cl", params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            messageList.hideFooterLoader();
                            lastLoadTime = new Date();
                            handleMessages(modeLoadNew, response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            messageList.hideFooterLoader();
                            NetworkErrors.showNetworkError(selfView, error);
                        }
                    });
                    queue.add(request);
                } else {
                    Message batchWindowBottom = this.messages.get(count - 1);


                    Map<String, String> params = new HashMap<>();
                    params.put("id", String.valueOf(batchWindowBottom.id));
                    params.put("name", receiverName);
                    RequestQueue queue = Volley.newRequestQueue(getContext());
                    CookieRequest request = new CookieRequest("apiin/cn", params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            messageList.hideFooterLoader();
                            lastLoadTime = new Date();
                            handleMessages(modeLoadNew, response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            messageList.hideFooterLoader();
                            NetworkErrors.showNetworkError(selfView, error);
                        }
                    });
                    queue.add(request);
                }
            } else {
                messageList.hideFooterLoader();
            }
        }

        private void sendMessage() {
            // A rotating send button means a send is in flight, so taps are ignored until it
            // stops.
            if (!sendButton.isRotating()) {
                String msg = messageInput.getText().toString().trim();
                // The trimmed text must be longer than 10 characters: "hello there" (11) passes,
                // "hi there" (8) is refused.
                if (msg.length() <= 10) {
                    SnackbarHelper.showAlert(selfView, "Please enter more words for your message.");
                }
                else if (AppUtils.checkAndRememberRecent(msg)) {
                    SnackbarHelper.showAlert(selfView, "Please don't send similar messages to different members.");
                } else {
                    // Concatenate the names of all selected photos
                    tThumbnail selectedThumb;
                    sendButton.startRotating();
                    String selectedPhotos = "";

                    // Photos are collected only while the attach panel is visible; a hidden panel
                    // sends an empty photo field even if thumbnails are still highlighted.
                    if (photoBox != null && attachScroller.getVisibility() == View.VISIBLE) {
                        int count = photoBox.getChildCount();
                        if (count > 0) {
                            for (int i = 0; i < count; i++) {
                                // The loader stands first in the panel while the photos load.
                                if (!(photoBox.getChildAt(i) instanceof tThumbnail)) continue;
                                String fileName;
                                selectedThumb = (tThumbnail)photoBox.getChildAt(i);
                                fileName = selectedThumb.getNameIfSelected();
                                // Only take non-empty name
                                if (!TextUtils.isEmpty(fileName))
                                    selectedPhotos += fileName + "-";
                            }
                        }
                    }

                    // The joined names must stay under 350 characters; at 350 or more the button
                    // stops rotating and nothing is sent, so the user can deselect some photos and
                    // try again.
                    if (!TextUtils.isEmpty(selectedPhotos) && selectedPhotos.length() >= 350) {
                        sendButton.stopRotating();
                        SnackbarHelper.showAlert(selfView, "You have reached the max limit of photos allowed to attach in your message. Please select less photos");
                    } else {
                        // Send to server
                        Map<String, String> params = new HashMap<>();
                        params.put("receiver", receiverName);
                        params.put("msg", msg);
                        params.put("photo", selectedPhotos);
                        RequestQueue queue = Volley.newRequestQueue(getContext());
                        CookieRequest request = new CookieRequest("apiin/bk", params,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // On success the input and photo highlights are cleared
                                        // and the reply is parsed as an array of messages and
                                        // appended like a loaded batch; compose_new mode skips the
                                        // end-of-history check.
                                        messageInput.setText("");
                                        clearPhotoSelection();
                                        sendButton.stopRotating();
                                        AppUtils.toggleKeyboard(selfView, true);
                                        handleMessages(modeComposeNew, response);
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure the typed text and highlighted photos are kept, so
                                // sending again needs no re-entry.
                                sendButton.stopRotating();
                                AppUtils.toggleKeyboard(selfView, true);
                                NetworkErrors.showNetworkError(selfView, error);
                            }
                        });
                        queue.add(request);
                    }
                }
            }
        }

        /**
         * Shows or hides the attach strip; photos come from FileStorage's stored private-photo
         * JSON when present, otherwise from an apiin/at request sent without parameters.
         */
        private void togglePhotoPanel() {
            if (attachScroller.getVisibility() == View.GONE) {
                attachScroller.setVisibility(View.VISIBLE);

                // First time generation of thumbnail :)
                if (photoBox == null) {
                    // photoBox is assigned before the data is loaded, so later openings skip
                    // loading. A failed request clears it, so the next opening loads again.
                    photoBox = (LinearLayout) attachScroller.getChildAt(0);

                    // Call server and render thumbnails
                    LoaderUtils.showLoader(photoBox);
                    String json = FileStorage.readOwnPrivatePhotos();
                    if (TextUtils.isEmpty(json)) {
                        RequestQueue queue = Volley.newRequestQueue(getContext());
                        CookieRequest request = new CookieRequest("apiin/at", null, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                populatePhotos(photoBox, response);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LoaderUtils.hideLoader(photoBox);
                                photoBox = null;
                                NetworkErrors.showNetworkError(selfView, error);
                            }
                        });
                        queue.add(request);
                    } else {
                        populatePhotos(photoBox, json);
                    }
                } else {
                    // Reopening an already built panel clears every highlight, so photos chosen
                    // before the panel was closed are not attached.
                    for (int i = 0; i < photoBox.getChildCount(); i++) {
                        if (!(photoBox.getChildAt(i) instanceof tThumbnail)) continue;
                        tThumbnail thumbnail = (tThumbnail) photoBox.getChildAt(i);
                        thumbnail.setBackground(false);
                    }
                }
            } else {
                attachScroller.setVisibility(View.GONE);
            }
        }

        /**
         * Skips children that are not thumbnails, such as the loader, and does nothing while the
         * panel has never been built.
         */
        private void clearPhotoSelection() {
            if (photoBox != null) {
                for (int i = 0; i < photoBox.getChildCount(); i++) {
                    View child = photoBox.getChildAt(i);
                    if (child instanceof tThumbnail) {
                        ((tThumbnail) child).setBackground(false);
                    }
                }
            }
        }

        /**
         * Called from a message row's delete listener; it drops the entry with the given id and
         * refreshes the adapter, and an id not in the list changes nothing.
         */
        public void removeMessage(int id) {
            for (int i = 0; i < messages.size(); i++)
            {
                if (messages.get(i).id == id)
                {
                    messages.remove(i);
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Either name or msg must be given; with neither, only the close button is wired and an
         * alert is shown. A name passing ProfanityFilter.isValidUsername wins and the receiver's
         * gender and icon flag are read from FileStorage; otherwise they come from msg.
         */
        public void show(String name, Message msg)
        {
            // Render popup window
            popup = new PopupWindow(selfView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popup.showAtLocation(selfView, Gravity.CENTER, 0, 0);

            // -- mapping
            exHeader header = (exHeader) getChildAt(0);
            header.getLeftDrawable().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                }
            });

            if (TextUtils.isEmpty(name) && msg == null) {
                SnackbarHelper.showAlert(selfView, "no user target is found.");
            } else {
                if (ProfanityFilter.isValidUsername(name)) {
                    receiverName = name;
                    receiverGender = FileStorage.readJsonField(receiverName, "Gender");
                    receiverHasIcon = FileStorage.readIconFlag(receiverName);
                } else {
                    receiverName = msg.userName;
                    receiverGender = msg.gender;
                    receiverHasIcon = msg.hasIcon;
                }
                header.setTitle(AppUtils.capitalize(receiverName));
                senderGender = FileStorage.readJsonField(UserUtils.currentUsername, "Gender");
                senderHasIcon = FileStorage.readIconFlag(UserUtils.currentUsername);

                sendButton = (exButtonRotator) selfView.findViewById(R.id.btn);
                sendButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendMessage();
                    }
                });

                attachScroller = (HorizontalScrollView) selfView.findViewById(R.id.msg_scroller);

                selfView.findViewById(R.id.btn_get_private_photos).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        togglePhotoPanel();
                    }
                });

                // Setup listeners
                messageList = (exListView) selfView.findViewById(R.id.listView);
                messageList.setTopReachedListener(new com.prinerio.widgets.exListView.TopReachedListener() {
                    @Override
                    public void onTopReached() {
                        loadOlderMessages();
                    }
                });
                messageList.setBottomReachedListener(new com.prinerio.widgets.exListView.BottomReachedListener() {
                    @Override
                    public void onBottomReached() {
                        loadNewerMessages();
                    }
                });
                // The same delete hookup is attached on right swipe, left swipe and long press, so
                // whichever gesture is used, a later onDeleted from that row calls removeMessage.
                messageList.setSwipeRightListener(new com.prinerio.widgets.exListView.SwipeRightListener() {
                    @Override
                    public void onSwipeRight(View currentItem) {
                        if (currentItem instanceof tMessage) {
                            ((tMessage) currentItem).setDeleteListener(new com.prinerio.templates.tMessage.MessageDeleteListener() {
                                @Override
                                public void onDeleted(int id) {
                                    removeMessage(id);
                                }
                            });
                        }
                    }
                });

                messageList.setSwipeLeftListener(new com.prinerio.widgets.exListView.SwipeLeftListener() {
                    @Override
                    public void onSwipeLeft(View currentItem) {
                        if (currentItem instanceof tMessage) {
                            ((tMessage) currentItem).setDeleteListener(new com.prinerio.templates.tMessage.MessageDeleteListener() {
                                @Override
                                public void onDeleted(int id) {
                                    removeMessage(id);
                                }
                            });
                        }
                    }
                });

                messageList.setLongPressListener(new com.prinerio.widgets.exListView.LongPressListener() {
                    @Override
                    public void onLongPress(View currentItem) {
                        if (currentItem instanceof tMessage) {
                            ((tMessage) currentItem).setDeleteListener(new com.prinerio.templates.tMessage.MessageDeleteListener() {
                                @Override
                                public void onDeleted(int id) {
                                    removeMessage(id);
                                }
                            });
                        }
                    }
                });

                // The list is created here and shared by reference with the adapter, so changes to
                // messages followed by notifyDataSetChanged are what the list view shows. A
                // starting msg becomes the first entry, so the first top or bottom reach pages
                // from its id through apiin/cm or apiin/cn instead of calling apiin/cl.
                messages = new ArrayList<>();
                messageAdapter = new PrivateMessageAdapter(getContext(), messages);
                messageList.setAdapter(messageAdapter);

                if (msg != null)
                {
                    messages.add(msg);
                    messageAdapter.notifyDataSetChanged();
                }

                messageInput = (exEditText) selfView.findViewById(R.id.msg_edittext);
                // Hide the message list while the keyboard shrinks the view
                selfView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        LinearLayout coreBox = (LinearLayout) selfView.findViewById(R.id.box);
                        // The first layout pass stores the full height; a later pass with a
                        // smaller height, such as 1800 dropping to 1000, hides the list and lets
                        // the core box fill the popup, and a return to full height restores the
                        // list with a wrap-content box. The visibility checks make each switch
                        // happen once, since setting layout params brings another layout pass.
                        if (initialHeight == 0) {
                            initialHeight = selfView.getHeight();
                        } else if (initialHeight > selfView.getHeight()) {
                            if (messageList.getVisibility() != GONE) {
                                messageList.setVisibility(GONE);
                                coreBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            }
                        } else {
                            if (messageList.getVisibility() != VISIBLE) {
                                // Wrap content while displaying list
                                coreBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                                messageList.setVisibility(VISIBLE);
                            }
                        }

                    }
                });
            }
        }
}
