/*
 * Describes a region on a line as the half-open span from left up to, but not including, right.
 * testInSpan reports whether an x lies left of, inside or right of that span. The tooltip text is
 * null unless a subclass overrides getToolTipText.
 */
package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

public abstract class Hoverable {
	
	public static enum SpanTestResult {
		IN,
		LEFT,
		RIGHT;
	}
	
	public SpanTestResult testInSpan(final int x) {
		if (x < left) {
			return SpanTestResult.LEFT;
		}
		else if (x < right) {
			return SpanTestResult.IN;
		}
		else {
			return SpanTestResult.RIGHT;
		}
	}
	
	public String getToolTipText() {
		return null;
	}
	
	public void setBounds(final int left, final int right) {
		this.left = left;
		this.right = right;
	}
	
	public BigInteger getAddress() {
		return address;
	}
	
	protected int left;
	protected int right;
	protected BigInteger address;

}
