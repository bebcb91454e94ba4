package io.rong.imlib.model;

/**
 * Stand-in for RongCloud's message base type (the IM service is not served by any registry): a
 * message turns itself into the bytes that are sent.
 */
public abstract class MessageContent {

    public abstract byte[] encode();
}
