/*
 * Turns one parsed message-search condition into a Lucene query. The address columns become
 * wildcard or exact term queries, and message_type becomes a single-value numeric range. Any other
 * column goes to the TokenParser base class.
 */
package com.sec.dcm.provider.db.tokenparser;

import com.sec.dcm.provider.db.DCMQueryRunner;
import com.sec.dcm.provider.dcmcolumns.DCMDocumentAllColumns;

import java.util.ArrayList;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public class MessageTokenParser extends TokenParser {

    public static final String TAG = MessageTokenParser.class.getSimpleName();

    @Override
    public Query processToken(DCMToken token, ArrayList<DCMQueryRunner.CategoryData> categoryList) {
        Query atomicQuery = null;
        // Java's valueOf throws for a column name that is not an enum constant, and for the null
        // name left by an invalid token.
        switch (DCMDocumentAllColumns.valueOf(token.getColumnName())) {
        case addr_from:
        case addr_to:
        case addr_cc:
        case addr_bcc:
            if (token.getTokenType() == DCMToken.TokenType.LIKE) {
                atomicQuery = new WildcardQuery(new Term(token.getColumnName(), token
                        .getColumnArgument()));
            } else if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
                atomicQuery = new TermQuery(new Term(token.getColumnName(), token
                        .getColumnArgument()));
            }
            break;

        case message_type:
            if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
                // Only EQUAL is handled here: "message_type = 2" becomes [2, 2]. Any other
                // operator leaves the result null. Integer.parseInt throws on a non-numeric
                // argument.
                int arg = Integer.parseInt(token.getColumnArgument());
                atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), arg, arg, true,
                        true);
            }
            break;

        default:
            // Columns that are not message-specific are handled by the base parser, which receives
            // the same categoryList.
            atomicQuery = super.processToken(token, categoryList);
            break;
        }

        return atomicQuery;
    }
}
