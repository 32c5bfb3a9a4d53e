/*
 * Paging figures of a template response as parsed by Gson: total item count, limit, current page
 * and total pages, exposed only through getters.
 */
package com.lordera.agent.data.model.wapricing.broadcast.data;

import com.google.gson.annotations.SerializedName;

public class Meta{

	@SerializedName("total")
	private int total;

	@SerializedName("limit")
	private int limit;

	@SerializedName("total_page")
	private int totalPage = 0;

	@SerializedName("page")
	private int page = 0;

	public int getTotal(){
		return total;
	}

	public int getLimit(){
		return limit;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public int getPage() {
		return page;
	}
}
