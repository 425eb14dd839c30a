/*
 * Enumerates female, male and not-defined genders, each declared with an integer argument.
 */
package app.model;

public enum Gender {
    Female(0), Male(1), NotDefined(999);

    private Gender(int value) {
    }
}
