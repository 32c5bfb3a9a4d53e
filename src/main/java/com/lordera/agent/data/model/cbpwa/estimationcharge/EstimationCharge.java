/*
 * Estimated charge with its credit source and price kept as strings. Its data field is again this
 * package's Data, so a Data can nest inside an EstimationCharge inside a Data, each level null
 * where the JSON stops.
 */
package com.lordera.agent.data.model.cbpwa.estimationcharge;

import com.google.gson.annotations.SerializedName;

public class EstimationCharge{

	@SerializedName("credit_source")
	private String creditSource;

	@SerializedName("data")
	private Data data;

	@SerializedName("estimation_price")
	private String estimationPrice;

	public Data getData(){
		return data;
	}

	public String getCreditSource(){
		return creditSource;
	}

	public String getEstimationPrice(){
		return estimationPrice;
	}
}
