/*
 * Evaluates expression text over float values with a recursive descent parser that has one method
 * per precedence level, from conditional down to a single operand. Two shared fields drive it:
 * mVar holds the latest operand token and mOp the operator token after it, so each level tests mOp
 * after the level below returns. Any value above 0 counts as true; comparisons and logic give 1 or
 * -1. Variables persist in mValues across calls, and subclasses supply function for name( calls.
 */
package no.ob.common.util;

import android.util.Log;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public abstract class Expression
{
	private StringTokenizer mTk;
	protected String mVar, mOp;
	protected Hashtable<String, Float> mValues = new Hashtable<String, Float>();
	protected String mLine;

	public float evaluate(String line) throws IllegalArgumentException
	{
		mLine = line;
		// Delimiters come back as one-character tokens. Spaces are not delimiters, so they stay
		// inside operand tokens and are trimmed by getNext, while getOperator skips space-only
		// tokens.
		mTk = new StringTokenizer(line, "?:><=+-*/()\",|&", true);
		float v = conditional();
		// Each comma-separated part is evaluated for its assignments, but only the first part's
		// value is returned: "x=2, y=x*3" returns 2 and stores x=2 and y=6.
		while (mOp.charAt(0) == ',')
			conditional();
		return v;
	}
	
	protected float conditional() throws IllegalArgumentException
	{
		float v = assignment();
		char c = mOp.charAt(0);
		if (c == '?')
		{
			// When the condition is true, the branch before ':' is evaluated and the tokens after
			// it are skipped up to ',' or the end; when false it is the reverse. "1 ? 5 : 7" gives
			// 5 and "0 ? 5 : 7" gives 7.
			if (v > 0)
			{
				while (mOp.charAt(0) != ':' && mOp.charAt(0) != ' ')
					v = assignment();
				while (mOp.charAt(0) != ',' && mOp.charAt(0) != ' ')
					getOperator();
			}
			else
			{
				while (mOp.charAt(0) != ':' && mOp.charAt(0) != ' ')
					getOperator();
				while (mOp.charAt(0) != ',' && mOp.charAt(0) != ' ')
					v = assignment();
			}
		}
		return v;
	}
	
	protected float assignment() throws IllegalArgumentException
	{
		float v = logical();
		// The target name is captured before the right side is parsed, because parsing overwrites
		// mVar; in "a = 3", var is a.
		String var = mVar;
		char c = mOp.charAt(0);
		if (c == '=')
		{
			v = logical();
			if (var != null)
				mValues.put(var, v);
		}
		return v;
	}
	
	private float logical() throws IllegalArgumentException
	{
		float v = comparative();
		// '||' and '&&' come as two one-character tokens; the second is read here.
		// The right side is always read, so that its tokens are used up before the next operator.
		char c = mOp.charAt(0);
		while ((c == '|' || c == '&') && getOperator().charAt(0) == c)
		{
			float r = comparative();
			switch(c)
			{
				case '|':
					v = (v > 0 || r > 0 ? 1 : -1);
					break;
					
				case '&':
					v = (v > 0 && r > 0 ? 1 : -1);
					break;
			}
			c = mOp.charAt(0);
		}
		return v;
	}
	
	private float comparative() throws IllegalArgumentException
	{
		float v = additive();
		while (true)
		{
			switch(mOp.charAt(0))
			{
				case '>':
					// A chained comparison compares the previous result: "3 > 2 > 0" first gives
					// 1, then 1 > 0 gives 1.
					v = (v > additive() ? 1 : -1);
					break;
				case '<':
					v = (v < additive() ? 1 : -1);
					break;
				default:
					return v;
			}
		}
	}
	
	private float additive() throws IllegalArgumentException
	{
		float v = multiplicative();
		while (true)
		{
			switch(mOp.charAt(0))
			{
				case '+':
					v += multiplicative();
					break;
				case '-':
					v -= multiplicative();
					break;
				default:
					return v;
			}
		}
	}

	private float multiplicative() throws IllegalArgumentException
	{
		float v = unary();
		while (true)
		{
			switch(mOp.charAt(0))
			{
				case '*':
					v *= unary();
					break;
				case '/':
					v /= unary();
					break;
				default:
					return v;
			}
		}
	}

	private float unary() throws IllegalArgumentException
	{
		getNext();
		float f;
		// A leading '-' token negates the next operand. For "-2*3", '-' then 2 gives -2, and the
		// caller multiplies by 3 to give -6.
		if (mVar.charAt(0) == '-')
		{
			getNext();
			f = -variable();
		}
		else if (mVar.length() == 2 && mVar.charAt(0) == '-' && mVar.charAt(1) == '-')
		{
			getNext();
			f = variable() - 1;
		}
		else if (mVar.length() == 2 && mVar.charAt(0) == '+' && mVar.charAt(1) == '+')
		{
			getNext();
			f = variable() + 1;
		}
		else 
			f = variable();
		return f;
	}
	
	private float variable() throws IllegalArgumentException
	{
		float v;
		// A parenthesised group parses a full assignment, then steps past the closing ')' to the
		// operator that follows it.
		if (mVar.charAt(0) == '(')
		{
			v = assignment();
			getOperator();
		}
		else 
		{
			getOperator();
			try 
			{
				v = Float.parseFloat(mVar);
			} 
			catch (Exception e) 
			{
				// A name followed by '(' is a function call. function reads its own arguments
				// through the protected helpers, and any '(' or ')' still in mOp afterwards is
				// stepped over.
				if (mOp.charAt(0) == '(')
				{
					v = function();
					if (mOp.charAt(0) == '(')
						getOperator();
					if (mOp.charAt(0) == ')')
						getOperator();
				}
				else 
					v = getValue();
			}
		}
		return v;
	}
	
	protected abstract float function() throws IllegalArgumentException;
	
	private String getOperator()
	{
		while (mTk.hasMoreTokens())
		{
			mOp = mTk.nextToken();
			if (mOp.charAt(0) == ' ')
				continue;
			return mOp;
		}
		// The single space marks the end of input, and every loop that tests mOp treats it as a
		// stop.
		return mOp = " ";
	}
	
	private String getNext()
	{
		try 
		{
			while (true)
			{
				mVar = mTk.nextToken().trim();
				if (mVar.length() == 0)
					continue;
				return mVar;
			}
		}
		catch (NoSuchElementException e) 
		{
			Log.i(getClass().getName(), "NoSuchElementException " + e.getMessage(), e);
			// When operands run out, mVar becomes empty, so the next charAt(0) in unary throws
			// StringIndexOutOfBoundsException rather than IllegalArgumentException.
			return mVar = "";
		}
	}

	private float getValue()
	{
		Float v = mValues.get(mVar);
		if (v == null)
		{
			// An unknown name is allowed only as an assignment target, where it reads as 0.
			if (mOp.charAt(0) == '=')
				v = 0F;
			else
				throw new IllegalArgumentException("Expected variable, got " + mVar);
		}
		return v;
	}
	
	/**
	 * Joins the raw tokens between a pair of double quotes, so delimiters inside them are kept,
	 * then moves mOp past the closing quote. If the next operator is not a quote, it returns an
	 * empty string.
	 */
	protected String getQuoted()
	{
		String ss = "";
		getOperator();
		if (mOp.charAt(0) == '"')
		{
			while (mTk.hasMoreElements())
			{
				String s = mTk.nextToken();
				if (s.charAt(0) == '"')
				{
					getOperator();
					break;
				}
				ss += s;
			}
		}
		return ss;
	}
	
	/**
	 * This is the live table itself, so changes the caller makes show up in later evaluations.
	 */
	public Hashtable<String, Float> getValues()
	{
		return mValues;
	}
}
