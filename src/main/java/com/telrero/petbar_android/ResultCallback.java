/*
 * Callback that receives a single result value of type T.
 */
package com.telrero.petbar_android;

@FunctionalInterface
public interface ResultCallback<T> {
    void accept(T resultArgument);
}
