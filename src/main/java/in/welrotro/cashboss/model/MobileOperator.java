/*
 * Serializable holder of two maps, one from string keys to Operator and one from strings to
 * strings. getSortedOperatorDetails turns an operator map into a list of entries ordered by key.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileOperator implements Serializable{

	private static final long serialVersionUID = 1L;
	private HashMap<String, Operator> ops;
	private HashMap<String, String> con;

	public HashMap<String, Operator> getOperatorDetails(){

		return ops;
	}

	public HashMap<String, String> getRechargeTypeDetails(){
		return con;
	}

	/**
	 * Sorts the map passed in, not the ops field. Example: keys "10", "2" and "7" come out as 2,
	 * 7, 10, where string order would give 10, 2, 7.
	 */
	public List<Map.Entry<String, Operator>> getSortedOperatorDetails(HashMap<String, Operator> operatorDetails ){
		// The entries are copied into a new list, so sorting leaves the map itself unchanged.
		List<Map.Entry<String,Operator>> list = new ArrayList(operatorDetails.entrySet());

		// keys are numeric operator ids, sorted by their integer value
		Collections.sort(list, new Comparator<Map.Entry<String, Operator>>() {
			@Override
			public int compare(Map.Entry<String, Operator> lhs, Map.Entry<String, Operator> rhs) {
				// A key that is not an integer, such as "A1", makes parseInt throw
				// NumberFormatException, which passes out of Collections.sort and this method.
				Integer s1 = Integer.parseInt(lhs.getKey());
				Integer s2 = Integer.parseInt(rhs.getKey());
				if ((s1).intValue() > (s2).intValue())
					return 1;
				if ((s2).intValue() > (s1).intValue())
					return -1;
				else
					return 0;
			}
		});
		return list;
	}

	public void setOperatorDetails(HashMap<String, Operator> operatorDetails){

		this.ops = operatorDetails;
	}

	public void setRechargeTypeDetails(HashMap<String, String> rechargeTypeDetails){
		this.con = rechargeTypeDetails;
	}

}
