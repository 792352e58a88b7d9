/*
 * Turns one parsed text-document search condition into a Lucene query. The descriptive string
 * columns (bucket, language, author, format, creator) become wildcard or exact term queries.
 * page_count and word_count become integer range queries, with bounds chosen from the comparison
 * operator. Any other column goes to the TokenParser base class.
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

public class TextTokenParser extends TokenParser {

    /** The Constant TAG. */
    public static final String TAG = TextTokenParser.class.getSimpleName();

    @Override
    public Query processToken(DCMToken token, ArrayList<DCMQueryRunner.CategoryData> categoryList) {
        Query atomicQuery = null;
        // Java's valueOf throws for a column name that is not an enum constant, and for an invalid
        // token's null name.
        switch (DCMDocumentAllColumns.valueOf(token.getColumnName())) {
        case bucket:
        case language:
        case author:
        case format:
        case creator:
            // The LIKE argument arrives from DCMToken with '%' already rewritten as '*'. Operators
            // other than LIKE and EQUAL give null.
            if (token.getTokenType() == DCMToken.TokenType.LIKE) {
                atomicQuery = new WildcardQuery(new Term(token.getColumnName(), token
                        .getColumnArgument()));
            } else if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
                atomicQuery = new TermQuery(new Term(token.getColumnName(), token
                        .getColumnArgument()));
            }
            break;

        case page_count:
        case word_count:
            if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
                // EQUAL makes a one-value range: "page_count = 10" gives [10, 10].
                int arg = Integer.parseInt(token.getColumnArgument());
                atomicQuery = NumericRangeQuery
                        .newIntRange(token.getColumnName(), arg, arg, true, true);
            } else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN) {
                // Greater-than counts have no ceiling, so Integer.MAX_VALUE is the open upper end:
                // "> 10" gives (10, MAX].
                atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), Integer
                        .parseInt(token.getColumnArgument()), Integer.MAX_VALUE, false, true);
            } else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN_EQUAL) {
                atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), Integer
                        .parseInt(token.getColumnArgument()), Integer.MAX_VALUE, true, true);
            } else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN) {
                // Less-than counts start at 0: "< 100" gives [0, 100), and "<= 100" gives [0,
                // 100].
                atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), 0, Integer
                        .parseInt(token.getColumnArgument()), true, false);
            } else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN_EQUAL) {
                atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), 0, Integer
                        .parseInt(token.getColumnArgument()), true, true);
            }
            break;
        default:
            // Columns that are not text-specific are handled by the base parser, which receives
            // the same categoryList.
            atomicQuery = super.processToken(token, categoryList);
            break;
        }

        return atomicQuery;
    }
}
