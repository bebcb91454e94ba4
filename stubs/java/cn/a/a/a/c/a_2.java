package cn.a.a.a.c;

import cn.a.a.a.b.a.b;

/** The code's name for where the image loader's one cache is had (see {@link b}). */
public class a_2 {

    private static final b cache = new b();

    public static b a() {
        return cache;
    }
}
