/*
 * Serializable description of one operator: a string id and name, an int status and three int
 * availability values for prepaid, postpaid and special recharge. The availability getters return
 * the raw ints, and this class does not limit them to 0 or 1.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;

public class Operator implements Serializable {

	private static final long serialVersionUID = 1L;
	private String opid;
	private String on;
	private int st;
    private int pre;
    private int pos;
    private int sp;

    public int getIsPrepaidAvailable() {
        return pre;
    }

    public int getIsPostpaidAvailable() {
        return pos;
    }

    public int getIsSpecialRechargeAvailable() {
        return sp;
    }

    public String getOperatorName() {
		return on;
	}

	public String getOperatorId() {
		return opid;
	}

	public int getStatus() {
		return st;
	}

	public void setOperatorName(String operatorName) {
		this.on = operatorName;
	}

	public void setOperatorId(String operatorId) {
		this.opid = operatorId;
	}

	public void setStatus(int status) {
		this.st = status;
	}

    public void setIsPrepaidAvailable(int isPrepaidAvailable) {
        this.pre = isPrepaidAvailable;
    }

    public void setIsPostpaidAvailable(int isPostpaidAvailable) {
        this.pos = isPostpaidAvailable;
    }

    public void setIsSpecialRechargeAvailable(int isSpecialRechargeAvailable) {
        this.sp = isSpecialRechargeAvailable;
    }

    /**
     * Returns only the name, so anything that shows the object through toString, such as an
     * ArrayAdapter, displays that name; it is null when no name is set.
     */
    @Override
	public String toString(){

		return on;
	}

}
