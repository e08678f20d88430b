/*
 * Runs SQL text against an IJdbcStore whose tables are read as vectors of column-name-to-value
 * maps. Each execute method parses the text with SQLParser, narrows the store's rows through the
 * parsed WHERE tree, and then updates, deletes, inserts or projects them. Values of the form "?_N"
 * are resolved to entry N of markerValues. SELECT builds a cartesian product of all listed tables,
 * filters it, projects the selected columns, then folds aggregate functions per group and sorts.
 * executeSelect leaves selectColumns and columnTypeMap set for later reads through the getters, so
 * those getters are filled only after a select has run.
 */
package com.tibco.ax.jdbc.execute;

import com.tibco.ax.jdbc.common.ErrorCodes;
import com.tibco.ax.jdbc.parse.ConditionNode;
import com.tibco.ax.jdbc.parse.DeleteStatement;
import com.tibco.ax.jdbc.parse.Function;
import com.tibco.ax.jdbc.parse.InsertStatement;
import com.tibco.ax.jdbc.parse.LogicalOperatorNode;
import com.tibco.ax.jdbc.parse.Node;
import com.tibco.ax.jdbc.parse.Operator;
import com.tibco.ax.jdbc.parse.SQLParser;
import com.tibco.ax.jdbc.parse.SelectStatement;
import com.tibco.ax.jdbc.parse.UpdateStatement;
import com.tibco.ax.jdbc.store.IJdbcStore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class StatementExecutor {

    /**
     * Every read and write goes through this store; nested executors built for subqueries share
     * it.
     */
    IJdbcStore jdbcStore;
    // Just simply for filling the value when meet the marker
    Vector markerValues;
    /**
     * Column list of the last executeSelect, with any "*" replaced by the tables' column names.
     */
    String[] selectColumns;
    /**
     * SQL type per plain column name and per alias-qualified name, rebuilt on every executeSelect.
     */
    Map<String, Integer> columnTypeMap;

    public StatementExecutor(IJdbcStore jdbcStore) {
        // With an empty marker vector, any "?_N" value resolves to null.
        this(jdbcStore, new Vector());
    }

    public StatementExecutor(IJdbcStore jdbcStore, Vector markerValues) {
        this.jdbcStore = jdbcStore;
        this.markerValues = markerValues;
    }

    public String[] getSelectColumns() {
        return selectColumns;
    }

    public Map<String, Integer> getColumnTypeMap() {
        return columnTypeMap;
    }

    /**
     * Replaces each "?_N" string in place with markerValues.get(N), or with null when N is past
     * the end; for example "?_1" with two marker values becomes the second one. A suffix that is
     * not an integer makes parseInt throw NumberFormatException.
     */
    void handleMarkers(Object[] values) {
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value != null && value instanceof String && ((String) value).startsWith("?_")) {
                String strValue = (String) value;
                int markerCount = Integer.parseInt(strValue.substring(2));
                values[i] = (markerCount <= markerValues.size() - 1 ? markerValues.get(markerCount) : null);
            }
        }
    }

    /**
     * Returns the number of rows matched by the WHERE clause; with no WHERE clause every row read
     * from the table is updated.
     */
    public int executeUpdate(String sql) throws SQLException {
        sql = sql.trim();
        SQLParser parser = new SQLParser();
        UpdateStatement statement = parser.parseUpdate(sql);
        String[] columns = statement.getColumns();
        String table = statement.getTable();
        Object[] values = statement.getValues();
        Node whereCondition = statement.getWhereCondition();
        handleMarkers(values);
        // The marker-resolved values are kept as a template, so column substitutions made for one
        // row are not carried into the next row.
        Object[] markedValues = values.clone();
        Vector<Map<String, Object>> updateRows = filterWhereCondition(whereCondition, jdbcStore.read(table));
        for (Map<String, Object> row : updateRows) {
            values = markedValues.clone();
            // Drops any __ROW_NUM entry before the row map is passed to jdbcStore.update.
            row.remove("__ROW_NUM");
            for (int i = 0; i < values.length; i++) {
                Object val = values[i];
                // A string value that names a column of this row, compared upper-cased, is
                // replaced by that row's value when it is non-null; for example a value "price"
                // with row PRICE=5 becomes 5, so the assignment copies another column.
                if ((val instanceof String) && row.get(((String) val).toUpperCase()) != null) {
                    values[i] = row.get(((String) val).toUpperCase());
                }
            }

            for (int i = 0; i < values.length; i++) {
                Object val = values[i];
                // Remaining strings, including string values copied from a column, are converted
                // to the target column's Java type; a non-numeric string for a numeric column
                // throws NumberFormatException.
                if (val instanceof String) {
                    values[i] = formatString((String) val, jdbcStore.getColumnJavaType(table, columns[i]));
                }
            }
            jdbcStore.update(table, row, columns, values);
        }
        return updateRows.size();
    }

    /**
     * Chooses the conversion by exact Class identity; String and any unlisted type return the text
     * unchanged. Boolean.valueOf yields true only for "true" in any case, and false for every
     * other text.
     */
    Object formatString(String str, Class type) {
        if (type == String.class) {
            return str;
        } else if (type == Short.class) {
            return Short.valueOf(str);
        } else if (type == Integer.class) {
            return Integer.valueOf(str);
        } else if (type == Long.class) {
            return Long.valueOf(str);
        } else if (type == Float.class) {
            return Float.valueOf(str);
        } else if (type == Double.class) {
            return Double.valueOf(str);
        } else if (type == Boolean.class) {
            return Boolean.valueOf(str);
        } else {
            return str;
        }
    }

    /**
     * Values and columns are paired by position, so value i is converted using the type of column
     * i. The method always returns 1.
     */
    public int executeInsert(String sql) throws SQLException {
        sql = sql.trim();
        SQLParser parser = new SQLParser();
        InsertStatement statement = parser.parseInsert(sql);
        String table = statement.getTable();
        Map<String, Object> row = new HashMap<String, Object>();
        handleMarkers(statement.getValues());

        for (int i = 0; i < statement.getValues().length; i++) {
            Object val = statement.getValues()[i];
            if (val instanceof String) {
                statement.getValues()[i] = formatString((String) val, jdbcStore.getColumnJavaType(table, statement.getColumns()[i]));
            }
        }

        // The row is a HashMap, so the order in which columns were listed is not kept.
        for (int i = 0; i < statement.getColumns().length; i++) {
            row.put(statement.getColumns()[i], statement.getValues()[i]);
        }

        jdbcStore.insert(table, row);
        return 1;
    }

    /**
     * Returns the number of matched rows; with no WHERE clause every row read from the table is
     * deleted.
     */
    public int executeDelete(String sql) throws SQLException {
        sql = sql.trim();
        SQLParser parser = new SQLParser();
        DeleteStatement statement = parser.parseDelete(sql);
        String table = statement.getTable();
        Node whereCondition = statement.getWhereCondition();
        Vector<Map<String, Object>> deleteRows = filterWhereCondition(whereCondition, jdbcStore.read(table));
        for (Map<String, Object> row : deleteRows) {
            row.remove("__ROW_NUM");
            jdbcStore.delete(table, row);
        }
        return deleteRows.size();
    }

    public Vector<Map<String, Object>> executeSelect(String sql) throws SQLException {
        sql = sql.trim();
        SQLParser parser = new SQLParser();
        SelectStatement statement = parser.parseSelect(sql);
        return executeSelect(statement);
    }

    /**
     * Resolves the column list, records column types, joins and filters the rows, projects each
     * row, and then groups and sorts the result.
     */
    public Vector<Map<String, Object>> executeSelect(SelectStatement statement) throws SQLException {
        String[] columns = statement.getSelectColumns();
        // Set before star expansion and replaced below when a "*" is present.
        selectColumns = columns;
        String[] tables = statement.getTables();
        String[] aliases = statement.getTableAliases();
        Node whereCondition = statement.getWhereCondition();

        boolean containsStar = false;
        for (String s : selectColumns) {
            if ("*".equalsIgnoreCase(s)) {
                containsStar = true;
                break;
            }
        }

        // Explicit columns come first, followed by each table's columns in table order, and the
        // LinkedHashSet drops duplicates; for example "ID, *" over a table with ID and NAME gives
        // ID, NAME.
        if (containsStar) {
            Set<String> allColumns = new LinkedHashSet<String>();
            for (String s : selectColumns) {
                if (!"*".equalsIgnoreCase(s)) {
                    allColumns.add(s);
                }
            }
            for (int i = 0; i < tables.length; i++)
                for (String col : jdbcStore.getColumnNames(tables[i]))
                    allColumns.add(col);
            selectColumns = allColumns.toArray(new String[0]);
        }

        // When two tables share a column name, the later table's type overwrites the plain key,
        // while alias-qualified keys stay distinct.
        columnTypeMap = new HashMap<String, Integer>();
        for (int i = 0; i < tables.length; i++) {
            for (String col : jdbcStore.getColumnNames(tables[i])) {
                columnTypeMap.put(col, jdbcStore.getColumnSQLType(tables[i], col));
                String alias = aliases[i];
                if (alias != null && !"".equals(alias.trim())) {
                    columnTypeMap.put(alias + "." + col, jdbcStore.getColumnSQLType(tables[i], col));
                }
            }
        }
        Vector<Map<String, Object>> results = new Vector<Map<String, Object>>();
        Vector<Map<String, Object>> cross = crossJoin(tables, aliases);
        Set<String> functions = new HashSet<String>();
        Vector<Map<String, Object>> filteredSelectSet = filterWhereCondition(whereCondition, cross);
        // A missing column is put as null into both the source row and the projected row, so every
        // projected row has the same key set; processGroupByFunctions relies on this because it
        // reads the columns from the first row only.
        for (Map mp : filteredSelectSet) {
            Map selectColumnMap = new HashMap();
            for (String col : selectColumns) {
                String lookupCol = col;
                // A function column is recorded for grouping, and the projection stores the value
                // of its lookup column.
                if (Function.isFunction(col)) {
                    functions.add(col);
                    lookupCol = Function.getLookupColumn(col);
                }
                // A lookup column of "*" adds nothing to the projected row.
                if (!"*".equalsIgnoreCase(lookupCol)) {
                    if (!mp.keySet().contains(lookupCol)) {

                        mp.put(lookupCol, null);
                    }
                    selectColumnMap.put(lookupCol, mp.get(lookupCol));
                }
            }

            results.add(selectColumnMap);
        }
        String[] groupColumns = statement.getGroupColumns();
        results = processGroupByFunctions(results, functions, groupColumns);
        results = processOrderBy(results, statement.getOrderColumns());
        return results;
    }

    /**
     * Returns the input unchanged when there are no functions or no rows. Each non-function column
     * must appear in groupColumns, or an SQLException is thrown. Rows are grouped by a linear scan
     * over the groups found so far: the first row of a group becomes the output row, and each
     * later row is folded in through Function.evaluate under the function's text as key. With
     * functions only and no group columns, every row matches and the result is one row.
     */
    private Vector<Map<String, Object>> processGroupByFunctions(Vector<Map<String, Object>> input, Set<String> functions,
                                                                String[] groupColumns) throws SQLException {
        if (functions == null || functions.size() == 0) {
            return input;
        }
        if (input == null || input.size() == 0) {
            return input;
        }
        Set<String> selectedCols = input.get(0).keySet();
        Set<String> functionCols = new HashSet<String>();
        for (String function : functions) {
            if(Function.getLookupColumn(function) != null){
                functionCols.add(Function.getLookupColumn(function));
            }
        }
        Set<String> nonFunctionCols = new HashSet<String>();
        for (String col : selectedCols) {
            if (!functionCols.contains(col)) {
                nonFunctionCols.add(col);
            }
        }
        Set<String> groups = new HashSet<String>();
        for (int i = 0; i < groupColumns.length; i++) {
            groups.add(groupColumns[i]);
        }
        for (String col : nonFunctionCols) {
            if (!groups.contains(col)) {

                throw new SQLException("Execute error:" + "column " + col + " must be part of the group by", "", ErrorCodes.EXECUTE_ERROR);

            }
        }
        Vector<Map<String, Object>> results = new Vector<Map<String, Object>>();
        for (Map<String, Object> rowIn : input) {
            boolean match = false;
            for (Map<String, Object> rowOut : results) {
                // rowOut already holds its earlier result under the function key, so evaluate can
                // combine it with rowIn's value.
                if (rowsMatchByColumns(rowIn, rowOut, groupColumns)) {
                    for (String function : functions) {
                        rowOut.put(function, Function.evaluate(function, rowOut, rowIn));
                    }
                    match = true;
                    break;
                }
            }

            if (!match) {
                for (String function : functions) {
                    // A null second row marks the first row of a new group.
                    rowIn.put(function, Function.evaluate(function, rowIn, null));
                }
                results.add(rowIn);
            }
        }
        return results;
    }

    /**
     * Null matches only null, and other values are compared with equals; for example row1 "A"
     * against row2 null does not match. An empty column list always matches.
     */
    private boolean rowsMatchByColumns(Map<String, Object> row1, Map<String, Object> row2, String[] columns) {
        boolean match = true;
        for (String col : columns) {
            if (row1.get(col) == null && row2.get(col) != null) {
                match = false;
                break;
            } else if (row1.get(col) != null && !row1.get(col).equals(row2.get(col))) {
                match = false;
                break;
            }

        }

        return match;
    }

    /**
     * Sorts the input in place and returns it. Collections.sort is stable, so sorting by the last
     * key first and the first key last makes the first key primary; for example "A, B DESC" sorts
     * by B descending and then by A. A column text whose part after the first space is "DESC"
     * sorts descending, and any other text sorts ascending.
     */
    private Vector<Map<String, Object>> processOrderBy(Vector<Map<String, Object>> input, String[] orderColumns) {
        if (orderColumns == null || orderColumns.length == 0) {
            return input;
        }
        for (int k = orderColumns.length - 1; k >= 0; k--) {
            final String col = orderColumns[k];
            Collections.sort(input, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> map1, Map<String, Object> map2) {
                    boolean desc;
                    desc = false;
                    String lookupCol = col;
                    int index = col.indexOf(" ");
                    if (index != -1) {
                        String modifier = col.substring(index).trim();
                        if ("DESC".equalsIgnoreCase(modifier)) {
                            desc = true;
                        }
                        lookupCol = col.substring(0, index);

                    }
                    // Keys are looked up upper-cased, so the sort column must exist upper-cased in
                    // the rows.
                    Object key1 = map1.get(lookupCol.toUpperCase());
                    Object key2 = map2.get(lookupCol.toUpperCase());
                    // Nulls sort before other values. A non-Comparable key in map1 compares as equal to anything.
                    int cmp;
                    if (key1 == null || key2 == null) {
                        cmp = (key1 == null ? 0 : 1) - (key2 == null ? 0 : 1);
                    } else {
                        cmp = (key1 instanceof Comparable) ? ((Comparable) key1).compareTo(key2) : 0;
                    }
                    // Negating the result also moves null keys to the end in descending order.
                    return desc ? -cmp : cmp;
                }
            });
        }
        return input;
    }

    /**
     * Throws when no table is given. Otherwise each table's rows are read, alias-expanded and
     * folded left through join, so the row count is the product of the table sizes; for example 3
     * rows by 4 rows gives 12 maps.
     */
    Vector<Map<String, Object>> crossJoin(String[] tables, String[] aliases) throws SQLException {
        if (tables.length == 0) {

            throw new SQLException("Execute error:" + "empty table set", "", ErrorCodes.EXECUTE_ERROR);

        } else if (tables.length == 1) {
            return handleAlias(jdbcStore.read(tables[0]), aliases[0]);
        } else {
            Vector<Map<String, Object>> result = handleAlias(jdbcStore.read(tables[0]), aliases[0]);
            for (int i = 1; i < tables.length; i++) {
                Vector<Map<String, Object>> next = handleAlias(jdbcStore.read(tables[i]), aliases[i]);
                result = join(result, next);
            }
            return result;
        }
    }

    /**
     * Adds alias-qualified copies of every key to the same row maps and keeps the plain keys; for
     * example alias "t" turns {ID=1} into {ID=1, t.ID=1}. The copies are collected in tempMap
     * first because adding to mp while iterating its keySet would throw
     * ConcurrentModificationException.
     */
    Vector<Map<String, Object>> handleAlias(Vector<Map<String, Object>> input, String alias) {
        if (alias == null || "".equals(alias.trim())) {
            return input;
        } else {
            for (Map<String, Object> mp : input) {
                Map tempMap = new HashMap();
                for (String key : mp.keySet()) {
                    tempMap.put(alias + "." + key, mp.get(key));
                }
                mp.putAll(tempMap);
            }
            return input;
        }

    }

    /**
     * Each pair gets a new map into which the right row is copied after the left, so for a plain
     * column name shared by both sides the right side's value wins.
     */
    Vector<Map<String, Object>> join(Vector<Map<String, Object>> left, Vector<Map<String, Object>> right) {
        Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
        for (Map<String, Object> leftMap : left) {
            for (Map<String, Object> rightMap : right) {
                Map<String, Object> joinedMap = new HashMap<String, Object>();
                joinedMap.putAll(leftMap);
                joinedMap.putAll(rightMap);
                result.add(joinedMap);
            }
        }
        return result;
    }

    /**
     * A null condition returns the input vector itself. A logical operator other than AND or OR
     * yields an empty result.
     */
    Vector<Map<String, Object>> filterWhereCondition(Node conditionRoot, Vector<Map<String, Object>> input)
            throws SQLException {
        if (conditionRoot == null) {
            return input;
        }

        if (conditionRoot instanceof ConditionNode) {
            return applyCondition((ConditionNode) conditionRoot, input);
        } else if (conditionRoot instanceof LogicalOperatorNode) {
            LogicalOperatorNode logicalOperatorNode = (LogicalOperatorNode) conditionRoot;
            String operator = logicalOperatorNode.getOperator();
            if ("AND".equalsIgnoreCase(operator)) {
                return and(logicalOperatorNode.leftChild, logicalOperatorNode.rightChild, input);
            } else if ("OR".equalsIgnoreCase(operator)) {
                return or(logicalOperatorNode.leftChild, logicalOperatorNode.rightChild, input);
            }

        } else {

            throw new SQLException("Execute error:" + "unexpected node in parse tree", "", ErrorCodes.EXECUTE_ERROR);

        }
        return new Vector<Map<String, Object>> ();
    }

    /**
     * Keeps the rows for which ConditionEvaluator accepts the column value against the expected
     * value. A column missing from a row is added to that row as null before the comparison.
     */
    Vector<Map<String, Object>> applyCondition(ConditionNode conditionNode, Vector<Map<String, Object>> input) throws SQLException {
        Vector<Map<String, Object>> output = new Vector<Map<String, Object>>();
        for (Map<String, Object> map : input) {
            Object expectedVal = conditionNode.getValue();
            Operator operator = conditionNode.getOperator();

            if(!map.keySet().contains(conditionNode.getColumnName().toUpperCase())){
                map.put(conditionNode.getColumnName().toUpperCase(),null);
            }
            Object columnVal = map.get(conditionNode.getColumnName().toUpperCase());

            // need to handle the marker
            if (expectedVal instanceof String) {
                // A string that names a column holding a non-null value in this row is replaced by
                // that value, which allows column-to-column comparisons; the marker check runs
                // afterwards.
                if (map.get(((String) expectedVal).toUpperCase()) != null) {
                    expectedVal = map.get(((String) expectedVal).toUpperCase());
                }
                if (expectedVal != null && expectedVal instanceof String && ((String) expectedVal).startsWith("?_")) {
                    String strValue = (String) expectedVal;
                    int markerCount = Integer.parseInt(strValue.substring(2));
                    expectedVal = (markerCount <= markerValues.size() - 1 ? markerValues.get(markerCount) : null);
                }
            } else if (expectedVal instanceof List) {
                // need to handle the marker
                List expectedValues = (List) expectedVal;
                for (int i = 0; i < expectedValues.size(); i++) {
                    if (expectedValues.get(i) != null && expectedValues.get(i) instanceof String
                            && ((String) expectedValues.get(i)).startsWith("?_")) {
                        String strValue = (String) expectedValues.get(i);
                        int markerCount = Integer.parseInt(strValue.substring(2));

                        // Resolved marker values are written back into the list itself.
                        expectedValues.set(i, markerCount <= markerValues.size() - 1 ? markerValues.get(markerCount) : null);
                    }
                }
            } else if (expectedVal instanceof SelectStatement) {
                if (((SelectStatement) expectedVal).getSelectColumns().length > 1) {

                    throw new SQLException("Execute error:" + "the select inner query should select a single column ", "", ErrorCodes.EXECUTE_ERROR);

                }
                // The subquery runs again for every outer row, on a new executor that shares the
                // store and marker values.
                Vector<Map<String, Object>> results = new StatementExecutor(jdbcStore, markerValues)
                        .executeSelect((SelectStatement) expectedVal);

                // Operators that are not list operators need exactly one row from the subquery,
                // and its single value becomes the expected value.
                if (!operator.isListOperator() && results.size() != 1) {

                    throw new SQLException("Execute error:" + "the select inner query should return exactly one row for the operator "
                            + operator, "", 2);

                }

                List list = new ArrayList();
                for (Map<String, Object> row : results) {
                    // Values are read under the subquery's select column name as written.
                    list.add(row.get(((SelectStatement) expectedVal).getSelectColumns()[0]));
                }
                if (operator.isListOperator()) {
                    expectedVal = list;
                } else {
                    expectedVal = list.get(0);
                }
            }
            if (ConditionEvaluator.matchesCondition(expectedVal, operator, columnVal)) {
                output.add(map);
            }
        }
        return output;
    }

    Vector<Map<String, Object>> and(Node left, Node right, Vector<Map<String, Object>> input) throws SQLException {

        // The right condition sees only the rows that passed the left condition.
        return filterWhereCondition(right, filterWhereCondition(left, input));
    }

    Vector<Map<String, Object>> or(Node left, Node right, Vector<Map<String, Object>> input) throws SQLException {
        // Both sides are evaluated on the full input; the identity-based union below relies on the
        // filters returning the same row map objects they receive.
        Vector<Map<String, Object>> leftFiltered = filterWhereCondition(left, input);

        Vector<Map<String, Object>> rightFiltered = filterWhereCondition(right, input);

        // The union is built from row map identity. Each input row is kept at most once and the
        // result keeps the input order, not the left-then-right order.
        Set leftPsuedoKeys = Collections.newSetFromMap(new IdentityHashMap());
        for (Map mp : leftFiltered) {
            leftPsuedoKeys.add(mp);
        }
        Set rightPsuedoKeys = Collections.newSetFromMap(new IdentityHashMap());
        for (Map mp : rightFiltered) {
            rightPsuedoKeys.add(mp);
        }
        Set oRedPsuedoKeys = Collections.newSetFromMap(new IdentityHashMap());
        oRedPsuedoKeys.addAll(leftPsuedoKeys);
        oRedPsuedoKeys.addAll(rightPsuedoKeys);
        Vector result = new Vector();
        for (Map mp : input) {
            if (oRedPsuedoKeys.contains(mp)) {
                result.add(mp);
            }
        }

        return result;

    }

}
