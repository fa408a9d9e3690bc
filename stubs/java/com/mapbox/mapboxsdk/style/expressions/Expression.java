/*
 * Stand-in for the Mapbox Maps SDK for Android's style expression (com.mapbox.mapboxsdk.style.expressions.Expression):
 * only the property lookup, through which a layer takes a value from each feature (data-driven styling). The
 * stand-in map draws nothing, so nothing evaluates it.
 */
package com.mapbox.mapboxsdk.style.expressions;

import java.util.Arrays;

/**
 * A value computed for each feature a layer draws.
 */
public class Expression {

    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /**
     * @return the value of the feature's property
     */
    public static Expression get(String key) {
        return new Expression("get", key);
    }

    @Override
    public String toString() {
        return "[\"" + operator + "\", " + Arrays.toString(arguments) + "]";
    }
}
