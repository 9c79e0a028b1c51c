package com.selvolor.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.selvolor.R;
import com.selvolor.player.PlayStatus;

/**
 * Shows a player page's album art (the rotating disc) and its play/pause indicator.
 */
public class ImgUtils {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static final RequestOptions sOptions = new RequestOptions()
            .placeholder(R.drawable.def)
            .error(R.drawable.def)
            .circleCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL);

    /**
     * page 0 is the phone, 1 the device. Always posted to the UI thread, so the state is read
     * after the service has finished updating it; ivPd may be null.
     */
    public static void setImage(final Activity act, final int page, final PlayStatus status,
                                final ImageView ivAlbum, final ImageView ivPd) {
        if (act == null || status == null)
            return;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (act.isFinishing() || act.isDestroyed())
                    return;
                if (ivPd != null)
                    ivPd.setImageResource(status.isPlaying ? R.drawable.pause : R.drawable.play);
                if (ivAlbum != null) {
                    if (TextUtils.isEmpty(status.url)) {
                        Glide.with(act).clear(ivAlbum);
                        ivAlbum.setImageResource(R.drawable.def);
                    } else {
                        Glide.with(act).load(status.url).apply(sOptions).into(ivAlbum);
                    }
                }
            }
        });
    }
}
