/*
 * Turns one parsed image-search condition into a Lucene query. processToken branches on the
 * token's lowercased column name. event_uri becomes a plain wildcard or term query. The four facet
 * columns lowercase their LIKE argument, and their EQUAL turns into a facet DrillDownQuery under a
 * fixed root path. For that EQUAL case the matched value is also appended, with its category type,
 * to the caller's categoryList. Other columns go to the TokenParser base class.
 */
package com.sec.dcm.provider.db.tokenparser;

import com.sec.dcm.provider.db.DCMQueryRunner;
import com.sec.dcm.provider.dcmcolumns.DCMCategoryColumns;
import com.sec.dcm.provider.dcmcolumns.DCMDocumentAllColumns;

import java.util.ArrayList;

import org.apache.lucene.facet.params.FacetIndexingParams;
import org.apache.lucene.facet.search.DrillDownQuery;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * The Class ImageTokenParser.
 */
public class ImageTokenParser extends TokenParser {
    
    /** The Constant TAG. */
    public static final String TAG = ImageTokenParser.class.getSimpleName();

    @Override
    public Query processToken(DCMToken token, ArrayList<DCMQueryRunner.CategoryData> categoryList) {
        Query atomicQuery = null;
        // Java's valueOf throws IllegalArgumentException if the column name is not an enum
        // constant, and NullPointerException for an invalid token's null name.
        switch (DCMDocumentAllColumns.valueOf(token.getColumnName())) {
            // event_uri keeps the argument's case exactly, unlike the facet columns below, which
            // lowercase their LIKE argument.
            case event_uri:
                if (token.getTokenType() == DCMToken.TokenType.LIKE) {
                    atomicQuery = new WildcardQuery(new Term(token.getColumnName(),
                            token.getColumnArgument()));
                } else if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
                    atomicQuery = new TermQuery(new Term(token.getColumnName(),
                            token.getColumnArgument()));
                }
                break;
            case calendar_event:
                // LIKE lowercases the argument before building the wildcard term, so a mixed-case
                // pattern such as "Birth*" is searched as "birth*".
                if (token.getTokenType() == DCMToken.TokenType.LIKE) {
                    atomicQuery = new WildcardQuery(new Term(token.getColumnName(),
                            token.getColumnArgument().toLowerCase()));
                } else if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
                    String arg = token.getColumnArgument();
                    // Facet path: category root followed by the argument, separated by ';'
                    arg = "root_calendar_event;" + arg;
                    // The drill-down query is built with default FacetIndexingParams and no base
                    // query, so it matches only on the facet path.
                    atomicQuery = new DrillDownQuery(new FacetIndexingParams(), null);
                    ((DrillDownQuery) atomicQuery).add(new CategoryPath(arg.split(";")));
                    // categoryList belongs to the caller and may be null. When it is present, each
                    // EQUAL facet match appends the original argument without its root prefix,
                    // plus its category type.
                    if (categoryList != null) {
                        categoryList.add(new DCMQueryRunner.CategoryData(token.getColumnArgument(),
                                DCMCategoryColumns.DCMCategoryType.CATEGORY_CALENDAR_EVENT));
                    }
                }
                break;
            case person_names:
                if (token.getTokenType() == DCMToken.TokenType.LIKE) {
                    atomicQuery = new WildcardQuery(new Term(token.getColumnName(),
                            token.getColumnArgument().toLowerCase()));
                } else if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
                    String arg = token.getColumnArgument();
                    // For "person_names = Ann" the path becomes "root_person;Ann", which splits
                    // into the components ["root_person", "Ann"]. An argument that itself contains
                    // ';' adds more path levels.
                    arg = "root_person;" + arg;
                    atomicQuery = new DrillDownQuery(new FacetIndexingParams(), null);
                    ((DrillDownQuery) atomicQuery).add(new CategoryPath(arg.split(";")));
                    if (categoryList != null) {
                        categoryList.add(new DCMQueryRunner.CategoryData(token.getColumnArgument(),
                                DCMCategoryColumns.DCMCategoryType.CATEGORY_PERSON_NAME));
                    }
                }
                break;
            case scene_type:
                if (token.getTokenType() == DCMToken.TokenType.LIKE) {
                    atomicQuery = new WildcardQuery(new Term(token.getColumnName(),
                            token.getColumnArgument().toLowerCase()));
                } else if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
                    String arg = token.getColumnArgument();
                    // The scene and subscene branches follow the person branch, each with its own
                    // root name and category type.
                    arg = "root_scene_type;" + arg;
                    atomicQuery = new DrillDownQuery(new FacetIndexingParams(), null);
                    ((DrillDownQuery) atomicQuery).add(new CategoryPath(arg.split(";")));
                    if (categoryList != null) {
                        categoryList.add(new DCMQueryRunner.CategoryData(token.getColumnArgument(),
                                DCMCategoryColumns.DCMCategoryType.CATEGORY_SCENE_TYPE));
                    }
                }

                break;
            case subscene_type:
                if (token.getTokenType() == DCMToken.TokenType.LIKE) {
                    atomicQuery = new WildcardQuery(new Term(token.getColumnName(),
                            token.getColumnArgument().toLowerCase()));
                } else if (token.getTokenType() == DCMToken.TokenType.EQUAL) {
                    String arg = token.getColumnArgument();
                    arg = "root_subscene_type;" + arg;
                    atomicQuery = new DrillDownQuery(new FacetIndexingParams(), null);
                    ((DrillDownQuery) atomicQuery).add(new CategoryPath(arg.split(";")));
                    if (categoryList != null) {
                        categoryList.add(new DCMQueryRunner.CategoryData(token.getColumnArgument(),
                                DCMCategoryColumns.DCMCategoryType.CATEGORY_SUBSCENE_TYPE));
                    }
                }
                break;

            default:
                // Columns that are not image-specific are handled by the base parser, which
                // receives the same categoryList.
                atomicQuery = super.processToken(token, categoryList);
                break;
        }
        // Null when a listed column has an operator other than LIKE or EQUAL.
        return atomicQuery;
    }
}
