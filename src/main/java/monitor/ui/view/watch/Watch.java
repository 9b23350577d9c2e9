package monitor.ui.view.watch;

import monitor.architecture.generic.debugger.expression.Expression;
import monitor.misc.NumberFormat;

/**
 * Holds one watch expression with its last evaluated value, a changed flag and an optional number
 * format. A null value means the expression is not parsed or evaluated to null.
 */
public class Watch
{
	//--------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------
	
	/**
	 * The watch expression object.
	 */
	protected Expression expr;
	
	/**
	 * The watched expression value.
	 */
	protected Object exprValue;
	
	/**
	 * Whether the current value is different than the last one.
	 */
	protected boolean valueDiff;
	
	/**
	 * The number format used to present the expression value.
	 */
	protected NumberFormat numberFormat;
	
	//--------------------------------------------------------------------------
	// Member functions
	//--------------------------------------------------------------------------
	
	/**
	 * Construct a new watch.
	 */
	public Watch()
	{
		this.expr = new Expression();
		this.exprValue = null;
		this.valueDiff = false;
		this.numberFormat = null;
	}
	
	/**
	 * @return The watch expression object.
	 */
	public Expression getExpression()
	{
		return expr;
	}
	
	/**
	 * @return The watched expression value.
	 */
	public Object getValue()
	{
		return exprValue;
	}
	
	/**
	 * @return Whether the watch value has changed since the last update.
	 */
	public boolean hasChanged()
	{
		return valueDiff;
	}
	
	/**
	 * @param allowDiffReset Whether the watch's diff flag can be reset.
	 */
	public void update(boolean allowDiffReset)
	{
		// Check if expression is valid
		if(expr.isParsed())
		{
			// Evaluate expression
			Object newValue = expr.evaluate();
			
			// Set diff, if there's a current value
			boolean diff = false;
			// Only marks a change when both the old and the new value are non-null and differ. The
			// first evaluation after a reset, and any move to or from null, never count as a
			// change.
			if(this.exprValue != null && newValue != null && !newValue.equals(this.exprValue))
				diff = true;
			
			// With resets disallowed the flag can only be raised, so a change seen by an earlier
			// update stays flagged until an update that allows resets.
			if(allowDiffReset)
			{
				// Set diff always
				valueDiff = diff;
			}
			else
			{
				// Set diff only to true
				if(diff) valueDiff = diff;
			}
			
			// Set value
			exprValue = newValue;
		}
		else
		{
			// Erase expression value
			exprValue = null;
			valueDiff = false;
		}
	}
	
	/**
	 * Set the watch expression from a string. The expression will be
	 * reset.
	 * 
	 * @param exprStr The expression string.
	 */
	public void setExpressionString(String exprStr)
	{
		// Clearing the old value keeps the next update from comparing against the previous
		// expression's result.
		expr.setExpressionString(exprStr);
		this.exprValue = null;
		this.valueDiff = false;
	}

	/**
	 * @return The watched expression numberFormat.
	 */
	public NumberFormat getNumberFormat()
	{
		return numberFormat;
	}

	/**
	 * @param numberFormat The watched expression numberFormat.
	 */
	public void setNumberFormat(NumberFormat numberFormat)
	{
		this.numberFormat = numberFormat;
	}
}
