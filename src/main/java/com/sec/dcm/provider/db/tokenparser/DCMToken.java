package com.sec.dcm.provider.db.tokenparser;

import com.samsung.commons.Log;

/**
 * The Class DCMToken.
 */

public class DCMToken {

    /** The Constant TAG. */
    public static final String TAG = DCMToken.class.getSimpleName();

    /**
     * The Enum TokenType.
     */
    public enum TokenType {

        /** The LIKE. */
        LIKE("LIKE"),

        /** The EQUAL. */
        EQUAL("="),

        /** The GREATER_THAN. */
        GREATER_THAN(">"),

        /** The LESS_THAN. */
        LESS_THAN("<"),

        /** The GREATER_THAN_EQUAL. */
        GREATER_THAN_EQUAL(">="),

        /** The LESS_THAN_EQUAL. */
        LESS_THAN_EQUAL("<="),

        /** The AND. */
        AND("AND"),

        /** The OR. */
        OR("OR"),

        /** The OPEN_PARENTHESIS. */
        OPEN_PARENTHESIS("("),

        /** The CLOSE_PARENTHESIS. */
        CLOSE_PARENTHESIS(")");

        /** The cat_type. */
        String cat_type;

        /**
         * Instantiates a new token type.
         * 
         * @param type the type
         */
        TokenType(String type) {
            this.cat_type = type;
        }

        /**
         * Type.
         * 
         * @return the string
         */
        public String type() {
            return this.cat_type;
        }
    };

    /** The m column name. */
    private String mColumnName;

    /** The m column argument. */
    private String mColumnArgument;

    /** The m token type. */
    private TokenType mTokenType;

    /** The in valid token. */
    private boolean inValidToken = false;

    /**
     * Instantiates a new dCM token.
     * 
     * @param token the token
     * @param type the type
     */
    public DCMToken(String token, TokenType type) {
        // The type must be set before splitToken, which switches on it.
        this.mTokenType = type;
        splitToken(token);
    }

    /**
     * Split token.
     * 
     * @param token the token
     */
    private void splitToken(String token) {
        // eg: album LIKE "Album Name%"
        String[] select;
        // Only comparison types are split; AND, OR and parentheses keep a null column name and
        // argument yet still report valid.
        switch (mTokenType) {
        // (col1 LIKE 'val1%')
        case LIKE:
            // String.split drops trailing empty parts, so a token with nothing after the operator
            // gives fewer than two parts and is marked invalid, leaving the column name null.
            select = token.trim().split(TokenType.LIKE.type());
            if (select.length < 2) {
                inValidToken = true;
                break;
            }
            // Every case lowercases the column name, so it matches the column enum whatever its
            // case in the selection.
            mColumnName = select[0].trim().toLowerCase();

            // Skips past the first "LIKE" (four characters); the argument is everything after it,
            // not just select[1].
            mColumnArgument = token
                    .substring(token.indexOf(TokenType.LIKE.type()) + 4 /* LIKE */).trim();
            // Keeps only the second '/'-separated segment of such an argument.
            if (mColumnArgument.contains("profile/")) {
                mColumnArgument = mColumnArgument.split("/")[1];
            }
            // Only the first '%' becomes a Lucene '*' wildcard.
            mColumnArgument = mColumnArgument.replaceFirst("%", "*");
            // The final character, expected to be the closing quote, is always replaced by '*', so
            // every LIKE pattern ends in a wildcard.
            mColumnArgument = mColumnArgument
                    .substring(0, mColumnArgument.length() - 1 /* >' */) + "*";

            break;

        case GREATER_THAN:
            select = token.trim().split(TokenType.GREATER_THAN.type());
            if (select.length < 2) {
                inValidToken = true;
                break;
            }
            mColumnName = select[0].trim().toLowerCase();
            mColumnArgument = token.substring(token.indexOf(TokenType.GREATER_THAN.type()) + 1 /* > */)
                    .trim();

            break;
        case GREATER_THAN_EQUAL:
            select = token.trim().split(TokenType.GREATER_THAN_EQUAL.type());
            if (select.length < 2) {
                inValidToken = true;
                break;
            }
            mColumnName = select[0].trim().toLowerCase();
            mColumnArgument = token.substring(token.indexOf(TokenType.GREATER_THAN_EQUAL.type()) + 2 /* >= */)
                    .trim();

            break;

        case LESS_THAN:
            select = token.trim().split(TokenType.LESS_THAN.type());
            if (select.length < 2) {
                inValidToken = true;
                break;
            }
            mColumnName = select[0].trim().toLowerCase();

            mColumnArgument = token.substring(token.indexOf(TokenType.LESS_THAN.type()) + 1 /* < */)
                    .trim();

            break;
        case LESS_THAN_EQUAL:
            select = token.trim().split(TokenType.LESS_THAN_EQUAL.type());
            if (select.length < 2) {
                inValidToken = true;
                break;
            }
            mColumnName = select[0].trim().toLowerCase();

            mColumnArgument = token.substring(token.indexOf(TokenType.LESS_THAN_EQUAL.type()) + 2 /* <= */)
                    .trim();

            break;
        case EQUAL: // Duration="1200000"
            select = token.trim().split(TokenType.EQUAL.type());
            if (select.length < 2) {
                inValidToken = true;
                break;
            }
            mColumnName = select[0].trim().toLowerCase();
            // Cuts at the first '=', so an argument that itself contains '=' is kept whole.
            mColumnArgument = token
                    .substring(token.indexOf(TokenType.EQUAL.type()) + 1 /* = */).trim();
            break;
        default:
            Log.d(TAG, "Not splitting token:", mTokenType);
            break;
        }

    }

    /**
     * Gets the column name.
     * 
     * @return the column name
     */
    public String getColumnName() {
        return mColumnName;
    }

    /**
     * Gets the column argument.
     * 
     * @return the column argument
     */
    public String getColumnArgument() {
        return mColumnArgument;
    }

    /**
     * Gets the token type.
     * 
     * @return the token type
     */
    public TokenType getTokenType() {
        return mTokenType;
    }

    /**
     * Checks if is valid token.
     * 
     * @return true, if is valid token
     */
    public boolean isValidToken() {
        return !inValidToken;
    }
}
