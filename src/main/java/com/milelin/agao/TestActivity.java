/*
 * Displays a list of named, described pictures fetched from the server. loadFromNet posts to
 * "/api/posttest" and parses the reply into a TestBean. When the reply reports success, it stores
 * the bean in mTestBean and asks the list's adapter to redraw. TestAdapter reads mTestBean for
 * both its row count and each row's content, so rows appear only after a successful load.
 */
package com.milelin.agao;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.milelin.base.AbsAdapter;
import com.milelin.base.BaseActivity;
import com.milelin.base.WsUtil;
import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;
import com.milelin.base.mem.ImgLoaderUtil;
import com.milelin.base.net.WsNetInterface;

import java.util.ArrayList;

import org.apache.http.Header;

public class TestActivity extends BaseActivity {

	public static class TestBean extends BaseBean
	{
		@JsonColumn
		public ArrayList<TestItemBean> items;
		
		public TestBean(String document_content) {
			super(document_content);
		}
		
	}
	
	public static class  TestItemBean extends BaseBean
	{
		@JsonColumn
		public String desc;
		@JsonColumn
		public String name;
		@JsonColumn
		public String pic;
		
		public TestItemBean(String document_content) {
			super(document_content);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	class TestAdapter extends  AbsAdapter
	{

		public TestAdapter(Context context) {
			super(context, R.layout.test_item);
		}

		@Override
		public int getCount() {
			// Reports zero rows until a successful load has set mTestBean, so setItemView is only
			// asked for positions below items.size().
			if(mTestBean!=null && mTestBean.items!=null)
			{
				return mTestBean.items.size();
			}
			return 0;
		}

		@Override
		public void setItemView(int position, View view) {
			ImageView imgView = (ImageView)view.findViewById(R.id.test_item_img);
			TextView titleTv = (TextView)view.findViewById(R.id.test_item_title);
			TextView descTv = (TextView)view.findViewById(R.id.test_item_desc);
			TestItemBean testItemBean = mTestBean.items.get(position);
			
			// A null entry in items leaves the recycled row's views as they were.
			if(testItemBean!=null)
			{
				titleTv.setText(testItemBean.name);
				descTv.setText(testItemBean.desc);
				ImageLoader loader =  ImgLoaderUtil.getImageLoader(this.mContext);
				loader.displayImage(testItemBean.pic, imgView);
			}
		}
		
	}
	
	TestBean mTestBean;
	ListView  mListView;
	void loadFromNet()
	{
		WsNetInterface.post_req(this, "/api/posttest", null, new WsNetInterface.AsyncStringHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String content) {
				TestBean tupianbean = new TestBean(content);
				if (tupianbean.isResultSuccess()) {
					// The bean is replaced only on success, so a failed reply keeps the rows
					// already shown.
					mTestBean = tupianbean;
					// Notifying the adapter makes getCount and setItemView re-read the new
					// mTestBean.
					if (mListView != null)
						((TestAdapter) mListView.getAdapter()).notifyDataSetChanged();
				} else {
					// A server-reported failure shows the reply's own tip, while a transport
					// failure shows the fixed message below.
					WsUtil.toastUser(TestActivity.this, tupianbean.getShowTip());
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String content,
					Throwable error) {
				WsUtil.toastUser(TestActivity.this, "网络连接失败");
			}
			
		});
	}
}
