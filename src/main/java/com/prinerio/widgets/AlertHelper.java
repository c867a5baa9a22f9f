package com.prinerio.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinerio.R;
import com.prinerio.StApplication;

/**
 * Shows one alert at a time. The dialog, buttons and callback are static, so each showAlert
 * replaces those of the previous alert.
 */
public class AlertHelper {
    private static AlertDialog dialog;
    private static TextView yesButton,noButton;
    private static ConfirmCallback yesCallback;
    public static void showAlert(Context context, int iconRes, String title, String message, boolean cancelable) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup scope = (ViewGroup) inflater.inflate(R.layout.ex_alert_builder,null);
        TextView titleTv = (TextView)scope.getChildAt(0);
        if(TextUtils.isEmpty(title))titleTv.setVisibility(View.GONE);
        else{
            titleTv.setText(title);
            // The icon is added only when a title is shown and iconRes is positive. An iconRes of
            // 0 means no icon.
            if(iconRes>0){
                Drawable icon =StApplication.appContext.getResources().getDrawable(iconRes,null);
                titleTv.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
            }
        }
        TextView contentText=(TextView)scope.getChildAt(1);
        contentText.setText(message);
        // The buttons are stored statically so that setNoButtonText and setYesButton can run after
        // showAlert. Both setters must be called after showAlert.
        noButton=(TextView)scope.findViewById(R.id.btn_no);
        yesButton=(TextView)scope.findViewById(R.id.btn_yes);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the dialog closes. It stays set for later alerts until
                // setYesButton replaces it.
                if(yesCallback!=null)yesCallback.onConfirm();
                dialog.dismiss();
            }
        });
        dialog = new AlertDialog.Builder(context).setView(scope).setCancelable(cancelable).show();
    }
    public static void setNoButtonText(String text){
        noButton.setText(text);
        noButton.setVisibility(View.VISIBLE);
    }
    public static void setYesButton(String text, ConfirmCallback callback){
        yesButton.setText(text);
        yesButton.setVisibility(View.VISIBLE);
        yesCallback=callback;
    }
    public interface ConfirmCallback{
        void onConfirm();
    }
}
