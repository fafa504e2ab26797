package RSL;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;

/**
 * Title:     MathExpression - an expression in the variable x, such as a
 *            rating equation, parsed and evaluated by exp4j
 *        value - the expression's value for a given x
 *        getDefinition - the text the expression was made from
 **/
public class MathExpression {

    /**
     * Parse an expression in the variable x.
     * @param text String - the expression, e.g. "2.5*(x-0.1)^1.6"
     * @throws IllegalArgumentException if the text is not a valid expression
     */
    public MathExpression(String text) {
        _definition = text;
        try {
            _expression = new ExpressionBuilder(text).variable("x").build();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            // exp4j fails on some texts, such as an unopened ")", with other exceptions.
            throw new IllegalArgumentException("Invalid expression \"" + text + "\"", e);
        }
        // Without checking that x has a value, which is set only in value().
        ValidationResult result = _expression.validate(false);
        if (!result.isValid()) {
            throw new IllegalArgumentException("Invalid expression \"" + text + "\": "
                    + String.join("; ", result.getErrors()));
        }
    }

    /**
     * Evaluate the expression.
     * @param x double - the value of the variable x
     * @return double - the value of the expression
     */
    public double value(double x) {
        _expression.setVariable("x", x);
        return _expression.evaluate();
    }

    /**
     * Return the text the expression was made from, as given.
     * @return String
     */
    public String getDefinition() {
        return _definition;
    }

    private final String _definition;
    private final Expression _expression;
}
