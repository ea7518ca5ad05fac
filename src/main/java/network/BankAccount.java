/*
 * Plain holder that Gson fills from the list reply and that screens also build directly through
 * the constructor.
 */
package network;

/**
 * A bank account of the user as the screens pass it around (the server's list items, Gson
 * names). isSelected marks the account chosen in the list.
 */
public class BankAccount {

    public String id;
    public String accountNumber;
    public String bankName;
    public String branchName;
    public String ifscCode;
    /**
     * transient keeps Gson from reading or writing it, so accounts parsed from a reply always
     * start unselected.
     */
    public transient boolean isSelected;

    public BankAccount(String id, String accountNumber, String bankName, String branchName, String ifscCode, boolean isSelected) {
        this.id = id;
        this.accountNumber = accountNumber;
        this.bankName = bankName;
        this.branchName = branchName;
        this.ifscCode = ifscCode;
        this.isSelected = isSelected;
    }
}
