package cn.sdk.core.util.factory;

import cn.sdk.core.util.helper.api.Helper;

/**
 * Stand-in for an outside SDK's helper factory (not served by any registry): makes the helper.
 */
public class HelperFactory {

    public static Helper create() {
        return new Helper() {
        };
    }
}
