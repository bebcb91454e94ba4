package com.lordetor.android.utils;

import com.lordetor.android.R;

/**
 * The colours a home-grid tile of another module takes, one picked by the menu.
 */
public class ColorUtils {

    public static final int[] colorResIds = {R.color.wenjian, R.color.dongtai, R.color.genjin, R.color.kehu,
            R.color.shenpi, R.color.tongxunlu, R.color.xiaoxi, R.color.renwu, R.color.home_blue, R.color.tile_orange,
            R.color.tile_teal, R.color.tile_pink};
}
