/*
 * Fixed external-storage directory paths; each ends in a slash, so callers append file names
 * directly.
 */
package com.landeza.voicemorpher;

import android.os.Environment;

public final class AppPaths {


/**
 * Absolute path of application directory.
 */
public final static String appDir = Environment.getExternalStorageDirectory()
.getPath() + "/VoiceChangerPro/";


public final static String rawDir = Environment.getExternalStorageDirectory()
.getPath() + "/VoiceChangerPro/raw/";
}
