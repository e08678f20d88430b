/*
 * Turns simple SQL text (create, drop, insert, update, delete and select) into statement objects,
 * by walking tokens from an SQLTokenizer. Each public parse method builds its own tokenizer, reads
 * non-blank tokens through getNextValidToken, checks the keywords in a fixed order and upper-cases
 * table and column names. WHERE text is gathered back into a space-joined string and handed to
 * parseWhereClause, which builds a tree of condition and logical-operator nodes on a stack.
 * Bracketed values go through parseSubQueryOrList, which returns either a parsed sub-select or a
 * list of values. The markerCount field is shared by all calls on one instance: each bare "?"
 * value becomes "?_n" and the count goes up, so markers keep numbering across statements and
 * nested sub-queries.
 */
package com.tibco.ax.jdbc.parse;

import com.tibco.ax.jdbc.common.ErrorCodes;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A hand written SQL parser that handles simple SQL string like create table, select, update, insert, delete, drop table.
 *
 */
public class SQLParser {
	/**
	 * Next number handed to a "?" placeholder by handleMarker; nothing resets it, so it keeps
	 * growing across every parse call on the same instance.
	 */
	int markerCount;
	
	public SQLParser(){
		// Marker numbering starts at 1, so the first "?" becomes "?_1".
		markerCount = 1;
	}
	
	public SQLParser(int count){
		// Lets a sub-query parser continue from the outer parser's current marker number instead
		// of restarting at 1.
		markerCount = count;
	}
	
	/**
	 * Parses the create table statement, such as:<br/>
	 * create booktable(columnName1 columnType1, columnName2 columnType2 (columnTypeLength), ...)
	 * @param sql
	 * @return create statement
	 * @throws SQLException
	 */
	public CreateStatement parseCreate(String sql) throws SQLException{
		// Whitespace-only or null input is rejected before any tokenizing happens.
		if(sql == null || sql.trim().equalsIgnoreCase("")){
			throw new SQLException("Parse error:empty sql", "", ErrorCodes.PARSE_ERROR);
		}
		SQLTokenizer tokenizer = new SQLTokenizer(sql);
		String nextToken = this.getNextValidToken(tokenizer);
		if(!"create".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected create keyword", "", ErrorCodes.PARSE_ERROR);
		}
		
		String tableName = this.getNextValidToken(tokenizer);
		if(tableName == null){
			throw new SQLException("Parse error:missing table name", "", ErrorCodes.PARSE_ERROR);
		}
		// Table and column names are stored upper-cased, so later lookups do not depend on how the
		// SQL was cased.
		tableName = tableName.toUpperCase();
		
		nextToken = this.getNextValidToken(tokenizer);
		if(!"(".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected (", "", ErrorCodes.PARSE_ERROR);
		}
		Vector<String> columns = new Vector<String>();
		Vector<String> types = new Vector<String>();
		nextToken = this.getNextValidToken(tokenizer);
		// Each pass reads one column definition: a name, a type, then a comma, a bracketed length,
		// or the closing bracket. For "age integer(15)," this gives column AGE and type
		// INTEGER(15).
		while(nextToken != null && !")".equalsIgnoreCase(nextToken)){
			columns.add(nextToken.toUpperCase());
			nextToken = this.getNextValidToken(tokenizer);
			if(nextToken == null){
				// Every break leaves nextToken null, so the check after the loop reports the
				// missing closing bracket.
				break;
			}
			String type = nextToken;
			nextToken = this.getNextValidToken(tokenizer);
			if(nextToken == null){
				break;
			}

			
			// A token that is not a comma is either the start of a length such as "(15)" or the
			// closing bracket of the column list.
			if(!",".equalsIgnoreCase(nextToken)){
				if("(".equalsIgnoreCase(nextToken)){
					type = type+"(";
					nextToken = this.getNextValidToken(tokenizer);
					if(nextToken == null){
						break;
					}
					type = type+nextToken;
					nextToken = this.getNextValidToken(tokenizer);
					if(!")".equalsIgnoreCase(nextToken)){
						throw new SQLException("Parse error:expected )", "", ErrorCodes.PARSE_ERROR);
					}
					type = type+")";
					nextToken = this.getNextValidToken(tokenizer);
					if(nextToken == null){
						break;
					}
					if(!",".equalsIgnoreCase(nextToken)){
						// Here the token after a length is not a comma (normally the final ")"),
						// so it is pushed back for the read at the end of the loop to see it.
						tokenizer.pushBack(nextToken);
					}
				}else{
					// For "salary float)" the ")" after the type is pushed back, so the loop
					// condition ends the list on the next read.
					tokenizer.pushBack(nextToken);
				}
					
			}
			types.add(type.toUpperCase());
			
			nextToken = this.getNextValidToken(tokenizer);
		}
		
		// If the list ran out of tokens before a closing ")", the statement is incomplete and is
		// rejected.
		if(nextToken == null){
			throw new SQLException("Parse error:unexpected end of tokens", "", ErrorCodes.PARSE_ERROR);
		}
		
		// Only the table name, column names and types are filled in; the last two arguments are
		// always null here.
		CreateStatement stmt = new CreateStatement(tableName, columns.toArray(new String[0]), types.toArray(new String[0]), null, null);
		
		return stmt;
	}
	
	/**
	 * Parses a drop statement, such as:<br/>
	 * drop booktable
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public DropStatement parseDropStatement(String sql) throws SQLException{
		if(sql == null || sql.trim().equalsIgnoreCase("")){
			throw new SQLException("Parse error:empty sql", "", ErrorCodes.PARSE_ERROR);
		}
		
		SQLTokenizer tokenizer = new SQLTokenizer(sql);
		String nextToken = this.getNextValidToken(tokenizer);
		if(!"drop".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected drop keyword", "", ErrorCodes.PARSE_ERROR);
		}
		// Any tokens after the table name are not read.
		String tableName = this.getNextValidToken(tokenizer);
		if(tableName == null){
			throw new SQLException("Parse error:missing table name", "", ErrorCodes.PARSE_ERROR);
		}
		tableName = tableName.toUpperCase();
		
		return new DropStatement(tableName);
	}
	
	public InsertStatement parseInsert(String sql) throws SQLException{
		if(sql == null || sql.trim().equalsIgnoreCase("")){
			throw new SQLException("Parse error:empty sql", "", ErrorCodes.PARSE_ERROR);
		}
		SQLTokenizer tokenizer = new SQLTokenizer(sql);
		String nextToken = getNextValidToken(tokenizer);
		if(!"insert".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected update keyword", "", ErrorCodes.PARSE_ERROR);
		}
		
		nextToken = getNextValidToken(tokenizer);
		if(!"into".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected update keyword", "", ErrorCodes.PARSE_ERROR);
		}
		
		String tableName = getNextValidToken(tokenizer);
		if(tableName == null){
			throw new SQLException("Parse error:missing table name in update", "", ErrorCodes.PARSE_ERROR);
		}
		tableName = tableName.toUpperCase();
		
		nextToken = getNextValidToken(tokenizer);
		if(!"(".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected (", "", ErrorCodes.PARSE_ERROR);
		}
		
		Vector<String> columns = new Vector<String>();
		Vector<String> values = new Vector<String>();
		nextToken = getNextValidToken(tokenizer);
		// Reads column names up to the closing bracket and skips the commas between them.
		while(nextToken != null && !")".equalsIgnoreCase(nextToken)){
			if(!",".equalsIgnoreCase(nextToken)){
				columns.add(nextToken.toUpperCase());
			}
			nextToken = getNextValidToken(tokenizer);
		}
		// A null token means the input ended before the column list was closed.
		if(nextToken == null){
			throw new SQLException("Parse error:expected )", "", ErrorCodes.PARSE_ERROR);
		}
		
		nextToken = getNextValidToken(tokenizer);
		if(!"values".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected values keyword", "", ErrorCodes.PARSE_ERROR);
		}
		
		nextToken = getNextValidToken(tokenizer);
		if(!"(".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected (", "", ErrorCodes.PARSE_ERROR);
		}
		nextToken = getNextValidToken(tokenizer);
		// Each value first gets marker numbering, then loses one pair of surrounding single
		// quotes, so "?" becomes "?_1" and "'TOM'" becomes "TOM".
		while(nextToken != null && !")".equalsIgnoreCase(nextToken)){
			if(!",".equalsIgnoreCase(nextToken)){
				values.add(stripQuotes(handleMarker(nextToken)));
			}
			nextToken = getNextValidToken(tokenizer);
		}
		if(nextToken == null){
			throw new SQLException("Parse error:expected )", "", ErrorCodes.PARSE_ERROR);
		}
		
		// Column and value arrays line up by position, because both loops skip only commas.
		return new InsertStatement(tableName, columns.toArray(new String[0]), values.toArray());
	}
	
	public UpdateStatement parseUpdate(String sql) throws SQLException{
		if(sql == null || sql.trim().equalsIgnoreCase("")){
			throw new SQLException("Parse error:empty sql", "", ErrorCodes.PARSE_ERROR);
		}
		SQLTokenizer tokenizer = new SQLTokenizer(sql);
		String nextToken = getNextValidToken(tokenizer);
		if(!"update".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected update keyword", "", ErrorCodes.PARSE_ERROR);
		}
		
		String tableName = getNextValidToken(tokenizer);
		if(tableName == null){
			throw new SQLException("Parse error:missing table name in update", "", ErrorCodes.PARSE_ERROR);
		}
		tableName = tableName.toUpperCase();
		
		nextToken = getNextValidToken(tokenizer);
		if(!"set".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected set keyword", "", ErrorCodes.PARSE_ERROR);
		}
		
		Vector<String> columns = new Vector<String>();
		Vector values = new Vector();
		nextToken = getNextValidToken(tokenizer);
		// Reads "column = value" pairs until WHERE or the end of input, skipping the commas
		// between pairs.
		while(nextToken != null && !nextToken.equalsIgnoreCase("where")){
			if(",".equalsIgnoreCase(nextToken)){
				nextToken = getNextValidToken(tokenizer);
				continue;
			}
			
			String column = nextToken.toUpperCase();
			
			nextToken = getNextValidToken(tokenizer);
			// Each column name must be followed directly by "=".
			if(nextToken == null || !"=".equalsIgnoreCase(nextToken)){
				throw new SQLException("Parse error:expected = keyword", "", ErrorCodes.PARSE_ERROR);
			}
			Object value = null;
			nextToken = getNextValidToken(tokenizer);
			if(nextToken== null){
				throw new SQLException("Parse error:missing value for set", "", ErrorCodes.PARSE_ERROR);
			}
			value = nextToken;

			// A value that opens with "(" is pushed back so parseSubQueryOrList can read the
			// bracketed part as a whole sub-select or value list, for example "(select sal from
			// dept where a > 100)".
			if("(".equalsIgnoreCase(nextToken)){
				tokenizer.pushBack(nextToken);
				value = parseSubQueryOrList(tokenizer);
			}
			columns.add(column);
			// Only plain token values get marker numbering and quote stripping; a sub-select or
			// list is stored as returned.
			if(value instanceof String){
				values.add(stripQuotes(handleMarker((String)value)));
			}else{
				values.add(value);
			}
			
			nextToken = getNextValidToken(tokenizer);
		}
		
		// Everything after WHERE is joined with leading spaces, for example " id = 1000 AND code =
		// 'AAA'", and handed to parseWhereClause for a second tokenizing pass.
		String whereClause = "";
		nextToken = getNextValidToken(tokenizer);
		while(nextToken != null){
			whereClause = whereClause+" "+nextToken;
			nextToken = getNextValidToken(tokenizer);
		}
		
		// An empty where string gives a null condition, meaning no WHERE clause was given.
		UpdateStatement stmt = new UpdateStatement(tableName, columns.toArray(new String[0]), values.toArray(), "".equalsIgnoreCase(whereClause) ? null : parseWhereClause(whereClause));
		
		return stmt;
	}
	
	public DeleteStatement parseDelete(String sql) throws SQLException{
		if(sql == null || sql.trim().equalsIgnoreCase("")){
			throw new SQLException("Parse error:empty sql", "", ErrorCodes.PARSE_ERROR);
		}
		
		SQLTokenizer tokenizer = new SQLTokenizer(sql);
		String nextToken = getNextValidToken(tokenizer);
		if(!"delete".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected delete keyword", "", ErrorCodes.PARSE_ERROR);
		}
		
		nextToken = getNextValidToken(tokenizer);
		if(!"from".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected from keyword", "", ErrorCodes.PARSE_ERROR);
		}
		
		String tableName = getNextValidToken(tokenizer);
		if(tableName == null){
			throw new SQLException("Parse error:missing table name in update", "", ErrorCodes.PARSE_ERROR);
		}
		tableName = tableName.toUpperCase();
		
		String whereClause = "";
		nextToken = getNextValidToken(tokenizer);
		// The where text is collected only when the token after the table name is WHERE; any other
		// trailing token is dropped.
		if("where".equalsIgnoreCase(nextToken)){
			nextToken = getNextValidToken(tokenizer);
			while(nextToken != null){
				whereClause = whereClause+" "+nextToken;
				nextToken = getNextValidToken(tokenizer);
			}
		}
		
		return new DeleteStatement(tableName, "".equalsIgnoreCase(whereClause) ? null : parseWhereClause(whereClause));
	}
	
	/**
	 * Parses the select statement, such as:<br/>
	 * select * (or count(*)) from (table1, table2) where (col1 = val1 and col2 = val2) or (col3 = val4)
	 * group by col5 order by col6
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public SelectStatement parseSelect(String sql) throws SQLException{
		if(sql == null || sql.trim().equalsIgnoreCase("")){
			throw new SQLException("Parse error:empty sql", "", ErrorCodes.PARSE_ERROR);
		}
		
		SQLTokenizer tokenizer = new SQLTokenizer(sql);
		String nextToken = getNextValidToken(tokenizer);
		if(!"select".equalsIgnoreCase(nextToken)){
			throw new SQLException("Parse error:expected select keyword", "", ErrorCodes.PARSE_ERROR);
		}
		
		Vector<String> columns = new Vector<String>();
		nextToken = getNextValidToken(tokenizer);
		// Collects select-list entries up to FROM, skipping commas; a name followed by "(" is
		// treated as a one-argument function call.
		while(nextToken != null && !nextToken.equalsIgnoreCase("from")){
			if(",".equalsIgnoreCase(nextToken)){
				nextToken = getNextValidToken(tokenizer);
				continue;
			}
			boolean isFunction = false;
			// One-token lookahead: the token is read, checked for "(" and pushed back again, so
			// the stream is unchanged whichever branch runs.
			String peekToken = getNextValidToken(tokenizer);
			if("(".equalsIgnoreCase(peekToken)){
				isFunction = true;
			}
			tokenizer.pushBack(peekToken);
			if(isFunction){
				// Builds a single-argument call from name, "(", argument and ")", so "count(age)"
				// is stored as "COUNT(AGE)"; any extra argument tokens before the ")" cause an
				// error.
				String function = nextToken;
				peekToken = getNextValidToken(tokenizer);
				function = function+"(";
				function = function+getNextValidToken(tokenizer);
				nextToken = getNextValidToken(tokenizer);
				if(!")".equalsIgnoreCase(nextToken)){
					throw new SQLException("Parse error:expected )", "", ErrorCodes.PARSE_ERROR);
				}
				function = function+")";
				columns.add(function.toUpperCase());
			}else{
				columns.add(nextToken.toUpperCase());
			}
			nextToken = getNextValidToken(tokenizer);
		}
		if(columns.isEmpty()){
			throw new SQLException("Parse error:empty select columns", "", ErrorCodes.PARSE_ERROR);
		}
		Vector<String> tables = new Vector<String>();
		Vector<String> tableAliases = new Vector<String>();
		// The first token after FROM or after a comma is a table name; a second token before the
		// next comma is that table's alias.
		boolean startTable = true;//not an alias
		nextToken = getNextValidToken(tokenizer);
		while(nextToken != null && !nextToken.equalsIgnoreCase("where") && !nextToken.equalsIgnoreCase("order") && !nextToken.equalsIgnoreCase("group")){
			if(",".equalsIgnoreCase(nextToken)){
				startTable = true;
			}else{
				if(startTable){
					// Pads aliases with null so index i in tableAliases always belongs to table i.
					// For "customer, dept d" this gives tables [CUSTOMER, DEPT] and aliases [null,
					// D].
					while(tableAliases.size() < tables.size()){
						tableAliases.add(null);
					}
					tables.add(nextToken.toUpperCase());
					startTable = false;
				}else{
					tableAliases.add(nextToken.toUpperCase());
				}
			}
			nextToken = getNextValidToken(tokenizer);
		}
		if(tables.isEmpty()){
			throw new SQLException("Parse error:empty select table list", "", ErrorCodes.PARSE_ERROR);
		}
		// Tables at the end of the list without an alias get a null too, so both arrays end up the
		// same length.
		for(int k = tableAliases.size(); k < tables.size(); k++){
			tableAliases.add(null);
		}

		String whereClause = "";
		if("where".equalsIgnoreCase(nextToken)){
			nextToken = this.getNextValidToken(tokenizer);
			// WHERE text stops at GROUP or ORDER, so GROUP BY must come before ORDER BY for both
			// to be recognised.
			while(nextToken != null && !nextToken.equalsIgnoreCase("order") && !nextToken.equalsIgnoreCase("group")){
				whereClause = whereClause+" "+nextToken;
				nextToken = this.getNextValidToken(tokenizer);
			}
		}

		Vector<String> groupColumns = new Vector<String>();
		Vector<String> orderColumns = new Vector<String>();

		if(nextToken != null && nextToken.equalsIgnoreCase("group")){
			nextToken = this.getNextValidToken(tokenizer);
			if(!"by".equalsIgnoreCase(nextToken)){
				throw new SQLException("Parse error:expected by keyword", "", ErrorCodes.PARSE_ERROR);
			}
			nextToken = this.getNextValidToken(tokenizer);
			
			// Group columns run up to ORDER or the end of input; a GROUP BY with no columns is
			// rejected below.
			while(nextToken != null && !nextToken.equalsIgnoreCase("order")){
				if(!",".equalsIgnoreCase(nextToken)){
					groupColumns.add(nextToken.toUpperCase());
				}
				nextToken = this.getNextValidToken(tokenizer);
			}
			if(groupColumns.isEmpty()){
				throw new SQLException("Parse error:empty group by columns", "", ErrorCodes.PARSE_ERROR);
			}
		}
		
		if(nextToken != null && nextToken.equalsIgnoreCase("order")){
			nextToken = this.getNextValidToken(tokenizer);
			if(!"by".equalsIgnoreCase(nextToken)){
				throw new SQLException("Parse error:expected by keyword", "", ErrorCodes.PARSE_ERROR);
			}
			nextToken = this.getNextValidToken(tokenizer);
			while(nextToken != null){
				// Commas and stray ASC/DESC tokens are skipped; a direction is kept only when it
				// directly follows a column.
				if(",".equalsIgnoreCase(nextToken) || "ASC".equalsIgnoreCase(nextToken) || "DESC".equalsIgnoreCase(nextToken)){
					nextToken = this.getNextValidToken(tokenizer);
					continue;
				}
				// Order entries keep their original case, and a direction is joined with a space,
				// so "age desc" is stored as "age desc".
				String orderBy = nextToken;
				nextToken = this.getNextValidToken(tokenizer);
				if(nextToken != null){
					if("ASC".equalsIgnoreCase(nextToken) || "DESC".equalsIgnoreCase(nextToken)){
						orderBy = orderBy+" "+nextToken;
					}else{
						// A token that is not a direction is pushed back so the read at the end of
						// the loop treats it as the next entry.
						tokenizer.pushBack(nextToken);
					}
				}
				orderColumns.add(orderBy);
				nextToken = this.getNextValidToken(tokenizer);
			}
			
			if(orderColumns.isEmpty()){
				throw new SQLException("Parse error:empty order by columns", "", ErrorCodes.PARSE_ERROR);
			}
		}
		
		// The where tree is built only after the clause text is fully collected, since
		// parseWhereClause tokenizes that text again from scratch.
		SelectStatement sel = new SelectStatement(columns.toArray(new String[0]), tables.toArray(new String[0]), tableAliases.toArray(new String[0]),"".equalsIgnoreCase(whereClause) ? null : parseWhereClause(whereClause), groupColumns.toArray(new String[0]), orderColumns.toArray(new String[0]));
		
		return sel;
	}
	
	/**
	 * Parses the where clause expression.
	 * @param whereClause
	 * @return
	 * @throws SQLException
	 */
	public Node parseWhereClause(String whereClause) throws SQLException{
		// The stack holds bracket markers, finished sub-expressions and logical operators that are
		// still waiting for a right operand.
		Stack<Node> stack = new Stack<Node>();
		
		SQLTokenizer tokenizer = new SQLTokenizer(whereClause);
		
		String token = null;
		// Reads raw tokens here and skips blanks by hand, so that brackets and AND/OR are handled
		// before a condition is parsed.
		while((token = tokenizer.nextToken()) != null){
			if(token.trim().equalsIgnoreCase("")){//skip white space
				continue;
			}
			
			if("(".equalsIgnoreCase(token)){
				stack.push(new LeftBracketNode());
				continue;
			}
			if(")".equalsIgnoreCase(token)){
				// Expects exactly one finished expression above the matching bracket marker; both
				// are popped, and Stack.pop throws EmptyStackException for an unmatched ")".
				Node expr = stack.pop();					
				stack.pop();
				// If a logical operator sits below the bracket, the bracketed expression becomes
				// its right child; otherwise it is pushed back as a finished operand.
				if(!stack.empty() && !(stack.peek() instanceof LeftBracketNode)){
					Node topLevelExpr = stack.peek();
					topLevelExpr.rightChild = expr;
				}else{
					stack.push(expr);
				}
				continue;
			}
			// AND/OR take the expression on top of the stack as their left child, so operators
			// group left to right with no precedence: "a = 1 and b = 2 or c = 3" becomes ((a and
			// b) or c).
			if(isLogicalOperator(token)){
				LogicalOperatorNode logicalOperatorNode = new LogicalOperatorNode(token);
				Node top = stack.pop();
				logicalOperatorNode.leftChild = top;
				stack.push(logicalOperatorNode);
				continue;
			}
			
			// Any other token starts a condition of the form column, operator, value.
			String column = token;
	
			String operatorStr = getNextValidToken(tokenizer);
			if(operatorStr == null){
				throw new SQLException("Parse error:missing operator in where condition", "", ErrorCodes.PARSE_ERROR);
			}
			
			boolean subQuery = false;
			boolean between = false;
			// NOT must be followed by EQUALS, IN or LIKE, giving operators such as "NOT IN"; NOT
			// IN and IN both expect a bracketed value.
			if("NOT".equalsIgnoreCase(operatorStr)){
				String notOperator = getNextValidToken(tokenizer);
				if(!"EQUALS".equalsIgnoreCase(notOperator) && !"IN".equalsIgnoreCase(notOperator) && !"LIKE".equalsIgnoreCase(notOperator)){
					throw new SQLException("Parse error:expected EQUALS/IN/LIKE after NOT in where condition", "", ErrorCodes.PARSE_ERROR);
				}
				operatorStr = operatorStr+" "+notOperator;
				if("IN".equalsIgnoreCase(notOperator)){
					subQuery = true;
				}
			}else if ("IN".equalsIgnoreCase(operatorStr)){
				subQuery = true;
			} else if ("STARTS".equalsIgnoreCase(operatorStr) || "ENDS".equalsIgnoreCase(operatorStr)){
				String startOperator = getNextValidToken(tokenizer);
				if(!"LIKE".equalsIgnoreCase(startOperator)){
					throw new SQLException("Parse error:expected LIKE after "+operatorStr+" in where condition", "", ErrorCodes.PARSE_ERROR);
				}
				operatorStr = operatorStr+" "+startOperator;
			} else if("BETWEEN".equalsIgnoreCase(operatorStr)){
				between = true;
			}
			// An equality followed by "(" is read as a sub-query; the token is pushed back because
			// parseSubQueryOrList expects to read the "(" itself.
			if(!subQuery && ("=".equalsIgnoreCase(operatorStr) || "EQUALS".equalsIgnoreCase(operatorStr))){
				String tkn = getNextValidToken(tokenizer);
				if("(".equals(tkn)){
					subQuery = true;
				}
				if(tkn != null){
					tokenizer.pushBack(tkn);
				}
			}
			
			// The value comes from one of three readers: a sub-select or list, a two-item BETWEEN
			// pair, or one token.
			Object value = subQuery ? parseSubQueryOrList(tokenizer) : (between ? parseBetween(tokenizer) : getNextValidToken(tokenizer));
			
			if(value == null){
				throw new SQLException("Parse error:missing value in where condition", "", ErrorCodes.PARSE_ERROR);
			}
			// Operator text is looked up only after the value is read, so an unknown operator is
			// reported even when the value is present.
			Operator operator = Operator.getOperator(operatorStr);
			if(operator == Operator.OPERATOR_UNKNOWN){
				throw new SQLException("Parse error:unknown operator "+operatorStr, "", ErrorCodes.PARSE_ERROR);
			}
			// Single values lose their quotes first and then get marker numbering.
			if(value instanceof String){
				value = stripQuotes((String)value);
				value = handleMarker((String)value);
			}
			// Marker numbering is applied to list items as well, such as IN lists and BETWEEN
			// bounds.
			if(value instanceof List){
				List list = (List)value;
				for(int i = 0; i < list.size(); i++){
					if(list.get(i) != null && (list.get(i) instanceof String)){
						list.set(i, handleMarker((String)list.get(i)));
					}
				}
			}
			ConditionNode conditionNode = new ConditionNode(column, operator,value);
			
			// When a logical operator is on top, the new condition fills its right side and the
			// operator stays on the stack as the current expression.
			if(!stack.empty() && stack.peek().getNodeType().equals(NodeType.LOGICAL_OPERATOR)){
				Node expr = stack.peek();
				expr.rightChild = conditionNode;
			}else{
				stack.push(conditionNode);
			}
		}
		// A valid clause reduces to exactly one root node; an unclosed "(" leaves extra nodes and
		// is rejected.
		if(!stack.isEmpty() && stack.size() <= 1){
			return stack.pop();
		}
			
		throw new SQLException("Parse error:invalid expression in where clause", "", ErrorCodes.PARSE_ERROR);
	}
	
	/**
	 * Reads "low AND high" after BETWEEN and returns [low, high] with quotes stripped. It uses up
	 * the AND itself, so that AND is never taken as a logical operator.
	 */
	List<String> parseBetween(SQLTokenizer tokenizer) throws SQLException{
		List<String> list = new ArrayList<String>();
		String nextValidToken = getNextValidToken(tokenizer);
		list.add(stripQuotes(nextValidToken));
		nextValidToken = getNextValidToken(tokenizer);
		if(!"AND".equalsIgnoreCase(nextValidToken)){
			throw new SQLException("Parse error:expected AND keyword for BETWEEN operator", "", ErrorCodes.PARSE_ERROR);
		}
		nextValidToken = getNextValidToken(tokenizer);
		list.add(stripQuotes(nextValidToken));
		return list;
	}
	
	/**
	 * Expects "(" next and gathers the tokens up to its matching ")", keeping nested brackets. The
	 * text becomes a sub-select when it starts with "select" and a list of values otherwise.
	 */
	Object parseSubQueryOrList(SQLTokenizer tokenizer) throws SQLException{
		String nextValidToken = getNextValidToken(tokenizer);
		if(!"(".equalsIgnoreCase(nextValidToken)){
			throw new SQLException("Parse error:sub query not started with bracket", "", ErrorCodes.PARSE_ERROR);
		}
		int leftBracketCount = 1;
		int rightBracketCount = 0;
		
		String subQuery = "";
		nextValidToken = getNextValidToken(tokenizer);
		// Stops as soon as the counts match; the closing ")" is then the current token but is not
		// added, so "(10, 15)" collects " 10 , 15".
		while(nextValidToken != null && leftBracketCount > rightBracketCount){
			if("(".equalsIgnoreCase(nextValidToken)){
				leftBracketCount++;
			}
			if(")".equalsIgnoreCase(nextValidToken)){
				rightBracketCount++;
			}
			if(leftBracketCount > rightBracketCount){
				subQuery = subQuery+" "+nextValidToken;
				nextValidToken = getNextValidToken(tokenizer);
			}
		}
		// Running out of tokens before the brackets balance means the sub-query was never closed.
		if(nextValidToken == null){
			throw new SQLException("Parse error:sub query not terminated with bracket", "", ErrorCodes.PARSE_ERROR);
		}
		
		if(subQuery.trim().toLowerCase().startsWith("select")){
			// The nested parser starts at this parser's marker number and hands back its final
			// count, so "?" markers inside and after the sub-query do not repeat numbers.
			SQLParser subParser = new SQLParser(this.markerCount);
			SelectStatement subSelect = subParser.parseSelect(subQuery);
			// continue marker numbering after the markers used by the sub query
			this.markerCount = subParser.markerCount;
			return subSelect;
		}else{
			List<String> values = new ArrayList<String>();
			// List text is tokenized again; commas are dropped and each item loses its quotes, so
			// " 10 , 15" gives ["10", "15"].
			SQLTokenizer valueTokenizer = new SQLTokenizer(subQuery);
			String valueToken = getNextValidToken(valueTokenizer);
			while(valueToken != null){
				if(!",".equals(valueToken)){
					values.add(stripQuotes(valueToken.trim()));
				}
				valueToken = getNextValidToken(valueTokenizer);
			}
			return values;
		}
	}
	
	/**
	 * Removes only one pair of surrounding single quotes, so "'Tom'" becomes "Tom"; text without
	 * both quotes is returned unchanged.
	 */
	String stripQuotes(String str){
		if(str != null && str.startsWith("'") && str.endsWith("'")){
			str = str.substring(1, str.length()-1);
		}
		return str;
	}
	
	/**
	 * Only the exact token "?" is replaced. With markerCount at 3 it returns "?_3" and leaves the
	 * count at 4.
	 */
	String handleMarker(String str){
		if(str == null){
			return str;
		}
		if("?".equals(str)){
			return "?_"+(markerCount++);
		}
		return str;
	}
	
	/**
	 * Skips tokens that are empty after trimming and returns null once the tokenizer is used up,
	 * which callers treat as end of input.
	 */
	String getNextValidToken(SQLTokenizer tokenizer) throws SQLException{
		String nextValidToken = null;
		while((nextValidToken = tokenizer.nextToken()) != null){
			if(nextValidToken.trim().equalsIgnoreCase("")){
				continue;
			}
			break;
		}
		return nextValidToken;
	}
	
	/**
	 * Only AND and OR, in any case, join conditions; NOT is handled instead as part of an
	 * operator.
	 */
	boolean isLogicalOperator(String op){
		return op != null && ("AND".equalsIgnoreCase(op) || "OR".equalsIgnoreCase(op));
	}
	
	/**
	 * Runs sample statements through each parse method; only the create result is printed.
	 */
	public static void main(String[] args) throws Exception{
		SQLParser parser = new SQLParser();
		parser.parseWhereClause("(name NOT EQUALS 'Tom and Smith' and age NOT IN (select age from customer where name = 'asd(' and (code > 100)) or (sal IN (10, 15)) )");
		
		parser.parseSelect("select name, age from customer a, dept b where ( name = 'Tom and Smith' and (age =? or sal >= 5000) ) group by name, age order by age");
		
		parser.parseSelect("select name, count(age) from customer");
		
		parser.parseUpdate("update customer set name='tom' , sal = (select sal from dept where a > 100) where id = 1000 AND code='AAA'");
		
		parser.parseDelete("delete from customer where id = 1000 AND code='AAA'");
		
		parser.parseInsert("insert into customer(name, id) values('TOM', 224)");
		
		CreateStatement createStatement = parser.parseCreate("create Customer(name varchar, age integer(15), salary float)");
		System.out.print(createStatement);
	}
}
