/*
 * Validates usernames and passwords against length and character rules, and checks or masks text
 * against a fixed word list. The two text checks share profanityWords but treat case differently.
 * containsNoProfanity uses plain, case-sensitive substring search, while maskProfanity matches
 * each entry as a case-insensitive regular expression.
 */
package com.prinerio.util;

import android.text.TextUtils;

import java.util.Objects;

public class ProfanityFilter {
    public static boolean isValidUsername(String username) {
        boolean valid = false;

        // Usernames must be 6 to 18 characters, using lowercase letters and digits only. "User12"
        // fails on the capital letter.
        if (!TextUtils.isEmpty(username) && username.length() >= 6 && username.length() <= 18) {
            for (char c : username.toCharArray()) {
                if ("abcdefghijklmnopqrstuvwxyz0123456789".indexOf(c) < 0) {
                    return valid;
                }
            }
            valid = true;
        }
        return valid;
    }

    public static boolean isValidPassword(String password) {
        boolean valid = false;

        // Passwords must be 6 to 20 characters, drawn from lowercase letters, digits, @, # and $.
        // Spaces are rejected, so "abc 123" fails.
        if (!TextUtils.isEmpty(password) && password.length() >= 6 && password.length() <= 20 && Objects.equals(password, password.trim())) {
            for (char c : password.toCharArray()) {
                if ("abcdefghijklmnopqrstuvwxyz0123456789@#$".indexOf(c) < 0) return valid;
            }
            valid = true;
        }
        return valid;
    }

    public static boolean containsNoProfanity(String text) {
        boolean isValid = false;
        // Empty or null text returns false, the same result as text that contains a listed word.
        if (!TextUtils.isEmpty(text)) {
            for (int i = 0; i < profanityWords.length; i++) {
                // Plain substring search, so a listed word inside a longer word also fails the
                // check.
                if (text.indexOf(profanityWords[i]) >= 0) {
                    return isValid;
                }
            }
            isValid = true;
        }
        return isValid;
    }

    public static String maskProfanity(String text) {
        String filteredText = "";

        if (!TextUtils.isEmpty(text)) {
            filteredText = text;
            for (int i = 0; i < profanityWords.length; i++) {
                // Every match is replaced by three asterisks regardless of case, so "Send Money"
                // becomes "Send ***". Each entry is used as a regex pattern.
                filteredText = filteredText.replaceAll("(?i)" + profanityWords[i], "***");
            }
        }

        return filteredText;
    }

    /**
     * Entries are substrings, not whole words. One entry starts with a space, so it only matches
     * after a space.
     */
    public static String[] profanityWords = {"amateur", "amatuer", "anal", "ass", "balls", "bestiality", "bitch", "boob", "blowjob",
            "booty", "busty", " butt", "bondage", "cam4", "cock", "cuckold", "cumshot", "cunt", "creampie",
            "deepthroat", "dick", "doggie", "ejaculation", "erotic", "fingering", "fuck", "gangbang", "genital",
            "granny", "hardcore", "handjob", "hand job", "hentai", "fisting", "horny", "intercourse", "kinky",
            "licking", "masturbat", "milf", "naked", "nigga", "nipple", "orgasm", "oral", "pennis", "penis", "porn",
            "prostit", "pussy", "pusssy", "pussies", "sex", "shaved", "slut", "spank", "suck", "teen", "tits",
            "xhamster", "vagina", "vulva", "money", "cash", "dollar", "dolar", "escort"};
}
