/*
 * Bean for a list of SucaiCat subcategories that also keeps the JSON string it was built from.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

import java.util.ArrayList;

public class SucaiCatList extends BaseBean {
	@JsonColumn public ArrayList<SucaiCat> subcats;
	// the json this list was built from (AgaoConfig caches it)
	public String json;

	public SucaiCatList(String json) {
		super(json);
		this.json = json;
	}

	/**
	 * Ties keep the earlier entry because the test is strictly greater; a null or empty list, or
	 * only null names, gives an empty string.
	 */
	public String getMaxLengthSucaiName() {
		String ret = "";
		if (subcats != null) {
			for (SucaiCat c : subcats) {
				if (c.name != null && c.name.length() > ret.length())
					ret = c.name;
			}
		}
		return ret;
	}
}
