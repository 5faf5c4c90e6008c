/*
 * Bean holding a name and a list of Sucai, built from a JSON string passed to BaseBean.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

import java.util.ArrayList;

public class SucaiAndCat extends BaseBean {
	@JsonColumn public String name;
	@JsonColumn public ArrayList<Sucai> sucais;

	public SucaiAndCat(String json) {
		super(json);
	}
}
