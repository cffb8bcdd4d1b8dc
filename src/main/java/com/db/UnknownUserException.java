/*
 * Checked exception whose fixed message reports a wrong username or password.
 */
package com.db;

public class UnknownUserException extends Exception {
    private static final long serialVersionUID = 7808657061933191038L;

    public UnknownUserException() {
        super("Pogrešno korisničko ime ili password!");
    }
}
