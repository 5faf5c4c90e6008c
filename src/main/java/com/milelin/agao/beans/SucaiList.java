package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

import java.util.ArrayList;

public class SucaiList extends BaseBean {
	@JsonColumn public ArrayList<Sucai> sucais;
	// the json this list was built from (AgaoConfig caches it)
	public String json;

	public SucaiList(String json) {
		super(json);
		this.json = json;
	}
}
