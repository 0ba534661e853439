/*
 * Immutable holder of a subject's sex, age and weight, boxed so that an unknown value can be null;
 * the core receives the sex's ordinal, not its name.
 */
package ai.velteren.sdk.api.session.demographics;

/**
 * Any field may be null when unknown.
 */
public class SubjectDemographic {
    /**
     * The core receives the ordinal, so the order of the values is part of its interface.
     */
    public enum Sex {
        MALE, FEMALE
    }

    private final Sex sex;
    private final Double age;
    private final Double weight;

    public SubjectDemographic(Sex sex, Double age, Double weight) {
        this.sex = sex;
        this.age = age;
        this.weight = weight;
    }

    public Sex getSex() {
        return sex;
    }

    public Double getAge() {
        return age;
    }

    public Double getWeight() {
        return weight;
    }
}
