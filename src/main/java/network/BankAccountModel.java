/*
 * Gson matches these fields by name; an absent id stays 0 and absent strings stay null.
 */
package network;

/**
 * A bank account as the add-account and IFSC replies give it (Gson names): the new account's
 * numeric id, the bank and the branch.
 */
public class BankAccountModel {

    public int id;
    public String bankName;
    public String branchName;
}
