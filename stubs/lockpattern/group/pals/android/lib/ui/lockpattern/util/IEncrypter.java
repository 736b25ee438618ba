/*
 * This project's stand-in for the pattern-lock library's IEncrypter (the library is not served by
 * any registry); written from what this app's code calls.
 */
package group.pals.android.lib.ui.lockpattern.util;

import android.content.Context;

/**
 * Turns a pattern's SHA-1 string into the form that is stored.
 */
public interface IEncrypter {

    String encrypt(Context context, String patternSha1);
}
