/*
 * Turns a provider table code and an SQL-like selection string into a DCMLuceneQuery. build()
 * picks a path by table. Document tables get a base query on doc type, deletion and storage; the
 * selection is then tokenized, buildLuceneQuery() folds it into Boolean clauses, and
 * buildLuceneFilter() turns the location tokens left behind into a spatial filter. The category
 * table instead parses the selection into a category list, and the pending-processing table adds
 * one clause per late extractor. State passes between steps through the mQuery, mFilter,
 * mCategoryList, mCPDocType and mTokenParser fields, so buildBaseQuery() must run before
 * createTokenParser(), and buildLuceneQuery() before buildLuceneFilter().
 */
package com.sec.dcm.provider.db;

import com.google.common.base.Optional;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.documents.MediaDoc.DocType;
import com.samsung.dcm.framework.configuration.ExtractorsController;
import com.samsung.dcm.framework.extractors.Extractor;
import com.samsung.dcm.framework.utils.DCMUtilities;
import com.sec.dcm.provider.DCMProvider;
import com.sec.dcm.provider.db.tokenparser.DCMToken;
import com.sec.dcm.provider.db.tokenparser.ImageTokenParser;
import com.sec.dcm.provider.db.tokenparser.TokenParser;
import com.sec.dcm.provider.db.tokenparser.VideoTokenParser;
import com.sec.dcm.provider.dcmcolumns.DCMCategoryColumns;
import com.sec.dcm.provider.dcmcolumns.DCMDocumentAllColumns;
import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.distance.DistanceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.spatial.SpatialStrategy;
import org.apache.lucene.spatial.query.SpatialArgs;
import org.apache.lucene.spatial.query.SpatialOperation;
import org.apache.lucene.spatial.vector.PointVectorStrategy;

/**
 * Creates a Lucene query (and optional filter) from the table and selection
 * of a provider query
 * 
 */
public class DCMQueryBuilder {

    public static final String      TAG          = DCMQueryBuilder.class.getSimpleName();
    /**
     * Created anew by buildBaseQuery() or buildCategoryQuery(); the selection's combined clause is
     * added to it as MUST.
     */
    private BooleanQuery            mQuery;
    /**
     * Stays null unless the selection supplies both location__x and location__y as parseable
     * numbers.
     */
    private Filter                  mFilter      = null;
    private String                  mSelection   = null;
    private int                     mTable;
    /**
     * Null until createTokenParser() runs, so buildLuceneQuery() may only be called after it.
     */
    private TokenParser             mTokenParser;
    private ArrayList<DCMQueryRunner.CategoryData> mCategoryList = null;
    /**
     * Set by buildBaseQuery(); createTokenParser() calls get() on it, so it must be present by
     * then.
     */
    private Optional<DocType>       mCPDocType   = Optional.absent();

    public DCMQueryBuilder(int table, String selection) {
        mTable = table;
        mSelection = selection;
    }

    /**
     * The variable starts as IMAGE, so an unknown table code also yields IMAGE and the result is
     * always present.
     */
    private Optional<DocType> getDocType(int table) {
        Optional<DocType> docType = Optional.fromNullable(DocType.IMAGE);
        switch (table) {
            case DCMProvider._DCM_IMAGE_DOCUMENT_:
            case DCMProvider._DCM_IMAGE_AND_CATEGORY_:
                docType = Optional.fromNullable(DocType.IMAGE);
                break;

            case DCMProvider._DCM_VIDEO_DOCUMENT_:
                docType = Optional.fromNullable(DocType.VIDEO);
                break;
            // Pending processing maps to IMAGE, matching the late extractors looked up for the
            // image document class in build().
            case DCMProvider._DCM_PENDING_PROCESSING_:
                docType = Optional.fromNullable(DocType.IMAGE);
                break;
            default:
                break;
        }
        return docType;
    }

    /**
     * Any doc type other than VIDEO gets the image parser.
     */
    private void createTokenParser() {
        switch (mCPDocType.get()) {
            case IMAGE:
                mTokenParser = new ImageTokenParser();
                break;
            case VIDEO:
                mTokenParser = new VideoTokenParser();
                break;
            default:
                mTokenParser = new ImageTokenParser();
                break;
        }
    }

    /**
     * Starts a fresh query with three MUST clauses: doctype equal to the type's ordinal, deleted
     * equal to 0, and the storage query from DCMUtilities.
     */
    private void buildBaseQuery() {
        mQuery = new BooleanQuery();
        mCPDocType = getDocType(mTable);
        if (mCPDocType.isPresent()) {
            // Equal inclusive bounds make the range an exact match on the int field; for an
            // ordinal k the range is [k, k].
            Query atomicQuery = NumericRangeQuery.newIntRange("doctype", mCPDocType.get().ordinal(), mCPDocType.get()
                    .ordinal(), true, true);
            mQuery.add(atomicQuery, BooleanClause.Occur.MUST);
        }
        Query atomicQuery = NumericRangeQuery.newIntRange("deleted", 0, 0, true, true);
        mQuery.add(atomicQuery, BooleanClause.Occur.MUST);
        BooleanQuery storageQuery = DCMUtilities.getStorageQuery();
        mQuery.add(storageQuery, BooleanClause.Occur.MUST);
    }

    /**
     * Returns null when the selection fails to parse, when the table code is unknown, or for the
     * pending table when no late extractor is registered.
     */
    public DCMLuceneQuery build() {
        DCMLuceneQuery ret = null;
        Optional<String> errorString = Optional.absent();

        switch (mTable) {
            case DCMProvider._DCM_IMAGE_DOCUMENT_:
            case DCMProvider._DCM_VIDEO_DOCUMENT_:
                buildBaseQuery();
                // A null selection leaves only the base clauses, so every document that passes the
                // type, deletion and storage checks matches.
                if (null != mSelection) {

                    createTokenParser();

                    ArrayList<DCMToken> tokenList = TokenParser.Tokenizer.tokenize(mSelection);

                    errorString = buildLuceneQuery(tokenList, null);
                    if (errorString.isPresent()) {
                        Log.e(TAG, "Building lucene query failed!");
                        return ret;
                    }
                    // Runs after buildLuceneQuery() because tokenList now holds only the tokens
                    // that method left in place, the location and radius ones among them.
                    buildLuceneFilter(tokenList);
                }
                // Plain document tables attach no category list.
                ret = DCMLuceneQuery.create(mQuery, mFilter, null);
                break;
            case DCMProvider._DCM_CATEGORY_:
                errorString = buildCategoryQuery();
                if (errorString.isPresent()) {
                    Log.e(TAG, "Building lucene query failed!");
                    return ret;
                }
                ret = DCMLuceneQuery.create(mQuery, mFilter, mCategoryList);
                break;
            case DCMProvider._DCM_IMAGE_AND_CATEGORY_:
                // Both lists are created before parsing, so the result carries non-null lists even
                // when the selection is null; selectedList is handed to the token parser.
                mCategoryList = new ArrayList<DCMQueryRunner.CategoryData>();
                ArrayList<DCMQueryRunner.CategoryData> selectedList = new ArrayList<DCMQueryRunner.CategoryData>();
                buildBaseQuery();
                if (null != mSelection) {

                    createTokenParser();

                    ArrayList<DCMToken> tokenList = TokenParser.Tokenizer.tokenize(mSelection);

                    errorString = buildLuceneQuery(tokenList, selectedList);
                    if (errorString.isPresent()) {
                        Log.e(TAG, "Building lucene query failed!");
                        return ret;
                    }
                    buildLuceneFilter(tokenList);

                    // The six root category entries are added only when a selection is present;
                    // with a null selection mCategoryList is returned empty.
                    mCategoryList.add(new DCMQueryRunner.CategoryData(
                            "root_named_location",
                            DCMCategoryColumns.DCMCategoryType.CATEGORY_NAMED_LOCATION));
                    mCategoryList.add(new DCMQueryRunner.CategoryData(
                            "root_person",
                            DCMCategoryColumns.DCMCategoryType.CATEGORY_PERSON_NAME));
                    mCategoryList.add(new DCMQueryRunner.CategoryData(
                            "root_calendar_event",
                            DCMCategoryColumns.DCMCategoryType.CATEGORY_CALENDAR_EVENT));
                    mCategoryList.add(new DCMQueryRunner.CategoryData(
                            "root_user_tag",
                            DCMCategoryColumns.DCMCategoryType.CATEGORY_USER_TAG));
                    mCategoryList.add(new DCMQueryRunner.CategoryData(
                            "root_scene_type",
                            DCMCategoryColumns.DCMCategoryType.CATEGORY_SCENE_TYPE));
                    mCategoryList.add(new DCMQueryRunner.CategoryData(
                            "root_subscene_type",
                            DCMCategoryColumns.DCMCategoryType.CATEGORY_SUBSCENE_TYPE));

                }
                ret = DCMLuceneQuery.create(mQuery, mFilter, mCategoryList, selectedList);
                break;
            case DCMProvider._DCM_PENDING_PROCESSING_:
                buildBaseQuery();
                ExtractorsController extractorsCont = ExtractorsController.getInstance();
                // Each late extractor adds a MUST term query requiring the field named after its
                // simple class name to hold the string false. Two extractors with the same simple
                // name therefore add the same clause.
                Set<Extractor> s = extractorsCont.getLateExtractorsForClass(ImageMediaDoc.class);
                if (s != null && s.size() > 0) {
                    // match documents not yet processed by each late extractor
                    for (Extractor e : s) {
                        String name = e.getClass().getSimpleName();
                        Query pluginquery = new TermQuery(new Term(name, "false"));
                        mQuery.add(pluginquery, BooleanClause.Occur.MUST);
                        Log.i(TAG, "Lucene being queried for", name);
                    }

                    // When the set is null or empty, ret stays null and the caller gets no query
                    // at all.
                    ret = DCMLuceneQuery.create(mQuery, null, null);
                }

                break;
            default:
                break;
        }
        return ret;

    }

    /**
     * Builds the category-table query. MatchAllDocsQuery as SHOULD beside the MUST storage clause
     * leaves the storage clause as the only requirement. The selection becomes category entries
     * rather than query clauses.
     */
    private Optional<String> buildCategoryQuery() {
        Optional<String> retError = Optional.absent();

        mQuery = new BooleanQuery();
        Query atomicQuery = new MatchAllDocsQuery();
        mQuery.add(atomicQuery, BooleanClause.Occur.SHOULD);

        BooleanQuery storageQuery = DCMUtilities.getStorageQuery();
        mQuery.add(storageQuery, BooleanClause.Occur.MUST);

        mCategoryList = TokenParser.Tokenizer.tokenizeCategoryClause(mSelection);

        // A null list from the tokenizer marks a malformed selection and becomes the error result.
        if (null == mCategoryList) {
            retError = Optional.fromNullable("Invalid Selection");
        }
        return retError;
    }

    /**
     * Evaluates a postfix token list with a stack. Comparison, AND and OR tokens are removed from
     * the caller's tokenList as they are consumed, while other token types and the comparisons on
     * location__x, location__y and radiuskm stay in it for buildLuceneFilter(). A null tokenList
     * is a selection that failed to parse. categoryList is null for tables 1 and 2 and goes
     * unchanged to processToken().
     */
    private Optional<String> buildLuceneQuery(ArrayList<DCMToken> tokenList,
            ArrayList<DCMQueryRunner.CategoryData> categoryList) {

        Optional<String> retError = Optional.absent();
        Stack<Query> queryStack = new Stack<Query>();

        if (null == tokenList) {
            return Optional.fromNullable("Invalid Selection");
        }
        if (null != tokenList && tokenList.size() > 0) {
            Iterator<DCMToken> itr = tokenList.iterator();

            while (itr.hasNext()) {

                DCMToken dcmToken = itr.next();

                if (!dcmToken.isValidToken()) {
                    Log.e(TAG, "Invalid Selection Clause");
                    retError = Optional.fromNullable("Invalid Selection");
                    return retError;
                }

                switch (dcmToken.getTokenType()) {
                    case LESS_THAN:
                    case GREATER_THAN:
                    case EQUAL:
                    case LIKE:
                    case LESS_THAN_EQUAL:
                    case GREATER_THAN_EQUAL:
                        DCMDocumentAllColumns name = DCMDocumentAllColumns.fromString(dcmToken
                                .getColumnName());
                        if (null == name) {
                            Log.e(TAG, "Invalid Column Name in Selection Clause");
                            retError = Optional.fromNullable("Invalid Selection");
                            return retError;
                        }
                        // These comparisons push nothing onto the stack and stay in tokenList for
                        // buildLuceneFilter(), so a following AND or OR may find fewer than two
                        // operands.
                        if (name == DCMDocumentAllColumns.location__x || name == DCMDocumentAllColumns.location__y
                                || name == DCMDocumentAllColumns.radiuskm) {
                            break;
                        }
                        Query atomicQuery = mTokenParser.processToken(dcmToken, categoryList);
                        if (null == atomicQuery) {
                            Log.e(TAG, "Invalid token");
                            retError = Optional.fromNullable("Invalid Selection");
                            return retError;
                        }
                        queryStack.push(atomicQuery);
                        itr.remove();
                        break;
                    case AND:
                        // With fewer than two operands the AND changes nothing and is still
                        // removed. For the tokens a, location__x, AND, the stack holds only a, and
                        // a alone becomes the result.
                        if (queryStack.size() >= 2) {

                            BooleanQuery internalQuery = new BooleanQuery();

                            Query q1 = queryStack.pop();
                            Query q2 = queryStack.pop();

                            internalQuery.add(q1, BooleanClause.Occur.MUST);
                            internalQuery.add(q2, BooleanClause.Occur.MUST);

                            queryStack.push(internalQuery);

                        }
                        itr.remove();

                        break;
                    case OR:
                        // An inner query made only of SHOULD clauses requires at least one of its
                        // two operands to match. As with AND, fewer than two operands leaves the
                        // stack unchanged.
                        if (queryStack.size() >= 2) {

                            BooleanQuery internalQuery = new BooleanQuery();

                            Query q1 = queryStack.pop();
                            Query q2 = queryStack.pop();

                            internalQuery.add(q1, BooleanClause.Occur.SHOULD);
                            internalQuery.add(q2, BooleanClause.Occur.SHOULD);

                            queryStack.push(internalQuery);

                        }
                        itr.remove();

                        break;
                    default:
                        Log.i(TAG, "Skipping token in buildLuceneQuery:", dcmToken.getTokenType());
                }
            }
            // Only the top of the stack is added. If the selection had more operands than
            // operators, the rest are not used; for a, b with no operator only b is kept. An empty
            // stack adds nothing.
            if (!queryStack.isEmpty()) {
                mQuery.add(queryStack.pop(), BooleanClause.Occur.MUST);
            }
        }
        return retError;
    }

    /**
     * Collects longitude from location__x, latitude from location__y and an optional radius from
     * the tokens left by buildLuceneQuery(), then sets mFilter to a circle-intersection filter on
     * the point field location.
     */
    private void buildLuceneFilter(ArrayList<DCMToken> tokenList) {
        Optional<Double> latitude = Optional.absent();
        Optional<Double> longitude = Optional.absent();
        Optional<Double> radiusKm = Optional.absent();

        if (null != tokenList && tokenList.size() > 0) {
            Iterator<DCMToken> itr = tokenList.iterator();

            while (itr.hasNext()) {
                DCMToken dcmToken = itr.next();

                DCMDocumentAllColumns name = DCMDocumentAllColumns.fromString(dcmToken
                        .getColumnName());
                // A token whose column is not recognised ends the scan and leaves mFilter null,
                // even if a coordinate was already read.
                if (null == name) {
                    Log.e(TAG, "Invalid Column Name in Selection Clause in making filter query");
                    mFilter = null;
                    return;
                }
                switch (name) {
                    case location__x:
                        // A value that fails to parse is logged and that coordinate keeps its
                        // earlier value or stays absent; when a column appears twice, the last
                        // parseable value wins.
                        try {
                            longitude = Optional.fromNullable(Double.parseDouble(dcmToken
                                    .getColumnArgument()));
                        } catch (Exception e) {
                            Log.e(TAG, "Exception in buildFilter()", e.toString());
                        }
                        break;
                    case location__y:
                        try {
                            latitude = Optional.fromNullable(Double.parseDouble(dcmToken
                                    .getColumnArgument()));
                        } catch (Exception e) {
                            Log.e(TAG, "Exception in buildFilter()", e.toString());
                        }
                        break;
                    case radiuskm:
                        try {
                            radiusKm = Optional.fromNullable(Double.parseDouble(dcmToken
                                    .getColumnArgument()));
                        } catch (Exception e) {
                            Log.e(TAG, "Exception in buildFilter()", e.toString());
                        }
                        break;
                    default:
                        Log.i(TAG, "Skipping token in buildFilter()", dcmToken.getColumnName());
                }
            }

        }
        if (longitude.isPresent() && latitude.isPresent()) {
            SpatialContext ctx = SpatialContext.GEO;
            // The radius defaults to 10 km when the selection gives none.
            if (!radiusKm.isPresent()) {
                radiusKm = Optional.fromNullable(10.0);
            }
            SpatialStrategy strategy = new PointVectorStrategy(ctx,
                    "location");
            // Converts the radius from km to degrees of arc on a sphere of mean Earth radius
            // (about 6371 km). For 10 km: 10 / 6371 ≈ 0.00157 rad ≈ 0.0899 degrees. makeCircle
            // takes x (longitude) first, then y (latitude).
            @SuppressWarnings("deprecation")
            SpatialArgs args = new SpatialArgs(SpatialOperation.Intersects, ctx.makeCircle(
                    longitude.get(), latitude.get(), DistanceUtils.dist2Degrees(radiusKm.get(),
                            DistanceUtils.EARTH_MEAN_RADIUS_KM)));

            // Built only when both coordinates are present; otherwise mFilter keeps its earlier
            // value, which is null for a new builder.
            mFilter = strategy.makeFilter(args);
        }
    }
}
