package com.selvolor.chat;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class ChatGroupFrag extends ChatBaseFrag {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Must be set before super.onViewCreated so the base class sets the view up in group mode.
        isGroup = true;
        super.onViewCreated(view, savedInstanceState);

        startService(CMD_LOAD_GROUP_MSG, null);
        startService(CMD_LOAD_SINGLE_MSG, null);
    }

}
