package cn.sdk.core.util.helper.api;

/**
 * Stand-in for an outside SDK's helper (not served by any registry): the app keeps one in a field
 * and calls none of its members.
 */
public interface Helper {
}
