/*
 * Lets the user choose a photo from the gallery or the camera, then opens the crop popup with the
 * same type code. show() must be called on a view whose context is an Activity: it starts the
 * picker or camera through that Activity with request code 10005 or 10004. It also registers a
 * listener with ActivityResultHandler, where the result arrives. Each listener decodes the image
 * and calls onImageSelected, which opens popCrop and closes this window.
 */
package com.prinerio.Popups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.prinerio.R;
import com.prinerio.util.ActivityResultHandler;
import com.prinerio.widgets.exHeader;

import java.io.IOException;
import java.io.InputStream;

public class popCropSelect extends RelativeLayout {
  private popCropSelect popupView = this;
  private PopupWindow popupWindow;
  private Activity hostActivity;

  private int cropType;

  public popCropSelect(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void show(int type) {
    // Cast throws ClassCastException if the view was inflated with a non-Activity context.
    hostActivity = (Activity) getContext();
    cropType = type;
    //Create a PopupWindow:
    popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

    exHeader headerBar = (exHeader) getChildAt(0);
    headerBar.setTitle("Pick Your Photo");
    headerBar.getLeftDrawable().setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        popupWindow.dismiss();
      }
    });

    popupView.findViewById(R.id.btn_local).setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        Intent imagePickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The intent is launched only if some app can handle it; otherwise the tap does nothing.
        if (imagePickerIntent.resolveActivity(getContext().getPackageManager()) != null) {
          hostActivity.startActivityForResult(imagePickerIntent, 10005);
          ActivityResultHandler.setActivityResultListener(new ActivityResultHandler.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
              // Matching both the request code and RESULT_OK means a cancelled pick, or a result
              // meant for the camera listener, is ignored.
              if (requestCode == 10005 &&
                      resultCode == Activity.RESULT_OK) {

                Uri imageUri = data.getData();
                Bitmap selectedImage;

                // Try-with-resources closes the stream. decodeStream returns null for undecodable
                // data, which onImageSelected ignores, while an open failure is swallowed.
                try (InputStream imageStream = hostActivity.getContentResolver().openInputStream(imageUri)) {
                  selectedImage = BitmapFactory.decodeStream(imageStream);

                  onImageSelected(selectedImage);
                } catch (IOException e) {
                  // the picked image could not be opened
                }
              }
            }
          });
        }
      }
    });

    popupView.findViewById(R.id.btn_camera).setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {

        Intent callCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (callCameraIntent.resolveActivity(getContext().getPackageManager()) != null) {
          hostActivity.startActivityForResult(callCameraIntent, 10004);

          ActivityResultHandler.setActivityResultListener(new ActivityResultHandler.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
              if (requestCode == 10004 &&
                      resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                // Without an output URI, the platform camera returns only a small thumbnail bitmap
                // in the "data" extra.
                Bitmap selectedImage = (Bitmap) extras.get("data");

                onImageSelected(selectedImage);
              }
            }
          });
        }
      }
    });
  }

  public void onImageSelected(Bitmap bitmap) {
    // A null or empty bitmap leaves this popup open with nothing else happening.
    if (bitmap != null && bitmap.getByteCount() > 0) {
      popCrop cropPopup = (popCrop) LayoutInflater.from(getContext())
              .inflate(R.layout.pop_crop, popupView, false);
      cropPopup.show(cropType, bitmap);

      popupWindow.dismiss();
    }
  }

}
