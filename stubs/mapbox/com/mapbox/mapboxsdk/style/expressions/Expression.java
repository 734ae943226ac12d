// Stand-in for com.mapbox.mapboxsdk.style.expressions.Expression (Mapbox Maps SDK for Android).
// Keeps the expression as a tree (operator + arguments) that reads back through toArray() and
// toString(), and evaluates the filter operators the map uses against one feature.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Expression {
    private final String operator;
    private final Expression[] arguments;

    Expression() {
        this.operator = null;
        this.arguments = null;
    }

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Number number) {
        return new ExpressionLiteral(number);
    }

    public static Expression literal(String string) {
        return new ExpressionLiteral(string);
    }

    public static Expression literal(boolean bool) {
        return new ExpressionLiteral(bool);
    }

    public static Expression color(int color) {
        return new Expression("rgba", literal((color >> 16) & 0xFF), literal((color >> 8) & 0xFF),
                literal(color & 0xFF), literal(((color >>> 24) & 0xFF) / 255.0));
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression get(String key, Expression object) {
        return new Expression("get", literal(key), object);
    }

    public static Expression has(String key) {
        return new Expression("has", literal(key));
    }

    public static Expression eq(Expression compareOne, Expression compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression neq(Expression compareOne, Expression compareTwo) {
        return new Expression("!=", compareOne, compareTwo);
    }

    public static Expression all(Expression... input) {
        return new Expression("all", input);
    }

    public static Expression any(Expression... input) {
        return new Expression("any", input);
    }

    public static Expression bool(Expression... input) {
        return new Expression("boolean", input);
    }

    public static Expression switchCase(Expression... input) {
        return new Expression("case", input);
    }

    public static Expression toNumber(Expression input) {
        return new Expression("to-number", input);
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Interpolator linear() {
        return new Interpolator("linear");
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        List<Expression> args = new ArrayList<>();
        args.add(interpolation);
        args.add(number);
        for (Stop stop : stops) {
            args.add(stop.input instanceof Expression ? (Expression) stop.input : new ExpressionLiteral(stop.input));
            args.add(stop.output instanceof Expression ? (Expression) stop.output : new ExpressionLiteral(stop.output));
        }
        return new Expression("interpolate", args.toArray(new Expression[0]));
    }

    public Object[] toArray() {
        List<Object> array = new ArrayList<>();
        array.add(operator);
        for (Expression argument : arguments) {
            if (argument instanceof ExpressionLiteral) {
                array.add(((ExpressionLiteral) argument).literal);
            } else {
                array.add(argument.toArray());
            }
        }
        return array.toArray();
    }

    @Override
    public String toString() {
        // Gives plain bracketed text with strings unquoted, such as [get, name] for get("name"),
        // while the SDK's own toString quotes the operator and each string literal, giving ["get",
        // "name"].
        return Arrays.deepToString(toArray());
    }

    /**
     * Stand-in only: the value of this expression for one feature, for the operators the map's
     * filters and properties use (get, has, ==, !=, all, any, boolean, case, to-number, rgba);
     * other operators (zoom, interpolate) give null.
     */
    public Object evaluate(Feature feature) {
        Object first = arguments.length > 0 ? arguments[0].evaluate(feature) : null;
        switch (operator) {
            case "get":
                if (arguments.length == 2) {
                    Object object = arguments[1].evaluate(feature);
                    return object instanceof JsonObject ? valueOf(((JsonObject) object).get((String) first)) : null;
                }
                return feature.properties() == null ? null : valueOf(feature.getProperty((String) first));
            case "has":
                return feature.properties() != null && feature.hasProperty((String) first);
            case "==":
                return same(first, arguments[1].evaluate(feature));
            case "!=":
                return !same(first, arguments[1].evaluate(feature));
            case "all":
                for (Expression argument : arguments) {
                    if (!Boolean.TRUE.equals(argument.evaluate(feature))) {
                        return false;
                    }
                }
                return true;
            case "any":
                for (Expression argument : arguments) {
                    if (Boolean.TRUE.equals(argument.evaluate(feature))) {
                        return true;
                    }
                }
                return false;
            case "boolean":
                for (Expression argument : arguments) {
                    Object value = argument.evaluate(feature);
                    if (value instanceof Boolean) {
                        return value;
                    }
                }
                return null;
            case "case":
                for (int i = 0; i + 1 < arguments.length; i += 2) {
                    if (Boolean.TRUE.equals(arguments[i].evaluate(feature))) {
                        return arguments[i + 1].evaluate(feature);
                    }
                }
                return arguments.length % 2 == 1 ? arguments[arguments.length - 1].evaluate(feature) : null;
            case "to-number":
                if (first instanceof Number) {
                    return ((Number) first).doubleValue();
                } else if (first instanceof Boolean) {
                    return (Boolean) first ? 1.0 : 0.0;
                } else if (first instanceof String) {
                    try {
                        return Double.parseDouble((String) first);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                return first == null ? 0.0 : null;
            case "rgba":
                int alpha = (int) Math.round(((Number) arguments[3].evaluate(feature)).doubleValue() * 255);
                return alpha << 24 | ((Number) first).intValue() << 16
                        | ((Number) arguments[1].evaluate(feature)).intValue() << 8
                        | ((Number) arguments[2].evaluate(feature)).intValue();
            default:
                return null;
        }
    }

    private static boolean same(Object one, Object two) {
        if (one instanceof Number && two instanceof Number) {
            return ((Number) one).doubleValue() == ((Number) two).doubleValue();
        }
        return Objects.equals(one, two);
    }

    private static Object valueOf(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isNumber()) {
                return primitive.getAsDouble();
            }
            return primitive.getAsString();
        }
        return element;
    }

    public static class ExpressionLiteral extends Expression {
        protected Object literal;

        public ExpressionLiteral(Object object) {
            this.literal = object;
        }

        @Override
        public Object[] toArray() {
            return new Object[] {"literal", literal};
        }

        @Override
        public String toString() {
            // A string literal prints bare here, while the SDK's literal toString wraps a string
            // in double quotes.
            return String.valueOf(literal);
        }

        @Override
        public Object evaluate(Feature feature) {
            return literal;
        }
    }

    public static class Interpolator extends Expression {
        Interpolator(String operator, Expression... arguments) {
            super(operator, arguments);
        }
    }

    public static class Stop {
        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
