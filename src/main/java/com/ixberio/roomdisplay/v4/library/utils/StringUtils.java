/*
 * Static string helpers: an emptiness check that counts null as empty, and a conversion of an
 * email address's local part into a capitalized display name.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

public class StringUtils {
    private static final String TAG = "StringUtils";

    public static boolean isEmpty(String text) {
        try {
            if (text==null || text.length()==0 || text.equals("")) {
                return true;
            }
            return false;
        }
        catch(Throwable ex) {
            // Logged without a context; any throwable makes the text count as empty.
            InformationHandler.logException(null, TAG, "isEmpty", ex);
            return true;
        }

    }

    /**
     * Example: "first.last@host" splits into "first" and "last" and gives "First Last"; input
     * without "@" is returned unchanged.
     */
    public static String getNameFromEmail(String email) {

        String result = "";
        if(email.contains("@")) {
            String [] emailSegments = email.split("@");

            String words = emailSegments[0];
            if(words.contains(".")) {
                String [] name = words.split("\\.");

                for(String n : name) {
                    //Capitalize the first word and add to space
                    result += (Character.toString(n.charAt(0))).toUpperCase() + n.substring(1) + " ";
                }

                // Removes the trailing space added after the last word.
                result = result.substring(0, (result.length() - 1));
            } else {
                // Example: "admin@host" gives "Admin".
                result = Character.toString(words.charAt(0)).toUpperCase() + words.substring(1);
            }
        } else {
            result = email;
        }

        return result;
    }
}
