/*
 * Turns an SQL-style selection string into Lucene queries in two stages. The static Tokenizer cuts
 * the text into comparison and operator tokens and reorders them into postfix, so each AND or OR
 * comes after both of its operands. processToken then maps one comparison token to one Lucene
 * query, chosen by its column and operator. When given a list, processToken also appends the facet
 * categories it matched, so the list collects the categories a query touched.
 * tokenizeCategoryClause separately reads a clause made only of category_type tests into category
 * entries, and subclasses override processToken for their own columns while deferring to this one
 * for the rest.
 */
package com.sec.dcm.provider.db.tokenparser;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.sec.dcm.provider.db.DCMQueryRunner;
import com.sec.dcm.provider.db.tokenparser.DCMToken.TokenType;
import com.sec.dcm.provider.dcmcolumns.DCMCategoryColumns;
import com.sec.dcm.provider.dcmcolumns.DCMDocumentAllColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Stack;

import org.apache.lucene.facet.params.FacetIndexingParams;
import org.apache.lucene.facet.search.DrillDownQuery;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public abstract class TokenParser {
  public static final String TAG = TokenParser.class.getSimpleName();

  /**
   * Inclusive lower bound for less-than ranges on date, modification_date and file_size, so
   * date<5000 becomes the range [0, 5000).
   */
  public static final long MIN_CREATION_DATE=0;

  public static class Tokenizer {

    /**
     * Returns the tokens in postfix order, or null when the conversion throws, for example when a
     * ')' finds no '(' on the stack. A null selection fails the precondition with
     * NullPointerException instead.
     */
    public static ArrayList<DCMToken> tokenize(String selection) {

      Preconditions.checkNotNull(selection, "Selection is null");
      Log.d(TAG, "Query :", selection);

      ArrayList<DCMToken> tokenList = tokenizeSelectionClause(selection);
      ArrayList<DCMToken> postfixTokenList = null;
      try {
        postfixTokenList = convertToPostfix(tokenList);
      } catch (Exception e) {
        Log.e(TAG, "Invalid SQL Selection Clause Exception");
      }
      return postfixTokenList;
    }

    /**
     * A null selection yields all six categories. A clause containing " AND ", a part that tests
     * another column, or an unknown category name yields null rather than a partial list.
     * Otherwise there is one entry per OR part, in the order the parts appear.
     */
    public static ArrayList<DCMQueryRunner.CategoryData> tokenizeCategoryClause(String selection){

      ArrayList<DCMQueryRunner.CategoryData> categoryList=new ArrayList<DCMQueryRunner.CategoryData>();
      if(selection!=null){
        if(selection.contains(" AND ")){
          return null;
        }
        else{
          // The split is on " OR " with spaces and in that case only, so "category_type=A or
          // category_type=B" stays one part, whose value "A or category_type" matches no name and
          // returns null.
          String eachSelection[]=selection.split(" OR ");
          for(String select:eachSelection){
            String selectTokens[]=select.split("=");
            // The column name is compared ignoring case and surrounding spaces. Only the text
            // between the first and second '=' is read as the value.
            if(!selectTokens[0].trim().equalsIgnoreCase("category_type")){
              return null;
            }
            // Values are matched ignoring case, and a repeated value adds a repeated entry.
            String categoryName=selectTokens[1].trim();
            if(categoryName.equalsIgnoreCase(DCMCategoryColumns.DCMCategoryType.CATEGORY_NAMED_LOCATION.type())){
              categoryList.add(new DCMQueryRunner.CategoryData("root_named_location", DCMCategoryColumns.DCMCategoryType.CATEGORY_NAMED_LOCATION));
            } else if(categoryName.equalsIgnoreCase(DCMCategoryColumns.DCMCategoryType.CATEGORY_PERSON_NAME.type())){
              categoryList.add(new DCMQueryRunner.CategoryData("root_person", DCMCategoryColumns.DCMCategoryType.CATEGORY_PERSON_NAME));
            } else if(categoryName.equalsIgnoreCase(DCMCategoryColumns.DCMCategoryType.CATEGORY_CALENDAR_EVENT.type())){
              categoryList.add(new DCMQueryRunner.CategoryData("root_calendar_event", DCMCategoryColumns.DCMCategoryType.CATEGORY_CALENDAR_EVENT));
            } else if(categoryName.equalsIgnoreCase(DCMCategoryColumns.DCMCategoryType.CATEGORY_USER_TAG.type())){
              categoryList.add(new DCMQueryRunner.CategoryData("root_user_tag", DCMCategoryColumns.DCMCategoryType.CATEGORY_USER_TAG));
            } else if(categoryName.equalsIgnoreCase(DCMCategoryColumns.DCMCategoryType.CATEGORY_SCENE_TYPE.type())){
              categoryList.add(new DCMQueryRunner.CategoryData("root_scene_type", DCMCategoryColumns.DCMCategoryType.CATEGORY_SCENE_TYPE));
            } else if(categoryName.equalsIgnoreCase(DCMCategoryColumns.DCMCategoryType.CATEGORY_SUBSCENE_TYPE.type())){
              categoryList.add(new DCMQueryRunner.CategoryData("root_subscene_type", DCMCategoryColumns.DCMCategoryType.CATEGORY_SUBSCENE_TYPE));
            } else{
              return null;
            }
          }
        }
      }
      else{
        // With no clause, every category is returned in this fixed order.
        categoryList.add(new DCMQueryRunner.CategoryData("root_named_location", DCMCategoryColumns.DCMCategoryType.CATEGORY_NAMED_LOCATION));
        categoryList.add(new DCMQueryRunner.CategoryData("root_person", DCMCategoryColumns.DCMCategoryType.CATEGORY_PERSON_NAME));
        categoryList.add(new DCMQueryRunner.CategoryData("root_calendar_event", DCMCategoryColumns.DCMCategoryType.CATEGORY_CALENDAR_EVENT));
        categoryList.add(new DCMQueryRunner.CategoryData("root_user_tag", DCMCategoryColumns.DCMCategoryType.CATEGORY_USER_TAG));
        categoryList.add(new DCMQueryRunner.CategoryData("root_scene_type", DCMCategoryColumns.DCMCategoryType.CATEGORY_SCENE_TYPE));
        categoryList.add(new DCMQueryRunner.CategoryData("root_subscene_type", DCMCategoryColumns.DCMCategoryType.CATEGORY_SUBSCENE_TYPE));
      }
      return categoryList;

    }
    /**
     * Scans the rewritten string left to right. Spaces are skipped, each of '(', ')', '+' and '|'
     * becomes a one-character token, and any other run up to the next of those four becomes one
     * comparison token. For example, title='a' AND date>5 is rewritten to title='a' + date>5 and
     * yields 'title=a ' (EQUAL), '+' (AND) and 'date>5' (GREATER_THAN).
     */
    public static ArrayList<DCMToken> tokenizeSelectionClause(String selection) {
      int index = 0;
      TokenType tokenType = null;
      ArrayList<DCMToken> tokenList = new ArrayList<DCMToken>();

      // Escape literal '+' and '|', then replace AND/OR outside quoted values by '+' and '|'
      String s = selection;
      // Inside a quoted value the scanner keeps the character after a backslash and drops the
      // backslash, so a '+' or '|' escaped there comes out as the plain character.
      s = s.replaceAll("\\+", "\\\\\\+");
      s = s.replaceAll("\\|", "\\\\\\|");
      // Only an AND or OR whose following quotes pair up lies outside quoted values, so
      // "title='a AND b'" keeps its AND; inside quotes a backslash escapes the next character, as
      // in the scan below.
      s = s.replaceAll("AND(?=[^']*+(?:'(?:[^'\\\\]|\\\\.)*+'[^']*+)*+$)", "+");
      s = s.replaceAll("OR(?=[^']*+(?:'(?:[^'\\\\]|\\\\.)*+'[^']*+)*+$)", "|");

      while (index < s.length()) {
        switch (s.charAt(index)) {
        case ' ':
          index++;
          continue;
        case '(': {
          char ch[] = {s.charAt(index)};
          String token = new String(ch);
          tokenType = TokenType.OPEN_PARENTHESIS;
          tokenList.add(new DCMToken(token, tokenType));
          index++;
          continue;
        }
        case ')': {
          char ch[] = {s.charAt(index)};
          String token = new String(ch);
          tokenType = TokenType.CLOSE_PARENTHESIS;
          tokenList.add(new DCMToken(token, tokenType));
          index++;
          continue;
        }
        case '+': {
          char ch[] = {s.charAt(index)};
          String token = new String(ch);
          tokenType = TokenType.AND;
          tokenList.add(new DCMToken(token, tokenType));
          index++;
          continue;
        }
        case '|': {
          char ch[] = {s.charAt(index)};
          String token = new String(ch);
          tokenType = TokenType.OR;
          tokenList.add(new DCMToken(token, tokenType));
          index++;
          continue;
        }
        default:

          // Two passes go over the same run. The first counts the characters the token will hold
          // so that ch can be sized exactly, and the second copies them. Both passes must move
          // index and cnt the same way, dropping quotes and keeping only the character after a
          // backslash.
          int prevIndex = index;
          int cnt = 0;
          while (index < s.length() && s.charAt(index) != '(' && s.charAt(index) != ')'
              && s.charAt(index) != '+' && s.charAt(index) != '|') {
            // Inside quotes, '(', ')', '+' and '|' are read as text. The loop stops at the closing
            // quote, or at the last character when no quote closes, and the index++ after it steps
            // past that quote.
            if (s.charAt(index) == '\'') {
              while (index < s.length() - 1) {
                index++;
                if (s.charAt(index) == '\'')
                  break;
                if (s.charAt(index) == '\\')
                  index++;
                cnt++;
              }
              index++;
              continue;
            } else {
              index++;
              cnt++;
            }
          }
          char ch[] = new char[cnt];
          index = prevIndex;
          cnt = 0;
          while (index < s.length() && s.charAt(index) != '(' && s.charAt(index) != ')'
              && s.charAt(index) != '+' && s.charAt(index) != '|') {
            if (s.charAt(index) == '\'') {
              while (index < s.length() - 1) {
                index++;
                if (s.charAt(index) == '\'')
                  break;
                if (s.charAt(index) == '\\') {
                  ch[cnt] = s.charAt(index + 1);
                  index++;
                } else {
                  ch[cnt] = s.charAt(index);
                }
                cnt++;
              }
              index++;
              continue;
            } else {
              ch[cnt] = s.charAt(index);
              // The operator character sets the token type. A two-character >= or <= also copies
              // its '=' here and skips it, so that '=' is never taken as EQUAL on its own.
              if (s.charAt(index) == '=') {
                tokenType = TokenType.EQUAL;
              } else if ((s.charAt(index) == '>') && (s.charAt(index + 1) != '=')) {
                tokenType = TokenType.GREATER_THAN;
              } else if ((s.charAt(index) == '>') && (s.charAt(index + 1) == '=')) {
                tokenType = TokenType.GREATER_THAN_EQUAL;
                index++;
                cnt++;
                ch[cnt] = s.charAt(index);
              } else if ((s.charAt(index) == '<') && (s.charAt(index + 1) != '=')) {
                tokenType = TokenType.LESS_THAN;
              } else if ((s.charAt(index) == '<') && (s.charAt(index + 1) == '=')) {
                tokenType = TokenType.LESS_THAN_EQUAL;
                index++;
                cnt++;
                ch[cnt] = s.charAt(index);
              }
              index++;
              cnt++;
            }
          }
          String token = new String(ch);
          // LIKE is recognised by substring after the scan, in the text before any quoted value,
          // so it overrides any comparison type set above.
          if (s.substring(prevIndex, index).split("'", 2)[0].contains(TokenType.LIKE.type())) {
            tokenType = TokenType.LIKE;
          }

          if (tokenType != null)
            tokenList.add(new DCMToken(token, tokenType));
          // This break leaves the switch but not the while. Index already sits on the delimiter
          // that ended the run, so the next pass of the loop handles it.
          break;
        }
      }

      return tokenList;
    }

    /**
     * Converts the infix list to postfix with an operator stack. Comparisons go straight to the
     * output, '(' waits on the stack, and AND and OR pop operators of equal or higher priority
     * before they are pushed. For example, a + (b | c) gives a b c | +.
     */
    private static ArrayList<DCMToken> convertToPostfix(ArrayList<DCMToken> infixTokenList) throws Exception {
      ArrayList<DCMToken> postfixTokenList = new ArrayList<DCMToken>();
      Stack<DCMToken> tokenStack = new Stack<DCMToken>();
      Iterator<DCMToken> tokenIt = infixTokenList.iterator();
      Exception e = new Exception("Invalid Query");

      while (tokenIt.hasNext()) {
        DCMToken token = tokenIt.next();
        if(token.getTokenType()==TokenType.EQUAL
          ||token.getTokenType()==TokenType.LIKE
          ||token.getTokenType()==TokenType.GREATER_THAN
          ||token.getTokenType()==TokenType.LESS_THAN
          ||token.getTokenType()==TokenType.GREATER_THAN_EQUAL
          ||token.getTokenType()==TokenType.LESS_THAN_EQUAL)

        {
          postfixTokenList.add(token);
        }
        else if(token.getTokenType()==TokenType.OPEN_PARENTHESIS) {
          tokenStack.push(token);
        }
        else if(token.getTokenType()==TokenType.AND ||token.getTokenType()==TokenType.OR) {
          if (tokenStack.isEmpty()) {
            tokenStack.push(token);
            continue;
          }
          DCMToken stackTop = tokenStack.peek();
          if(token.getTokenType()==TokenType.AND && token.getTokenType()==TokenType.OR) {
            System.out.println("\nInvalid expression!!");
            throw e;
          } else if(token.getTokenType()==TokenType.OR && token.getTokenType()==TokenType.AND) {
            System.out.println("\nInvalid expression!!");
            throw e;
          }

          // AND and OR share priority 1, so an earlier one on the stack is output before a new one
          // is pushed, which groups them left to right. A '(' has priority 0 and stops the
          // popping. For example, a + b | c gives a b + c |.
          while (priority(stackTop) >= priority(token)) {
            postfixTokenList.add(tokenStack.pop());
            if (tokenStack.isEmpty())
              break;
            stackTop = tokenStack.peek();
          }
          tokenStack.push(token);
        }
        else if(token.getTokenType()==TokenType.CLOSE_PARENTHESIS) {
          // Pops operators to the output down to the matching '(', which is dropped. With no '('
          // on the stack, pop throws and tokenize returns null.
          DCMToken top;
          while (true) {
            top = tokenStack.pop();
            if (top.getTokenType()==TokenType.OPEN_PARENTHESIS) {
              break;
            }
            postfixTokenList.add(top);
          }
        }
      }
      // Operators still on the stack are output in last-in, first-out order.
      while (!tokenStack.isEmpty()) {
        postfixTokenList.add(tokenStack.pop());
      }
      return postfixTokenList;
    }

    /**
     * Any token type other than these four ranks -1.
     */
    private static int priority(DCMToken token) {
      int priority = -1;
      if(token.getTokenType()==TokenType.AND || token.getTokenType()==TokenType.OR) {
        priority = 1;
      }
      else if(token.getTokenType()==TokenType.OPEN_PARENTHESIS || token.getTokenType()==TokenType.CLOSE_PARENTHESIS) {
        priority = 0;
      }
      return priority;
    }
  }

  /**
   * Returns 23:59:59.000 of today in the default time zone.
   */
  private long getMidNightTimeInMS(){
    Calendar c = Calendar.getInstance();
    Date now = new Date();
    c.setTime(now);
    c.set(Calendar.HOUR_OF_DAY, 23);
    c.set(Calendar.MINUTE, 59);
    c.set(Calendar.SECOND, 59);
    c.set(Calendar.MILLISECOND, 000);
    return c.getTimeInMillis();
  }

  /**
   * Builds one query from a comparison token by its column and then its operator. A column and
   * operator pair with no branch leaves the result null. Enum valueOf throws
   * IllegalArgumentException for a name that is not a DCMDocumentAllColumns constant.
   */
  public Query processToken(DCMToken token, ArrayList<DCMQueryRunner.CategoryData> categoryList) {
    Query atomicQuery = null;

    switch (DCMDocumentAllColumns.valueOf(token.getColumnName())) {
    case title:
      if (token.getTokenType() == DCMToken.TokenType.LIKE) {
        // LIKE on title searches the title_lower field with a lowercased pattern. EQUAL matches
        // the title field exactly as given.
        atomicQuery = new WildcardQuery(new Term("title_lower", token.getColumnArgument().toLowerCase()));
      }else if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
        atomicQuery = new TermQuery(new Term(token.getColumnName(), token.getColumnArgument()));
      }
      break;

    case date:
      if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
        // Equality is the one-point range [date, date]. A non-numeric argument throws
        // NumberFormatException here and in every other parse below.
        long date = Long.parseLong(token.getColumnArgument());
        atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), date, date, true, true);
      }else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN) {
        // Greater-than ranges end at 23:59:59.000 today, so a later date never matches. For
        // example, date>1000 becomes (1000, today's 23:59:59.000].
        long midnightMax = getMidNightTimeInMS();
        atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), Long.parseLong(token.getColumnArgument()), midnightMax, false, true);
      }else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN_EQUAL) {
        long midnightMax = getMidNightTimeInMS();
        atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), Long.parseLong(token.getColumnArgument()), midnightMax, true, true);
      }else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN) {
        atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), MIN_CREATION_DATE, Long.parseLong(token.getColumnArgument()), true, false);
      }else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN_EQUAL) {
        atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), MIN_CREATION_DATE, Long.parseLong(token.getColumnArgument()), true, true);
      }
      break;

    case uri:
      // uri is matched as one exact term, whatever the operator.
      atomicQuery = new TermQuery(new Term(token.getColumnName(), token.getColumnArgument()));
      break;

    case bucket_id:
      // bucket_id also ignores the operator and always matches exactly.
      long bucket_id = Long.parseLong(token.getColumnArgument());
      atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), bucket_id, bucket_id, true, true);
      break;

    case named_location:
      if (token.getTokenType() == DCMToken.TokenType.LIKE) {
        // Unlike title, the lowercased pattern is applied to the named_location field itself.
        atomicQuery = new WildcardQuery(new Term(token.getColumnName(), token.getColumnArgument().toLowerCase()));
      }else if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
        String arg=token.getColumnArgument();
        // The argument becomes a facet path under root_named_location. Because the path is split
        // on ';', an argument such as a;b yields the three-level path root_named_location/a/b.
        arg="root_named_location"+";"+arg;
        atomicQuery=new DrillDownQuery(new FacetIndexingParams(), null);
        ((DrillDownQuery)atomicQuery).add(new CategoryPath(arg.split(";")));
        // categoryList doubles as an output: each facet match appends the matched value with its
        // category type, and a null list skips this step.
        if(categoryList!=null){
          categoryList.add(new DCMQueryRunner.CategoryData( token.getColumnArgument(), DCMCategoryColumns.DCMCategoryType.CATEGORY_NAMED_LOCATION));
        }
      }
      break;
    case user_tags:
      if (token.getTokenType() == DCMToken.TokenType.LIKE) {
        atomicQuery = new WildcardQuery(new Term(token.getColumnName(), token.getColumnArgument().toLowerCase()));
      }else if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
        String arg=token.getColumnArgument();
        // Uses the same facet path scheme as named_location, under root_user_tag.
        arg="root_user_tag"+";"+arg;
        atomicQuery=new DrillDownQuery(new FacetIndexingParams(), null);
        ((DrillDownQuery)atomicQuery).add(new CategoryPath(arg.split(";")));
        if(categoryList!=null){
          categoryList.add(new DCMQueryRunner.CategoryData(token.getColumnArgument(), DCMCategoryColumns.DCMCategoryType.CATEGORY_USER_TAG));
        }
      }
      break;
    case modification_date:
    case file_size:
      // modification_date and file_size share one branch. Greater-than ranges run up to
      // Long.MAX_VALUE, and less-than ranges start at MIN_CREATION_DATE (0).
      if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
        long arg = Long.parseLong(token.getColumnArgument());
        atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), arg, arg, true, true);
      }else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN) {
        atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), Long.parseLong(token.getColumnArgument()), Long.MAX_VALUE, false, true);
      }else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN_EQUAL) {
        atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), Long.parseLong(token.getColumnArgument()), Long.MAX_VALUE, true, true);
      }else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN) {
        atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), MIN_CREATION_DATE, Long.parseLong(token.getColumnArgument()), true, false);
      }else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN_EQUAL) {
        atomicQuery = NumericRangeQuery.newLongRange(token.getColumnName(), MIN_CREATION_DATE, Long.parseLong(token.getColumnArgument()), true, true);
      }
      break;
    case bitrate:
    case attachment_count:
      if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
        // bitrate and attachment_count use int ranges, with 0 as the floor and Integer.MAX_VALUE
        // as the ceiling. An argument outside int range throws NumberFormatException.
        int arg = Integer.parseInt(token.getColumnArgument());
        atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), arg, arg, true, true);
      }else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN) {
        atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), Integer.parseInt(token.getColumnArgument()), Integer.MAX_VALUE, false, true);
      }else if (token.getTokenType() == DCMToken.TokenType.GREATER_THAN_EQUAL) {
        atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), Integer.parseInt(token.getColumnArgument()), Integer.MAX_VALUE, true, true);
      }else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN) {
        atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), 0, Integer.parseInt(token.getColumnArgument()), true, false);
      }else if (token.getTokenType() == DCMToken.TokenType.LESS_THAN_EQUAL) {
        atomicQuery = NumericRangeQuery.newIntRange(token.getColumnName(), 0, Integer.parseInt(token.getColumnArgument()), true, true);
      }
      break;

    default:
      // Columns without a case here yield null.
      Log.d(TAG, "Not processing the token:", token.getColumnName());
      break;
    }

    return atomicQuery;
  }
}
