/*
 * Builds Lucene queries for video columns by overriding the base processToken. Six text columns
 * become wildcard or exact term queries, and duration becomes a long range capped at MAX_DURATION.
 * Every other column falls through to the base implementation.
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

public class VideoTokenParser extends TokenParser {
  public static final String TAG = VideoTokenParser.class.getSimpleName();

  public static final long MIN_DURATION=0;
  /**
   * This is 21,600,000 ms and is the upper end of every greater-than duration range, so a longer
   * video never matches one.
   */
  public static final long MAX_DURATION=6*60*60*1000;//6 hours


  /**
   * Returns null for a text column with an operator other than LIKE or EQUAL, and for duration
   * with LIKE.
   */
  @Override
  public Query processToken(DCMToken token, ArrayList<DCMQueryRunner.CategoryData> categoryList){
    Query atomicQuery=null;
    switch (DCMDocumentAllColumns.valueOf(token.getColumnName())) {
      case artist:
      case album:
      case description:
      case resolution:
      case language:
      case bucket:
        if (token.getTokenType() == DCMToken.TokenType.LIKE) {
          // LIKE passes the pattern unchanged, without the lowercasing the base applies to title,
          // named_location and user_tags.
          atomicQuery = new WildcardQuery(new Term(token.getColumnName(), token.getColumnArgument()));
        } else if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
          atomicQuery = new TermQuery(new Term(token.getColumnName(), token.getColumnArgument()));
        }
        break;

      case duration:
        if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
          long duration = Long.parseLong(token.getColumnArgument());
          atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), duration, duration, true, true);
        } else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN) {
          // For example, duration>60000 gives (60000, 21600000]. An argument at or above
          // MAX_DURATION gives a range that matches nothing.
          atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), Long.parseLong(token.getColumnArgument()), MAX_DURATION, false, true);
        } else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN_EQUAL) {
          atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), Long.parseLong(token.getColumnArgument()), MAX_DURATION,true, true);
        } else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN) {
          // Less-than ranges start at MIN_DURATION (0), inclusive, and exclude the argument.
          atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), MIN_DURATION, Long.parseLong(token.getColumnArgument()), true, false);
        } else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN_EQUAL) {
          atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), MIN_DURATION, Long.parseLong(token.getColumnArgument()), true, true);
        }
        break;

      default:
        // Columns not listed here go through the base switch; DCMQueryBuilder turns away names
        // that are no column before they reach this.
        atomicQuery = super.processToken(token,categoryList);
        break;
    }
    return atomicQuery;
  }
}
