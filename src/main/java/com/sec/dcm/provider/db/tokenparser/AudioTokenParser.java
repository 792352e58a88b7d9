/*
 * Turns one parsed audio-search condition into a Lucene query. processToken looks up the token's
 * column name in DCMDocumentAllColumns and branches on it. Artist, album, genre and description
 * become wildcard or exact term queries. Year and duration become numeric range queries, with the
 * token's operator choosing the bounds and whether each end is inclusive. Any other column goes to
 * the TokenParser base class.
 */
package com.sec.dcm.provider.db.tokenparser;

import com.sec.dcm.provider.db.DCMQueryRunner;
import com.sec.dcm.provider.dcmcolumns.DCMDocumentAllColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public class AudioTokenParser extends TokenParser {
    public static final String TAG = AudioTokenParser.class.getSimpleName();

    /**
     * Lower bound used by the year LESS_THAN and LESS_THAN_EQUAL ranges, so "year < N" covers
     * every year from 0 up to N.
     */
    public static final int MIN_YEAR = 0;

    @Override
    public Query processToken(DCMToken token, ArrayList<DCMQueryRunner.CategoryData> categoryList) {
        Query atomicQuery = null;
        // DCMToken lowercases the column name, so it has to match an enum constant spelled in
        // lowercase. Java's valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for the null name left by an invalid token.
        switch (DCMDocumentAllColumns.valueOf(token.getColumnName())) {
        case artist:
        case album:
        case genre:
        case description:
            // For LIKE, DCMToken has already rewritten the argument's '%' into the '*' that
            // WildcardQuery understands. Operators other than LIKE and EQUAL leave atomicQuery
            // null.
            if (token.getTokenType() == DCMToken.TokenType.LIKE) {
                atomicQuery = new WildcardQuery(new Term(token.getColumnName(), token
                        .getColumnArgument()));
            } else if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
                atomicQuery = new TermQuery(new Term(token.getColumnName(), token
                        .getColumnArgument()));
            }
            break;

        case year:
            if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
                // EQUAL becomes a range that is one value wide, with both ends inclusive: "1999"
                // gives [1999, 1999]. Integer.parseInt throws NumberFormatException on a
                // non-numeric argument.
                int year = Integer.parseInt(token.getColumnArgument());
                atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), year, year,
                        true, true);
            } else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN) {
                // The upper bound is the current calendar year. With "year > 2000" this gives
                // (2000, current year]. A lower bound above the current year leaves the range
                // empty, so nothing matches.
                int maxYear = getMaxYear();
                atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), Integer
                        .parseInt(token.getColumnArgument()), maxYear, false, true);
            } else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN_EQUAL) {
                int maxYear = getMaxYear();
                atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), Integer
                        .parseInt(token.getColumnArgument()), maxYear, true, true);
            } else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN) {
                // With "year < 1990" this gives [0, 1990), because the upper end is exclusive.
                atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), MIN_YEAR, Integer
                        .parseInt(token.getColumnArgument()), true, false);
            } else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN_EQUAL) {
                atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), MIN_YEAR, Integer
                        .parseInt(token.getColumnArgument()), true, true);
            }
            break;

        case duration:
            if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
                // EQUAL parses the argument as an int and widens it to long, so "1200000" gives
                // [1200000, 1200000].
                long arg = Integer.parseInt(token.getColumnArgument());
                atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), arg, arg, true,
                        true);
            } else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN) {
                // Greater-than durations have no natural ceiling, so Long.MAX_VALUE acts as the
                // open upper end.
                atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), Long
                        .parseLong(token.getColumnArgument()), Long.MAX_VALUE, false, true);
            } else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN_EQUAL) {
                atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), Long
                        .parseLong(token.getColumnArgument()), Long.MAX_VALUE, true, true);
            } else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN) {
                // Less-than durations start at 0L, so a negative duration never matches.
                atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), 0L,
                        Long.parseLong(token.getColumnArgument()), true, false);
            } else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN_EQUAL) {
                atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), 0L,
                        Long.parseLong(token.getColumnArgument()), true, true);
            }
            break;

        default:
            // Columns that are not audio-specific are handled by the base parser, which receives
            // the same categoryList.
            atomicQuery = super.processToken(token, categoryList);
            break;
        }

        // Null when the column is audio-specific but its operator is not one of the handled types.
        return atomicQuery;
    }

    /**
     * @return the current calendar year
     */
    private int getMaxYear() {
        // Calendar.getInstance uses the default time zone, so the year is taken on the device's
        // clock and can differ around New Year.
        Calendar c = Calendar.getInstance();
        Date dt = new Date();
        c.setTime(dt);
        return c.get(Calendar.YEAR);
    }
}
