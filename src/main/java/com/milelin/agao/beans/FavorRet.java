/*
 * Result of a favourite call: whether the item is favoured now and its new favourite count.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

public class FavorRet extends BaseBean {
	@JsonColumn public int favored;
	@JsonColumn public int favorcount;

	public FavorRet(String json) {
		super(json);
	}
}
