/*
 * Classifies a result as normal, high, low or invalid, with integer arguments.
 */
package app.model;

public enum ResultLevel {
    Normal(0), High(1), Low(2), Invalid(-1);

    private ResultLevel(int value) {
    }

}
