/*
 * Builds the main signed-in screen. It inflates a layout whose root is expected to be compMain and
 * gives it five navigation tabs. If a last message id was saved earlier, it asks the server how
 * many inbox messages are newer. A positive count refreshes the inbox icon and shows a toast. A
 * network error shows a connection snackbar instead.
 */
package com.torleza.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.torleza.R;
import com.prinerio.components.compMain;
import com.prinerio.model.NavItem;
import com.prinerio.network.CookieRequest;
import com.prinerio.util.AppUtils;
import com.prinerio.util.FileStorage;
import com.prinerio.util.NetworkErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InsideFragment extends Fragment
{
  private View inflatedView;
  
  @Override
  public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);}
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The view is inflated once and reused, so returning to this fragment does not add the tabs
    // again or repeat the server query.
    if (this.inflatedView == null)
    {
      this.inflatedView = inflater.inflate(R.layout.fragment_inside, container, false);
      // Setup runs only when the layout root is a compMain; otherwise the bare view is returned.
      if ((this.inflatedView instanceof compMain))
      {
        compMain mainComponent = (compMain)this.inflatedView;
        ArrayList<NavItem> navItems = new ArrayList<>();
        navItems.add(new NavItem(R.drawable.ic_gallery_idle, R.drawable.ic_gallery_active, 0, R.layout.comp_gallery, "Gallery"));
        // Only the Favs and Message tabs pass a third drawable; the other tabs pass 0 in that
        // position.
        navItems.add(new NavItem(R.drawable.ic_favs_idle, R.drawable.ic_favs_active, R.drawable.ic_favs_idle_notifcation, R.layout.comp_favs, "Favs"));
        navItems.add(new NavItem(R.drawable.ic_mail_idle, R.drawable.ic_mail_active, R.drawable.ic_mail_idle_notification, R.layout.comp_message, "Message"));
        navItems.add(new NavItem(R.drawable.ic_search_idle, R.drawable.ic_search_active, 0, R.layout.comp_search, "Search"));
        navItems.add(new NavItem(R.drawable.ic_me_idle, R.drawable.ic_me_active, 0, R.layout.comp_me, "Profile"));
        mainComponent.setItems(navItems);
        // A missing or empty stored id skips the query entirely.
        final String lastMessageId = FileStorage.readText("last_msg_id");
        if (!TextUtils.isEmpty(lastMessageId))
        {
          // A fresh queue is created for this single request and stopped in both callbacks once
          // the reply arrives.
          final RequestQueue requestQueue = Volley.newRequestQueue(getContext());
          Map<String, String> params = new HashMap<>();
          params.put("sid", lastMessageId);
          requestQueue.add(new CookieRequest("apiin/cz", params, new Response.Listener<String>()
          {
            @Override
            public void onResponse(String response)
            {
              requestQueue.stop();
              try
              {
                // The parsed id is discarded, but a non-numeric stored id throws here and is
                // caught below, so no toast appears. A non-numeric reply is handled the same way.
                // For example, reply "3" gives "You have 3 new inbox messages." and reply "0"
                // shows nothing.
                Integer.parseInt(lastMessageId);
                int newMessageCount = Integer.parseInt(response);
                if (newMessageCount > 0)
                {
                  compMain.getInstance().refreshInboxDrawable();
                  AppUtils.showToast("You have " + newMessageCount + " new inbox messages.");
                }
              } catch (Exception ignored) {
              }
            }
          }, new Response.ErrorListener()
          {
            @Override
            public void onErrorResponse(VolleyError error){requestQueue.stop(); NetworkErrors.showConnectionError(InsideFragment.this.inflatedView, error, R.layout.snackbar_alert_black);}
          }));
        }
      }
    }
    return this.inflatedView;
  }
  
  public static InsideFragment newInstance() {return new InsideFragment();}
}
