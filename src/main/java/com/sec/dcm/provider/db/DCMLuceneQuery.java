/*
 * Holds the output of a query build: a Lucene query, an optional filter and two category lists,
 * passed from the builder to whatever runs the query. Every field is assigned only in the private
 * constructor and read back through getters, so instances come only from the two create()
 * factories.
 */
package com.sec.dcm.provider.db;

import java.util.ArrayList;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;

public final class DCMLuceneQuery {

    public static final String TAG = DCMLuceneQuery.class.getSimpleName();

    private Query                            mQuery        = null;
    private Filter                           mFilter       = null;
    private ArrayList<DCMQueryRunner.CategoryData> mCategoryList = null;
    private ArrayList<DCMQueryRunner.CategoryData> mSelectedList = null;

    private DCMLuceneQuery(Query query, Filter filter, ArrayList<DCMQueryRunner.CategoryData> categoryList,
            ArrayList<DCMQueryRunner.CategoryData> selectedList) {
        mQuery = query;
        mFilter = filter;
        mCategoryList = categoryList;
        mSelectedList = selectedList;
    }

    /**
     * The three-argument form leaves the selected list null, so callers of getSelectedList() must
     * handle null.
     */
    public static DCMLuceneQuery create(Query query, Filter filter, ArrayList<DCMQueryRunner.CategoryData> categoryList) {
        return new DCMLuceneQuery(query, filter, categoryList, null);
    }

    public static DCMLuceneQuery create(Query query, Filter filter, ArrayList<DCMQueryRunner.CategoryData> categoryList,
            ArrayList<DCMQueryRunner.CategoryData> selectedList) {
        return new DCMLuceneQuery(query, filter, categoryList, selectedList);
    }

    public Query getQuery() {
        return mQuery;
    }

    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Returns the same list instance that was given to create(), so anyone holding it shares its
     * contents.
     */
    public ArrayList<DCMQueryRunner.CategoryData> getCategoryList() {
        return mCategoryList;
    }

    public ArrayList<DCMQueryRunner.CategoryData> getSelectedList() {
        return mSelectedList;
    }

}
