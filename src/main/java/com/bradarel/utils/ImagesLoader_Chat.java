package com.bradarel.utils;

import android.content.Context;

/**
 * Loads the pictures of talk messages (local message files) into the chat rows, sampled to a
 * third of the screen width, the size a picture bubble takes.
 */
public class ImagesLoader_Chat extends ImagesLoader_Local {

    public ImagesLoader_Chat(Context context) {
        int side = context.getResources().getDisplayMetrics().widthPixels / 3;
        setImageSize(side, side);
    }
}
