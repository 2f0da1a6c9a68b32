// Stand-in for the EasyPhotos library (the camera is a device): createCamera(...).start(code)
// starts the device's image-capture intent for result. The photos come back to the caller's
// onActivityResult as a list of Photo under RESULT_PHOTOS.
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class EasyPhotos {
    public static final String RESULT_PHOTOS = "keyOfEasyPhotosResult";

    public static Camera createCamera(Activity activity) {
        return new Camera(activity);
    }

    public static class Camera {
        private final Activity activity;

        Camera(Activity activity) {
            this.activity = activity;
        }

        /** The device's camera app needs no provider here. */
        public Camera setFileProviderAuthority(String authority) {
            return this;
        }

        public void start(int requestCode) {
            // Unlike the library's own activity, this starts capture directly.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
