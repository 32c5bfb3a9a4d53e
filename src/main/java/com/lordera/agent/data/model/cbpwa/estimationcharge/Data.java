/*
 * Top level of an estimated-charge response. It groups the nested EstimationCharge, the pricing
 * category, the CurrentBalance and a minimum credit amount, all filled by Gson and exposed only
 * through getters.
 */
package com.lordera.agent.data.model.cbpwa.estimationcharge;

import com.google.gson.annotations.SerializedName;

public class Data {

	@SerializedName("estimation_charge")
	private EstimationCharge estimationCharge;

	@SerializedName("pricing_category")
	private String pricingCategory;

	@SerializedName("current_balance")
	private CurrentBalance currentBalance;

	/**
	 * Primitive int, so a missing minimum_credits key reads as 0 and can't be told apart from an
	 * explicit zero.
	 */
	@SerializedName("minimum_credits")
	private int minimumCredits;

	public EstimationCharge getEstimationCharge(){
		return estimationCharge;
	}

	public String getPricingCategory(){
		return pricingCategory;
	}

	public CurrentBalance getCurrentBalance(){
		return currentBalance;
	}

	public int getMinimumCredits() {
		return minimumCredits;
	}
}
