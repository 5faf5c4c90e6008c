/*
 * Bean for one category, an id and a name, built from JSON through BaseBean.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

public class SucaiCat extends BaseBean {
	@JsonColumn public String id;
	@JsonColumn public String name;

	public SucaiCat(String json) {
		super(json);
	}
}
