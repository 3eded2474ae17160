/*
 * Reads the stored login from CredentialsProvider and returns it as a UserCredentials pair, after
 * decrypting the password with AES under CREDENTIALS_KEY. Only the first row is used, and null is
 * returned when the provider has no row, so callers must check the result before reading its
 * fields.
 */
package com.calviria.sociomall.utils.login;

import android.content.Context;
import android.database.Cursor;

import com.calviria.sociomall.providers.CredentialsProvider;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class hold some helpers as for knowing if we have the user credentials
 * available or not.
 */
public class AuthenticationController {

    protected static final String[] PARENT_ID_COL = new String[] { "parent_id"};

    public static final SecretKeySpec CREDENTIALS_KEY = new SecretKeySpec(new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0}, "AES");

    public static class UserCredentials {
        public final String username;
        public final String password;

        public UserCredentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    public static final UserCredentials getUserCredentials(Context context) throws GeneralSecurityException, UnsupportedEncodingException {
        // With a null projection, column 0 is read as the username and column 1 as the encrypted
        // password blob, so the provider's default column order must match.
        Cursor c = context.getContentResolver().query(CredentialsProvider.CONTENT_URI, null, null, null, null);
        try {
            if (c.moveToNext()) {
                String username = c.getString(0);
                byte[] blob = c.getBlob(1);
                Cipher dec = Cipher.getInstance("AES");
                dec.init(Cipher.DECRYPT_MODE, CREDENTIALS_KEY);
                // doFinal throws a GeneralSecurityException subclass if the blob was not encrypted
                // under this key, and the finally block still closes the cursor.
                byte[] decrypted = dec.doFinal(blob);
                String password = new String(decrypted, "UTF-8");
                return new UserCredentials(username, password);
            }
            return null;
        }
        finally {
            c.close();
        }
    }
}
