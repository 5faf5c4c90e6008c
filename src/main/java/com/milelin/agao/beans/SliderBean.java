/*
 * One slider entry: the picture to show, the url to open on tap and its name.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

public class SliderBean extends BaseBean {
	@JsonColumn public String picurl;
	@JsonColumn public String targeturl;
	@JsonColumn public String name;

	public SliderBean(String json) {
		super(json);
	}
}
