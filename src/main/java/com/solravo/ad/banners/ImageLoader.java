/*
 * Turns a path or URL string into a Uri and loads it into a Fresco DraweeView. parseUri leaves
 * network URIs alone and turns everything else into a file: URI. display sets an optional
 * placeholder and asks for progressive rendering of network JPEGs. For local files it has Fresco
 * decode at a size taken from the view, its parent or defaultSize. getExtension feeds isJpeg.
 */
package com.solravo.ad.banners;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class ImageLoader {

    /**
     * Edge in pixels, used for both width and height of a local decode when no positive layout
     * size is found; it can be changed per instance.
     */
    public int defaultSize = 1024;

    /**
     * Examples: "ads/a.png" becomes "file:/ads/a.png", "/sdcard/a.png" becomes
     * "file:/sdcard/a.png", and a network URL is returned as parsed. Null or empty input gives
     * null.
     */
    public static Uri parseUri(String sUri) {
        if (TextUtils.isEmpty(sUri)) {
            return null;
        }
        Uri uri = Uri.parse(sUri);
        // anything that is not a network uri is treated as a local file path
        if (!UriUtil.isNetworkUri(uri)) {
            // The added leading slash keeps the result an absolute file path.
            if (!sUri.startsWith("/")) {
                sUri = "/" + sUri;
            }
            uri = Uri.parse("file:" + sUri);
        }
        return uri;
    }

    public void display(String url, DraweeView imageView, int placeHolder) {
        Uri uri = parseUri(url);
        // placeholder
        if (imageView.getHierarchy() != null && placeHolder != 0) {
            if (imageView.getHierarchy() instanceof GenericDraweeHierarchy) {
                ((GenericDraweeHierarchy) imageView.getHierarchy()).setPlaceholderImage(placeHolder);
            }
        }
        if (uri == null) {
            return;
        }
        Log.d("ImagePagerAdapter", "image URI = " + uri.toString());
        // use ResizeOptions for local files only
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        if (UriUtil.isNetworkUri(uri)) {
            requestBuilder.setProgressiveRenderingEnabled(isJpeg(uri.toString()));
        } else {
            int width = 0;
            int height = 0;
            // MATCH_PARENT and WRAP_CONTENT are negative, so those views fall back to the parent's
            // layout size; the parent is cast to ViewGroup.
            if (imageView.getLayoutParams().width <= 0) {
                ViewParent parent = imageView.getParent();
                ViewGroup.LayoutParams layoutParams = ((ViewGroup) parent).getLayoutParams();
                if (layoutParams != null) {
                    width = layoutParams.width;
                    height = layoutParams.height;
                }
            } else {
                width = imageView.getLayoutParams().width;
                height = imageView.getLayoutParams().height;
            }
            // For example, a parent sized 800 by WRAP_CONTENT gives a 1024 by 1024 request.
            if (width <= 0 || height <= 0) {
                width = defaultSize;
                height = width;
            }
            requestBuilder.setResizeOptions(
                    new ResizeOptions(
                            width, height)
            );
        }
        // Passing the old controller lets Fresco reuse it for the new request.
        imageView.setController(
                Fresco.newDraweeControllerBuilder().setImageRequest(requestBuilder.build())
                        .setOldController(imageView.getController()).setAutoPlayAnimations(true).build());
    }

    public boolean isJpeg(String path) {
        String ext = getExtension(path);
        return ext.equals(".jpg") || ext.equals(".jpeg");
    }

    public String getExtension(String path) {
        if (path.contains("?")) {
            path = path.substring(0, path.indexOf("?"));
        }
        if (path.contains(".")) {
            return path.substring(path.lastIndexOf("."));
        }
        return path;
    }
}
