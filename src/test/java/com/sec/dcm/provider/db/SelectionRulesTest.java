/*
 * Tests the selection language beneath the provider. TokenParser.Tokenizer turns a selection
 * string into tokens, and postfix() renders them so their order can be compared. ImageTokenParser
 * and VideoTokenParser turn single tokens into Lucene queries and record facet choices in a list
 * the caller passes in. tokenizeCategoryClause maps a category clause to root entries.
 */
package com.sec.dcm.provider.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sec.dcm.provider.db.tokenparser.DCMToken;
import com.sec.dcm.provider.db.tokenparser.DCMToken.TokenType;
import com.sec.dcm.provider.db.tokenparser.ImageTokenParser;
import com.sec.dcm.provider.db.tokenparser.TokenParser;
import com.sec.dcm.provider.db.tokenparser.VideoTokenParser;
import com.sec.dcm.provider.dcmcolumns.DCMCategoryColumns.DCMCategoryType;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.facet.search.DrillDownQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The provider's selection language: tokens in postfix order, the Lucene query each comparison
 * becomes, and the category clause.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {

    /**
     * Renders each token as column, operator and argument, or as the operator alone when it has no
     * column, as AND and OR do; joining with " | " shows where an order differs.
     */
    private static String postfix(String selection) {
        List<String> out = new ArrayList<String>();
        for (DCMToken token : TokenParser.Tokenizer.tokenize(selection)) {
            out.add(token.getColumnName() == null ? token.getTokenType().type()
                    : token.getColumnName() + " " + token.getTokenType().type() + " " + token.getColumnArgument());
        }
        return String.join(" | ", out);
    }

    @Test
    public void operatorsAndGroupingComeOutInPostfixOrder() {
        assertEquals("date >= 5 | date < 9 | AND", postfix("date>=5 AND date<9"));
        assertEquals("date > 5 | date <= 9 | OR", postfix("date>5 OR date<=9"));
        // AND and OR share one priority and group left to right; parentheses group otherwise.
        assertEquals("title = a | title = b | OR | date = 1 | AND", postfix("title='a' OR title='b' AND date=1"));
        // Without parentheses, OR is emitted as soon as AND arrives, so date = 1 is ANDed with the
        // whole OR; inside parentheses the AND comes out first and OR last.
        assertEquals("title = a | title = b | date = 1 | AND | OR", postfix("title='a' OR (title='b' AND date=1)"));
        // Quotes are dropped; AND, OR and '+' inside them stay part of the value.
        assertEquals("title = Rock AND Roll | title = a+b | OR", postfix("title='Rock AND Roll' OR title='a+b'"));
        // LIKE turns the first '%' into a wildcard and always ends the pattern with one.
        assertEquals("title LIKE sun*", postfix("title LIKE 'sun%'"));
    }

    @Test
    public void comparisonsBecomeLuceneQueries() {
        // processToken appends facet choices to this list; it starts empty, so the two entries
        // counted below come only from the person and scene tokens.
        ArrayList<DCMQueryRunner.CategoryData> selected = new ArrayList<DCMQueryRunner.CategoryData>();
        ImageTokenParser image = new ImageTokenParser();

        // A token takes the whole comparison text plus its type; LIKE lowercases the pattern and
        // searches title_lower, so "Sun%" becomes sun*.
        WildcardQuery like = (WildcardQuery) image.processToken(new DCMToken("title LIKE Sun%", TokenType.LIKE), selected);
        assertEquals("title_lower:sun*", like.getTerm().toString());
        // date>5 becomes a numeric range with 5 as its lower bound, excluded.
        NumericRangeQuery<?> after = (NumericRangeQuery<?>) image.processToken(new DCMToken("date>5", TokenType.GREATER_THAN), selected);
        assertEquals(5L, after.getMin());
        assertFalse(after.includesMin());
        assertTrue(image.processToken(new DCMToken("person_names=Anna", TokenType.EQUAL), selected) instanceof DrillDownQuery);
        assertTrue(image.processToken(new DCMToken("scene_type=Scenery", TokenType.EQUAL), selected) instanceof DrillDownQuery);
        // A facet selection is remembered, so the category listing leaves it out.
        assertEquals(2, selected.size());
        assertEquals("Anna", selected.get(0).mCategoryValue);
        assertEquals(DCMCategoryType.CATEGORY_SCENE_TYPE, selected.get(1).mCatType);

        // A column the table does not have, or an operator the column does not take, gives no query.
        assertNull(image.processToken(new DCMToken("duration>5", TokenType.GREATER_THAN), null));
        assertNull(image.processToken(new DCMToken("person_names>a", TokenType.GREATER_THAN), null));
        // duration belongs to the video parser, which accepts it with <=.
        assertTrue(new VideoTokenParser().processToken(new DCMToken("duration<=5", TokenType.LESS_THAN_EQUAL), null)
                instanceof NumericRangeQuery);
        // A comparison with nothing after its operator is an invalid token.
        assertFalse(new DCMToken("title=", TokenType.EQUAL).isValidToken());
    }

    @Test
    public void categoryClauseSelectsRootsByTypeNumber() {
        // Spaces around '=' are accepted, and the roots come out in clause order.
        List<DCMQueryRunner.CategoryData> roots = TokenParser.Tokenizer.tokenizeCategoryClause("category_type=1 OR category_type = 4");
        assertEquals(2, roots.size());
        assertEquals("root_person", roots.get(0).mCategoryValue);
        assertEquals("root_scene_type", roots.get(1).mCategoryValue);
        // A null clause selects all six roots.
        assertEquals(6, TokenParser.Tokenizer.tokenizeCategoryClause(null).size());
        // AND, an unknown type number and a non-category column each give null rather than an
        // empty list.
        assertNull(TokenParser.Tokenizer.tokenizeCategoryClause("category_type=1 AND category_type=4"));
        assertNull(TokenParser.Tokenizer.tokenizeCategoryClause("category_type=9"));
        assertNull(TokenParser.Tokenizer.tokenizeCategoryClause("title=1"));
    }
}
