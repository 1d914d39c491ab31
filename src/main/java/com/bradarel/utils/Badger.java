package com.bradarel.utils;

import android.content.Context;

import java.util.EnumMap;
import java.util.Map;

/**
 * 桌面角标: 各类未读数之和, 由 {@link NotificationUtils.Badger} 发给桌面.
 */
public final class Badger {
    /** 未读数的种类. */
    public enum type {
        message
    }

    private static final Badger instance = new Badger();
    private final Map<type, Integer> counts = new EnumMap<>(type.class);

    private Badger() {
    }

    public static Badger instance() {
        return instance;
    }

    /** 记下一类的未读数. */
    public synchronized Badger put(type type, int count) {
        counts.put(type, Math.max(count, 0));
        return this;
    }

    /** 把各类之和显示到角标上. */
    public synchronized void send(Context context) {
        int total = 0;
        for (int count : counts.values()) total += count;
        NotificationUtils.Badger.newInstance(context).push(total);
    }
}
