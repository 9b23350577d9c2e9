/*
 * Holds a user-written expression, normalizes it and hands it to the current debugger's
 * ExpressionEvaluator for checking and evaluation. Setting the text lowercases it, rewrites
 * hexadecimal, octal and binary literals as decimal, then asks the evaluator whether the result
 * parses, with parsed recording the outcome. Evaluation always uses the preprocessed text, and a
 * condition whose expression failed to parse evaluates to false.
 */
package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;
import java.util.StringTokenizer;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;

public class Expression
{
    protected String exprStr;
    /**
     * Lowercased text with number literals converted to decimal; this, not exprStr, is what the
     * evaluator receives.
     */
    protected String ppExprStr;
    protected boolean parsed;

    public Expression()
    {
        parsed = true;
        exprStr = "";
        ppExprStr = "";
    }

    public Object evaluate()
    {
        return Globals.gDebuggingSessionManager.getDebugger().getExpressionEvaluator().evaluate(ppExprStr);
    }

    public boolean evaluateCondition()
    {
        if (parsed)
            return Globals.gDebuggingSessionManager.getDebugger().getExpressionEvaluator().evaluateCondition(ppExprStr);
        else
            return false;
    }

    public boolean isParsed()
    {
        return parsed;
    }

    public String getExpressionString()
    {
        return exprStr;
    }

    public String getSingleLineExpressionString()
    {
        return exprStr.replace('\n', ' ');
    }

    /**
     * The new text is stored even when parsing fails; the return value is the parse outcome.
     */
    public boolean setExpressionString(String exprStr)
    {
        this.exprStr = exprStr;
        parsed = false;
        parse();
        return parsed;
    }

    private void parse()
    {
        parsed = false;

        if (!preprocess())
            return;

        String error = Globals.gDebuggingSessionManager.getDebugger().getExpressionEvaluator().canParse(ppExprStr);
        if (error != null)
        {
            Logger.error("Error parsing expression string: ");
            StringTokenizer tokens = new StringTokenizer(error, "\n");
            while (tokens.hasMoreTokens())
            {
                Logger.error("    " + tokens.nextToken());
            }
        }
        else
        {
            parsed = true;
        }
    }

    private boolean preprocess()
    {
        // Lowercasing first lets the patterns match only lowercase prefixes and digits, so 0X1F
        // becomes 0x1f and then 31.
        ppExprStr = exprStr.toLowerCase();

        ppExprStr = preprocessNumber(ppExprStr, HEXADECIMAL_PATTERN, 16);
        if (ppExprStr == null)
            return false;

        ppExprStr = preprocessNumber(ppExprStr, OCTAL_PATTERN, 8);
        if (ppExprStr == null)
            return false;

        ppExprStr = preprocessNumber(ppExprStr, BINARY_PATTERN, 2);
        if (ppExprStr == null)
            return false;

        return true;
    }

    /**
     * Rebuilds str by copying the text between matches unchanged and replacing each match with its
     * decimal value, with firstToCopy marking the end of the previous match. Example: "0b11 + 0b1"
     * with the binary pattern gives "3 + 1". A null return signals a conversion failure and stops
     * preprocessing.
     */
    private String preprocessNumber(String str, Pattern pattern, int radix)
    {
        StringBuilder strResult = new StringBuilder(str.length());
        Matcher m = pattern.matcher(str);
        int firstToCopy = 0;
        while (m.find())
        {
            MatchResult match = m.toMatchResult();
            String valueStr = match.group(1);
            BigInteger value;
            try
            {
                value = new BigInteger(valueStr, radix);
            }
            catch (NumberFormatException e)
            {
                Logger.error("Numerical value '" + match.group() + "' exceeds allowable range.");
                return null;
            }
            strResult.append(str.substring(firstToCopy, match.start()));
            strResult.append(value.toString());
            firstToCopy = match.end();
        }
        strResult.append(str.substring(firstToCopy, str.length()));

        return strResult.toString();
    }

    protected static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("\\b0x([a-f0-9]+)\\b");
    /**
     * The lookbehind keeps digits after a decimal point, as in 1.05, from being read as the octal
     * literal 05; a lone 0 is untouched because at least one digit must follow it.
     */
    protected static final Pattern OCTAL_PATTERN = Pattern.compile("(?<!\\.)\\b0([0-7]+)\\b");
    protected static final Pattern BINARY_PATTERN = Pattern.compile("\\b0b([0-1]+)\\b");

}
