/*
 * Lets the user crop a bitmap and routes the result by a type code set in show(): 10001 for the
 * profile icon, 10002 for a public photo, 10003 for a private photo. show() sets the crop mode,
 * title and maximum size for the type, then wires reset, preview, pick-again and save. Save runs
 * uploadCroppedImage, which sizes the output, crops asynchronously and, depending on the type,
 * uploads WEBP bytes, stores the icon locally or passes the bitmap to the public-photo popup.
 * show() must run before any button is used, since it assigns cropView, saveButton, cropType and
 * maxSize.
 */
package com.prinerio.Popups;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.volley.toolbox.Volley;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.prinerio.R;
import com.prinerio.components.compMe;
import com.prinerio.network.MultipartRequest;
import com.prinerio.util.FileStorage;
import com.prinerio.util.UserUtils;
import com.prinerio.util.NetworkErrors;
import com.prinerio.widgets.SnackbarHelper;
import com.prinerio.widgets.exHeader;
import com.prinerio.widgets.exImageRotator;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class popCrop extends LinearLayout {
  private int cropType;
  private int maxSize;
  private popCrop popupView = this;
  private PopupWindow popupWindow;
  private CropImageView cropView;
  private exImageRotator saveButton;

  private Bitmap sourceBitmap;

  public popCrop(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Sets the output size for the current type, then crops and hands the result to that type's
   * flow. The save button spins until the upload fails or the popup closes, and a tap while it
   * spins starts no new crop.
   */
  private void uploadCroppedImage() {
    // Format and quality are set before the synchronous crop below, which is used only to measure
    // the current selection.
    cropView.setCompressFormat(Bitmap.CompressFormat.JPEG);
    cropView.setCompressQuality(100);

    Bitmap cropped = cropView.getCroppedBitmap();
    // Both ratios are divided as ints before widening, so they are whole numbers: a 1400x700 crop
    // gives w2h 2 and is rejected, while 1399x700 gives 1 and passes.
    double w2h = cropped.getWidth() / cropped.getHeight();
    double h2w = cropped.getHeight() / cropped.getWidth();

    // The square icon only caps its width: an 800-wide crop is output at 500 and a 300-wide crop
    // stays 300. The other types must first pass the aspect limits, then fit within 700 on both
    // sides.
    if (cropType == 10001) {
      if (maxSize > cropped.getWidth())
        cropView.setOutputWidth(cropped.getWidth());
      else
        cropView.setOutputWidth(maxSize);
    } else {
      if (w2h >= 2) {
        SnackbarHelper.showAlert(popupView, "Your cropped image is too wide.");
        return;
      }

      if (h2w >= 2) {
        SnackbarHelper.showAlert(popupView, "Your cropped image is too narrow.");
        return;
      }

      cropView.setOutputMaxSize(maxSize, maxSize);
    }

    // Size setup and aspect alerts run before this busy check; only the crop and upload are
    // skipped while the button spins.
    if (!saveButton.isRotating()) {
      saveButton.setLoadingImage(R.drawable.ic_loader_black_24dp);

      // The bitmap passed to onSuccess is the final output; it shadows the measuring bitmap above.
      cropView.cropAsync(new CropCallback() {
        @Override public void onSuccess(Bitmap cropped) {
          switch (cropType) {
            case 10003:
              // Final so the anonymous request's getFileParams can read the compressed bytes when
              // Volley builds the request body.
              final ByteArrayOutputStream bos = new ByteArrayOutputStream();
              cropped.compress(Bitmap.CompressFormat.WEBP,
                      getContext().getResources().getInteger(R.integer.webp_compress_rate), bos);

              MultipartRequest request = new MultipartRequest(
                      "apiin/dd",
                      new Response.Listener<NetworkResponse>() {
                        @Override public void onResponse(NetworkResponse response) {
                          try {
                            String resStr = new String(response.data);
                            // The server's JSON goes to compMe for the private thumbnails; a reply
                            // that is not valid JSON stops the spinner and alerts instead of
                            // closing.
                            JSONObject resJson = new JSONObject(resStr);
                            compMe.getInstance().setPrivateThumbs(resJson);
                            popupWindow.dismiss();
                          } catch (JSONException e) {
                            saveButton.stopRotation();
                            SnackbarHelper.showAlert(popupView, "Failed to save your private photo.");
                          }
                        }
                      },
                      new Response.ErrorListener() {
                        @Override public void onErrorResponse(VolleyError error) {
                          saveButton.stopRotation();
                          NetworkErrors.showNetworkError(popupView, error);
                        }
                      }) {
                @Override protected Map<String, String> getParams() {
                  // The upload carries no form fields, only the file part.
                  return new HashMap<>();
                }

                @Override protected Map<String, FilePart> getFileParams() {
                  Map<String, FilePart> fileParts = new HashMap<>();


                  fileParts.put("avatar", new FilePart("photo.webp", bos.toByteArray(), "image/webp"));
                  return fileParts;
                }
              };

              Volley.newRequestQueue(getContext()).add(request);
              break;
            case 10002:
              // Public photos are not uploaded here: the bitmap goes to a newly inflated
              // popNewPubPhoto, attached to no parent, and this popup closes.
              popNewPubPhoto newPhotoPopup = (popNewPubPhoto) LayoutInflater.from(getContext())
                      .inflate(R.layout.pop_new_pub_photo, popupView, false);
              newPhotoPopup.showPhoto(cropped);

              popupWindow.dismiss();
              break;
            case 10001:
              // The icon is saved to local storage and flagged in the user's JSON before the
              // upload starts, so both writes happen whatever the server replies.
              FileStorage.saveBitmapAsync(cropped, "images/icons/", UserUtils.currentUsername);
              FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Icon", String.valueOf(true));

              final ByteArrayOutputStream bosIcon = new ByteArrayOutputStream();
              cropped.compress(Bitmap.CompressFormat.WEBP,
                      getContext().getResources().getInteger(R.integer.webp_compress_rate), bosIcon);

              MultipartRequest iconRequest = new MultipartRequest(
                      "apiin/de",
                      new Response.Listener<NetworkResponse>() {

                        @Override public void onResponse(NetworkResponse response) {
                          saveButton.stopRotation();
                          // Any successful reply counts as success; the body is not read and the
                          // cropped bitmap becomes the shown icon.
                          compMe.getInstance().setUserIcon(cropped);
                          popupWindow.dismiss();
                        }
                      },
                      new Response.ErrorListener() {
                        @Override public void onErrorResponse(VolleyError error) {
                          saveButton.stopRotation();
                          NetworkErrors.showNetworkError(popupView, error);
                        }
                      }) {
                @Override protected Map<String, String> getParams() {
                  return new HashMap<>();
                }

                @Override protected Map<String, FilePart> getFileParams() {
                  Map<String, FilePart> fileParts = new HashMap<>();

                  fileParts.put("avatar", new FilePart("photo.webp", bosIcon.toByteArray(), "image/webp"));
                  return fileParts;
                }
              };

              Volley.newRequestQueue(getContext()).add(iconRequest);
              break;
          }
        }

        @Override public void onError(Throwable throwable) {
          // A failed crop only stops the spinner, with no alert.
          saveButton.stopRotation();
        }
      });
    }
  }

  public void show(int type, Bitmap bitmap) {
    //Create a PopupWindow:
    cropType = type;
    popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

    exHeader headerBar = (exHeader) getChildAt(0);
    headerBar.getLeftDrawable().setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        popupWindow.dismiss();
      }
    });


    cropView = (CropImageView) findViewById(R.id.crop_image_source);
    // The type picks the crop mode, title and maxSize that uploadCroppedImage later uses.
    if (type == 10001) {
      cropView.setCropMode(CropImageView.CropMode.SQUARE);
      headerBar.setTitle("Upload My Profile Icon");
      maxSize = 500;
    } else if (type == 10003) {
      cropView.setCropMode(CropImageView.CropMode.FREE);
      headerBar.setTitle("Upload Private Photo");
      maxSize = 700;
    } else if (type == 10002) {
      cropView.setCropMode(CropImageView.CropMode.FREE);
      headerBar.setTitle("Upload Public Photo");
      maxSize = 700;
    } else {
      // unexpected crop request type
      popupWindow.dismiss();
    }

    // Kept so reset can restore the original after preview has replaced the displayed image.
    sourceBitmap = bitmap;

    cropView.setImageBitmap(sourceBitmap);

    findViewById(R.id.crop_btn_reset).setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        cropView.setImageBitmap(sourceBitmap);
      }
    });

    findViewById(R.id.crop_btn_preview).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Preview replaces the displayed image with the crop, so a later crop or save works on
        // that smaller image until reset; crop errors here are ignored.
        cropView.cropAsync(new CropCallback() {
          @Override public void onSuccess(Bitmap cropped) {
            cropView.setImageBitmap(cropped);
          }

          @Override public void onError(Throwable throwable) {

          }
        });
      }
    });

    findViewById(R.id.crop_btn_pick).setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // Reopens the source picker with the same type, so the whole flow restarts, then closes
        // this popup.
        popCropSelect selectPopup = (popCropSelect) LayoutInflater.from(getContext())
                .inflate(R.layout.pop_crop_select, popupView, false);
        selectPopup.show(cropType);
        popupWindow.dismiss();
      }
    });

    saveButton = (exImageRotator) findViewById(R.id.crop_btn_save);

    saveButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        uploadCroppedImage();
      }
    });
  }

}
