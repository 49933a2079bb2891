/*
 * Shared constants: the cover cache folder and characters stripped from cover file names.
 */
package com.zentanix.audio;

public class Constants {

    public static final String COVER_DIR = "VKPlayer/Cover";

    public static final String[] RESERVED_CHARS = {"|", "/", "?", "*", "\\", "<", ":", ">"};

}
