package com.ralnevan.android.shellappsdk.billing;

/**
 * Purchase limit levels, each tied to a lowercase string value.
 */
public enum UserPurchaseLimitLevel {

    HIGH("high"), LOW("low"), NONE("none");

    private String mValue;

    UserPurchaseLimitLevel(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * converts string passed as parameter to this enum value
     * 
     * @param theValue
     *            the string value to be converted
     * @return the enum value if string exists in the possible values
     * @throws IllegalArgumentException
     *             if the string matches none of the values
     */
    public static UserPurchaseLimitLevel fromValue(String theValue) throws IllegalArgumentException {
        // Matching is exact and case-sensitive. null, "High" or any other string throws
        // IllegalArgumentException with no message.
        if (HIGH.getValue().equals(theValue)) {
            return HIGH;
        }
        else if (LOW.getValue().equals(theValue)) {
            return LOW;
        }
        else if (NONE.getValue().equals(theValue)) {
            return NONE;
        }
        else {
            throw new IllegalArgumentException();
        }
    }
}
