package com.zalsabex.kids;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be filled in.
public class AudioCacheSaver extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
