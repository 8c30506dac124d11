/*
 * Holds a fixed rule set given to the constructor. validate checks length first. It then puts each
 * character in exactly one of five kinds in a single pass, and checks the rules in a fixed order.
 * It throws on the first failing rule, so only one message is ever reported. A null password
 * throws NullPointerException at the first length() call.
 */
package nl.selsato.app.util;

/**
 * Checks a password against a length range and up to five rules, each switched on by its flag.
 * validate throws an Exception whose message tells the user what is wrong.
 */
public class PasswordValidator {

    private int mMinLength;
    private int mMaxLength;
    private boolean mRequireUpperCase;
    private boolean mRequireLowerCase;
    private boolean mRequireDigit;
    private boolean mRequireSpecialChar;
    private boolean mForbidWhiteSpace;

    public PasswordValidator(int minLength, int maxLength, boolean requireUpperCase,
                             boolean requireLowerCase, boolean requireDigit,
                             boolean requireSpecialChar, boolean forbidWhiteSpace) {
        mMinLength = minLength;
        mMaxLength = maxLength;
        mRequireUpperCase = requireUpperCase;
        mRequireLowerCase = requireLowerCase;
        mRequireDigit = requireDigit;
        mRequireSpecialChar = requireSpecialChar;
        mForbidWhiteSpace = forbidWhiteSpace;
    }

    public void validate(String password) throws Exception {
        // Both bounds are inclusive: with 8 and 64, a password of 8 characters passes and one of 7
        // fails.
        if (password.length() < mMinLength || password.length() > mMaxLength) {
            throw new Exception("Password must be between " + mMinLength + " and " + mMaxLength + " characters long");
        }

        // Tell which kinds of characters the password holds
        boolean hasUpperCase = false, hasLowerCase = false, hasDigit = false;
        boolean hasSpecialChar = false, hasWhiteSpace = false;
        // Each character counts only for the first kind it matches, and anything that is not upper
        // case, lower case, a digit or white space counts as special, e.g. "!".
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isUpperCase(c)) {
                hasUpperCase = true;
            } else if (Character.isLowerCase(c)) {
                hasLowerCase = true;
            } else if (Character.isDigit(c)) {
                hasDigit = true;
            } else if (Character.isWhitespace(c)) {
                hasWhiteSpace = true;
            } else {
                hasSpecialChar = true;
            }
        }

        // The order decides the message: "study2day!" has lower case, a digit and "!", so it fails
        // here first with the upper-case message.
        if (mRequireUpperCase && !hasUpperCase) {
            throw new Exception("Password must contain at least one upper-case letter");
        }
        if (mRequireLowerCase && !hasLowerCase) {
            throw new Exception("Password must contain at least one lower-case letter");
        }
        if (mRequireDigit && !hasDigit) {
            throw new Exception("Password must contain at least one digit");
        }
        if (mRequireSpecialChar && !hasSpecialChar) {
            throw new Exception("Password must contain at least one special character");
        }
        if (mForbidWhiteSpace && hasWhiteSpace) {
            throw new Exception("Password must not contain white space");
        }
    }
}
