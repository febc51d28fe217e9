/*
 * Rewrites the text of a SQL WHERE clause into a condition string written in store column names.
 * parseWhere parses the text with JSqlParser, toConditionList walks the and/or tree recursively,
 * and toSqlCondition turns each leaf predicate into text. Each leaf names its column through
 * YdbSqlUtils.toYdbColumn. Empty pieces are dropped at every level, and a missing WHERE gives an
 * empty string.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.jdbc.ObjectExpression;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.schema.Column;

public class WhereClauseParser {
	protected static Expression unwrapParentheses(Expression expression) {
		if (expression instanceof Parenthesis)
			return unwrapParentheses(((Parenthesis) expression).getExpression());
		return expression;
	}
    /**
     * Every branch adds at most one string, so the returned list is empty or holds one condition.
     * For a = 1 and b = 2, each side yields one condition, giving the single entry (A = '1' and B
     * = '2'), where A and B are the mapped column names.
     */
    public static ArrayList<String> toConditionList(Expression expression,ColsInfo cols) {
		ArrayList<String> result = new ArrayList<String>();
		if(expression==null){
			return result;
		}
		if (expression instanceof OrExpression || expression instanceof AndExpression) {
			String operator = (expression instanceof OrExpression)? " or " : " and ";

			ArrayList<String> conditions = new ArrayList<String>();
			BinaryExpression oe = (BinaryExpression) expression;

			conditions.addAll(toConditionList(oe.getLeftExpression(),cols));

			conditions.addAll(toConditionList(oe.getRightExpression(),cols));
			StringBuffer temps=new StringBuffer();
			int count=0;
			String firsts="";
			for (Iterator it = conditions.iterator(); it.hasNext();) {
				String ss = (String) it.next();
				if(!ss.isEmpty())
				{
					temps.append(firsts).append(ss);
					firsts=operator;
					count++;
				}
			}
			// A single surviving side is added bare. Two sides are wrapped in parentheses, so an
			// or nested under an and keeps its grouping.
			if(count==1)
				result.add(temps.toString());
			if(count>1)
				result.add("("+temps.toString()+")");
		}
		else if (expression instanceof Parenthesis) {
			// The inner call returns at most one string, so a parenthesised group collapses to
			// that string without extra parentheses.
			String operator =" and ";
			Expression expr = unwrapParentheses(expression);

			ArrayList<String> conditions = new ArrayList<String>();
			conditions.addAll(toConditionList(expr,cols));
			StringBuffer temps=new StringBuffer();
			int count=0;
			String firsts="";
			for (Iterator it = conditions.iterator(); it.hasNext();) {
				String ss = (String) it.next();
				if(!ss.isEmpty())
				{
					temps.append(firsts).append(ss);
					firsts=operator;
					count++;
				}
			}
			if(count==1)
				result.add(temps.toString());
			if(count>1)
				result.add("("+temps.toString()+")");
		}
		else {
			result.add(toSqlCondition(expression,cols));
		}
		return result;
	}
    /**
     * Calls a public no-argument method by name, so leaves of expression types that share no
     * getter type can be read the same way. Any failure, including a missing method, yields null.
     */
    private static Object invokeNoArgMethod(Object ob,String mt){
    	try{
    		return ob.getClass().getMethod(mt, new Class[]{}).invoke(ob, new Object[]{});   
    	}catch(Exception ee){
    		return null;
    	}
    }
	protected static String toSqlCondition(Expression expression,ColsInfo cols){
        ObjectExpression oe=new ObjectExpression();
        {
        	Object odd=invokeNoArgMethod(expression, "getLeftExpression");
        	if(odd instanceof LongValue){
        		oe.setColumnname(((LongValue)odd).getStringValue());
        	}else{
        		// Any left side other than a numeric literal must be a Column; another type makes
        		// the cast throw, and the exception reaches the caller.
        		oe.setColumnname(((Column)invokeNoArgMethod(expression, "getLeftExpression")).getColumnName());
        	}
        	
            if(expression instanceof BinaryExpression){
            	BinaryExpression t=(BinaryExpression)expression;
            	oe.setExp(t.getStringExpression());
                if(t.getRightExpression() instanceof Function)
                	oe.setValue( invokeNoArgMethod(t.getRightExpression(), "toString"));
                else            
                	oe.setValue(invokeNoArgMethod(t.getRightExpression(),"getValue"));            	
            }else{
            	// For a non-binary predicate, the operator text is whatever follows the left
            	// operand in its printed form, so x IS NULL gives IS NULL.
            	oe.setExp(((String)invokeNoArgMethod(expression,"toString")).substring(String.valueOf(odd).length()).trim());            
            }
        }
        String exp=oe.getExp();
        String columnname=oe.getColumnname();
        // A null value becomes the text null, which a binary condition emits quoted as 'null'; x =
        // 5 renders as the mapped column followed by = '5'.
        String ss=String.valueOf(oe.getValue());
        // NOT IN is tested first because its text also contains IN; the part after the keyword,
        // such as (1, 2), is copied unchanged.
        if(exp.indexOf("NOT IN")>=0){
            String[] t2 = exp.split("NOT IN");
            String yes=YdbSqlUtils.toYdbColumn(columnname,cols) + " not in "+t2[1]+"";
            return yes;
        } else if(exp.indexOf("IN")>=0){
            String[] t2 = exp.split("IN", 2);
            String yes=YdbSqlUtils.toYdbColumn(columnname,cols) + "  in "+t2[1]+"";
            return yes;
        }else if(!(expression instanceof BinaryExpression))
            return YdbSqlUtils.toYdbColumn(columnname,cols) +  " "+exp;
        else
            return YdbSqlUtils.toYdbColumn(columnname,cols) +  " "+exp +" '"+ ss+"'";

    }
	public static String parseWhere(String where,ColsInfo cols) throws Exception{
    	net.sf.jsqlparser.parser.CCJSqlParserManager pm = new net.sf.jsqlparser.parser.CCJSqlParserManager();
    	// wrap the condition in a dummy select so the parser accepts it
    	StringReader reader = new StringReader("select * from abc where " + where);
    	// Parser errors propagate, and text that does not parse to a plain select body makes these
    	// casts throw.
    	net.sf.jsqlparser.statement.select.Select selectStatement = (net.sf.jsqlparser.statement.select.Select)pm.parse(reader);
    	net.sf.jsqlparser.statement.select.PlainSelect ps = (net.sf.jsqlparser.statement.select.PlainSelect)selectStatement.getSelectBody();
    	Expression where1=ps.getWhere();
    	ArrayList<String> c = WhereClauseParser.toConditionList(unwrapParentheses(where1), cols);  
    	StringBuffer sbf=new StringBuffer();
    	String ands="";
		int count=0;
    	for (Iterator it = c.iterator(); it.hasNext();) {
    		String tt=(String)it.next();
    		if(!tt.isEmpty()){
    			sbf.append(ands);
    			sbf.append(tt);
    			ands=" and ";
    			count++;
    		}
    	}
    	// When no condition survives, including when there is no WHERE expression at all, the
    	// result is the empty string.
    	if(count>0)
    		return sbf.toString();
		return "";
	}
}
