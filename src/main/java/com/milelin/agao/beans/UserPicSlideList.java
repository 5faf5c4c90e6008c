/*
 * Bean for a page of user pictures together with slider entries, both built from JSON through
 * BaseBean.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

import java.util.ArrayList;

public class UserPicSlideList extends BaseBean {
	@JsonColumn public ArrayList<UserPic> pics;
	@JsonColumn public ArrayList<SliderBean> sliders;

	public UserPicSlideList(String json) {
		super(json);
	}
}
