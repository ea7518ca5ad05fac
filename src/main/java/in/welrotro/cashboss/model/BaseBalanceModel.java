/*
 * Three int limits exposed through getters only; any field that is never set reads as 0.
 */
package in.welrotro.cashboss.model;

public class BaseBalanceModel {

    int dl;
    int ma;
    int mi;

    public int getDailyLimit() {
        return dl;
    }

    public int getMaxLimit() {
        return ma;
    }

    public int getMinLimit() {
        return mi;
    }
}
