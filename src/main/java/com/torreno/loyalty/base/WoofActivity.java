package com.torreno.loyalty.base;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import org.simple.eventbus.EventBus;

/**
 * Base screen: the content view from getLayoutId, ButterKnife's bindings, and the event bus
 * subscription for the screen's lifetime.
 */
public abstract class WoofActivity extends Activity {
    public abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Binding looks views up in the content view, so setContentView must come first.
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so no bus event reaches the screen once it is destroyed; every
        // subclass registers in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
