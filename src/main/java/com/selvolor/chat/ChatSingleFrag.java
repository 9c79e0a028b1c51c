/*
 * Fragment for the single chat that asks the chat service for its message list once its view
 * exists.
 */
package com.selvolor.chat;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class ChatSingleFrag extends ChatBaseFrag {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startService(CMD_LOAD_SINGLE_MSG, null);
    }
}
