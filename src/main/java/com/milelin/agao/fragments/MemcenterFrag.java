/*
 * Shows the mobile homepage link in a pull-to-refresh web view that pulls only from the top. The
 * view is inflated and the page first loaded once, in onCreateView. If reloadUrl(true) finds no
 * activity or web view at that point, it sets needreloadretry, and onAttach repeats the load.
 */
package com.milelin.agao.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.milelin.agao.R;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.webview.WsWebViewLayout;

public class MemcenterFrag extends Fragment{
	View rootView;
	public WsWebViewLayout weblayout;
	
	// set when the page could not be loaded yet; retried in onAttach
	boolean needreloadretry = false;

    @SuppressLint("InflateParams") @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
    	// Reusing the hierarchy keeps the already loaded page instead of loading it again.
    	if(rootView == null)
    	{
	    	View result = inflater.inflate(R.layout.homepage_layout, null);
	    	weblayout  = (WsWebViewLayout)result.findViewById(R.id.homepage_weblayout);
	    	weblayout.webview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	    	reloadUrl(true);
	    	rootView = result;
    	}
    	
    	return rootView; 
    }  
    
    /**
     * With true, loads the homepage link from scratch; with false, reloads the web view's current
     * page, which requires weblayout to be set.
     */
    public void reloadUrl(boolean isloadURL)
    {
    	if(isloadURL)
    	{
    		Activity ma  = getActivity();
	    	if(ma==null||weblayout==null || weblayout.webview==null)
	    	{
	    		needreloadretry = true;
	    	}
	    	else
	    	{
	    		String url  = WsNetInterface.mobileHomepageLink(ma);
	    		WsUtil.webviewLoadUrl(weblayout,url,ma);
	    	}
    	}
    	else
    	{
    		weblayout.webview.getRefreshableView().reload();
    	}
    	
    }

    @Override 
    public void onAttach(Activity activity) {
        super.onAttach(activity);  
    
        if(needreloadretry)
        {
        	reloadUrl(true);
        	// Cleared after the retry; if that retry again finds no activity or view, reloadUrl
        	// sets it back to true.
        	needreloadretry = false;
        }
    } 
}
