package com.baidu.trace.model;

/**
 * Stand-in for a message the Baidu track service pushes (not served by any registry); none is
 * pushed.
 */
public class PushMessage {
}
