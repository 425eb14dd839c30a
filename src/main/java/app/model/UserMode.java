/*
 * Gives each user mode an integer code; codes 2 and 4 equal the user counts named.
 */
package app.model;

public enum UserMode {
    SingleUserTypeZero(0), SingleUserTypeOne(1), TwoUsers(2), FourUsers(4);

    private final int code;

    UserMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
