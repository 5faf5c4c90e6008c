/*
 * Shows a three-column staggered grid of sucai thumbnails grouped under category title rows,
 * filled by one request for the category id passed in the intent. onCreate reads the extras,
 * starts the request and installs the adapter. When the response arrives, updateSubCatList stores
 * the categories, rebuilds subtitleIndexes (the flat position of each title row) and refreshes the
 * adapter. The adapter maps each flat position back to a section and row through those indexes,
 * with row -1 meaning the title.
 */
package com.milelin.agao;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiAndCat;
import com.milelin.agao.beans.SucaiAndCatList;
import com.milelin.base.BaseActivity;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;

import java.util.ArrayList;

import org.apache.http.Header;

public class ScNativeActivity extends BaseActivity {
    String sucaitype;
    String subtype;
    /**
     * Ascending flat positions of each category's title row, followed by one trailing entry equal
     * to the total row count; rebuilt by updateSubCatList and read by positionToSectionRowIndex.
     */
    ArrayList<Integer> subtitleIndexes;

    /**
     * Categories in display order, each contributing one title row followed by its sucais; null
     * until the first successful response, which makes getItemCount return 0.
     */
    ArrayList<SucaiAndCat> subcatlist;

    RecyclerView recyclerView;

    /**
     * Replaces the data and recomputes title positions. With two categories of 2 and 3 sucais:
     * start [0], then 0+2+1=3, then 3+3+1=7, giving [0,3,7]; titles sit at 0 and 3, items at 1-2
     * and 4-6, and 7 equals getItemCount.
     */
    public void updateSubCatList(SucaiAndCatList list){
        subcatlist = list.list;
        // Cleared before rebuilding so entries from an earlier list cannot shift the section
        // lookup.
        subtitleIndexes.clear();
        if(subcatlist != null && subcatlist.size() > 0 ){

            subtitleIndexes.add(0);
            int lastIdx = 0;
            for(int i=  0 ;i < subcatlist.size() ;i++){
                SucaiAndCat sc = subcatlist.get(i);
                // A category with null sucais adds no items but still gets its title row through
                // the increment below.
                if(sc.sucais != null)
                     lastIdx += sc.sucais.size();
                lastIdx ++;
                subtitleIndexes.add(lastIdx);
            }
        }
        // Requires recyclerAdapter to have been assigned by onCreate.
        recyclerAdapter.notifyDataSetChanged();
    }
    /**
     * Requests /api/subandsucai with the given id as catid; a successful result replaces the grid,
     * an unsuccessful one toasts its tip, and a transport failure toasts a network error, leaving
     * the grid unchanged in both error cases.
     */
    public void fetchFirstSubcatPage(String catid){

        RequestParams params = new RequestParams("catid", catid);

        WsNetInterface.get_req(this, "/api/subandsucai", params, new WsNetInterface.AsyncStringHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                SucaiAndCatList list = new SucaiAndCatList(content);
                if(list.isResultSuccess()){
                    updateSubCatList(list);
                }else{
                    WsUtil.toastUser(ScNativeActivity.this, list.getShowTip());
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
                WsUtil.toastUser(ScNativeActivity.this, "网络连接失败");
            }
        });

    }



    RecyclerAdapter recyclerAdapter  ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reslist);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        subtitleIndexes = new ArrayList<>();

        getDataFromIntent();
        // The subtype extra, not sucaitype, is sent as the category id.
        fetchFirstSubcatPage(subtype);
        recyclerAdapter = new RecyclerAdapter();
        // Three vertical columns; onBindViewHolder makes title rows span all three.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recyclerAdapter);
    }



    void getDataFromIntent() {
        Intent data = getIntent();
        sucaitype = data.getStringExtra("IntentParam_SucaiType");
        subtype = data.getStringExtra("IntentParam_SucaiSubType");
    }


    public static final int RecyclerViewHolderTypeItem = 0;
    public static final int RecyclerViewHolderTypeTitle = 1;

    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        /**
         * One title row per category plus every sucai in it; categories of 2 and 3 sucais give
         * 2+2+3=7.
         */
        @Override
        public int getItemCount() {
            if(subcatlist != null){
                int count = subcatlist.size();
                for(int i=0;i < subcatlist.size();i++){
                    SucaiAndCat cat = subcatlist.get(i);
                    if(cat.sucais != null){
                        count += cat.sucais.size();
                    }
                }
                return count;
            }
            return 0;
        }
       /**
        * Keeps the last title position not greater than position, which relies on subtitleIndexes
        * being ascending; row is the offset past that title minus one, so the title itself yields
        * -1. With [0,3,7], position 3 gives section 1 row -1 and position 5 gives section 1 row 1.
        */
       public SectionRowIndex  positionToSectionRowIndex(int position){
           SectionRowIndex sci  = new SectionRowIndex();
           if(position == 0){
               sci.section = 0;
               sci.row = -1;
           }else{
               for(int i=0;i< subtitleIndexes.size();i++){
                   int idx = subtitleIndexes.get(i);
                   if(position >= idx){
                       sci.section = i;
                       sci.row = (position - idx - 1);
                   }
               }
           }
           return  sci;
       }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype) {


            LayoutInflater inflater = LayoutInflater.from(ScNativeActivity.this);
            View view;
            RecyclerView.ViewHolder holder;
            if(RecyclerViewHolderTypeTitle == viewtype){
                view = inflater.inflate(R.layout.reslist_title_item,parent,false);
                holder = new ScTitleViewHolder(view);
            }else{
                view = inflater.inflate(R.layout.reslist_item, parent, false);
                holder = new ScItemViewHolder(view);
            }

            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            SectionRowIndex sr = positionToSectionRowIndex(position);
            // A negative row marks a title position; every other position is a sucai item.
            return  sr.row < 0 ? RecyclerViewHolderTypeTitle : RecyclerViewHolderTypeItem;
        }

        @Override
        public  void onBindViewHolder(RecyclerView.ViewHolder  vh,int position){
            SectionRowIndex sr = positionToSectionRowIndex(position);
            // The section selects the category for both kinds of row.
            SucaiAndCat sc = subcatlist.get(sr.section);
           if(vh instanceof ScTitleViewHolder){
                ScTitleViewHolder holder =  (ScTitleViewHolder)vh;
               ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
               // Full span makes the title stretch across all three columns instead of filling a
               // single cell.
               if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                   StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) lp;
                   sglp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                   sglp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                   sglp.setFullSpan(true);
                   holder.itemView.setLayoutParams(sglp);
               }

               holder.titleTextView.setText(sc.name);
           }else if(vh instanceof ScItemViewHolder){
               ScItemViewHolder holder = (ScItemViewHolder)vh;

               ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
               // Items keep a single-column span and only fill the width of their column.
               if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                   StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) lp;
                           sglp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                   sglp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                   holder.itemView.setLayoutParams(sglp);
               }

               // row is non-negative here because item holders are created only for positions
               // whose row is 0 or more.
               Sucai sucai = sc.sucais.get(sr.row);
               sucai.setImageViewThumbImage(holder.mainImgView, ScNativeActivity.this);
           }
        }
    }

    static  class ScTitleViewHolder extends RecyclerView.ViewHolder{
       public TextView titleTextView;
        public  ScTitleViewHolder(View itemView){
            super(itemView);
            titleTextView = (TextView)itemView.findViewById(R.id.reslist_title_tv);
        }
    }

    static class ScItemViewHolder extends RecyclerView.ViewHolder{

        public ImageView mainImgView  ;
        public ScItemViewHolder(View itemView){
            super(itemView);
            mainImgView = (ImageView )itemView.findViewById(R.id.reslist_mainimg);
        }
    }
    /**
     * section indexes subcatlist; row indexes that category's sucais, or is -1 for its title row.
     */
    static class SectionRowIndex{
        public int section;
        public int row;
    }


}
