/*
 * Gson wrapper whose only field takes the object under the JSON key data and exposes it as a
 * DataTemplate.
 */
package com.lordera.agent.data.model.template;

import com.google.gson.annotations.SerializedName;

public class Template{

	@SerializedName("data")
	private DataTemplate dataTemplate;

	public void setDataTemplate(DataTemplate dataTemplate){
		this.dataTemplate = dataTemplate;
	}

	public DataTemplate getDataTemplate(){
		return dataTemplate;
	}

}
