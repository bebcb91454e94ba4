package com.lordetor.android.model;

/**
 * A photo that a picture cell of the server's layout names.
 */
public class PictureUrl {
}
