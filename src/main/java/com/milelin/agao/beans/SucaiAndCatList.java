/*
 * Bean wrapping a list of SucaiAndCat entries, built by handing a JSON string to BaseBean.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

import java.util.ArrayList;

public class SucaiAndCatList extends BaseBean {
	@JsonColumn public ArrayList<SucaiAndCat> list;

	public SucaiAndCatList(String json) {
		super(json);
	}
}
