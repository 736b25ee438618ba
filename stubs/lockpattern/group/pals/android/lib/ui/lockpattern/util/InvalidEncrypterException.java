/*
 * This project's stand-in for the pattern-lock library's InvalidEncrypterException (the library
 * is not served by any registry); written from what this app's code calls.
 */
package group.pals.android.lib.ui.lockpattern.util;

/**
 * Thrown when an encrypter cannot be used.
 */
public class InvalidEncrypterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidEncrypterException() {
        super();
    }
}
