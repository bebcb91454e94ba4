package com.lordetor.android.activity.rongcloud.message;

/** Shows a GoldAwardMessage in a conversation. */
public class GoldAwardTemplate extends TextMessageTemplate<GoldAwardMessage> {
}
