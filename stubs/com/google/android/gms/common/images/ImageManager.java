// Stand-in for the Play services ImageManager: puts the image at a Uri into an ImageView.
package com.google.android.gms.common.images;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public class ImageManager {

    public static ImageManager create(Context context) {
        return new ImageManager();
    }

    public void loadImage(ImageView imageView, Uri uri) {
        imageView.setImageURI(uri);
    }
}
