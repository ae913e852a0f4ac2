// Stand-in for the unavailable Storefront Android SDK (buy3): the card details a checkout payment
// is made with. Written from this project's callers, not from the SDK's source.
package com.shopify.buy3;

public final class CreditCard {
    private String number;
    private String firstName;
    private String lastName;
    private String expireMonth;
    private String expireYear;
    private String verificationCode;

    public CreditCard() {}

    public CreditCard(String number, String firstName, String lastName, String expireMonth, String expireYear, String verificationCode) {
        this.number = number;
        this.firstName = firstName;
        this.lastName = lastName;
        this.expireMonth = expireMonth;
        this.expireYear = expireYear;
        this.verificationCode = verificationCode;
    }

    public String getNumber() { return number; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getExpireMonth() { return expireMonth; }
    public String getExpireYear() { return expireYear; }
    public String getVerificationCode() { return verificationCode; }

    public CreditCard setNumber(String number) { this.number = number; return this; }
    public CreditCard setFirstName(String firstName) { this.firstName = firstName; return this; }
    public CreditCard setLastName(String lastName) { this.lastName = lastName; return this; }
    public CreditCard setExpireMonth(String expireMonth) { this.expireMonth = expireMonth; return this; }
    public CreditCard setExpireYear(String expireYear) { this.expireYear = expireYear; return this; }
    public CreditCard setVerificationCode(String verificationCode) { this.verificationCode = verificationCode; return this; }
}
