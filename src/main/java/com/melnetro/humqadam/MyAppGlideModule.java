package com.melnetro.humqadam;

import android.content.Context;

import unnamed.mq;
import unnamed.ni;
import unnamed.oi;
import unnamed.ti;

public final class MyAppGlideModule extends mq {
    @Override
    public void b(Context context, ni glide, ti registry) {
    }

    @Override
    public void a(Context context, oi builder) {
    }

    @Override
    public boolean c() {
        return false;
    }
}
