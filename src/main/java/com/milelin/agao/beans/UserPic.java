/*
 * Bean for one user picture: its uuid, picture URL, user name, favourite count and a favored flag
 * stored as an int.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

public class UserPic extends BaseBean {
	@JsonColumn public String uuid;
	@JsonColumn public String picurl;
	@JsonColumn public String uname;
	@JsonColumn public int favorcount;
	@JsonColumn public int favored;

	public UserPic(String json) {
		super(json);
	}

	/**
	 * Any non-zero value of favored counts as favored.
	 */
	public boolean isFavored() {
		return favored != 0;
	}
}
