package com.milelin.agao;

import static org.junit.Assert.*;

import android.widget.GridView;
import android.widget.TextView;

import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsHomeFeed() throws Exception {
        MainActivity a = start(MainActivity.class, null);
        final GridView grid = ((PullToRefreshHeaderAndFooterGridView) a.findViewById(R.id.home_listview)).getRefreshableView();
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(0, a.tabbarFrag.getCurrentSelectIdx());
        assertEquals("首页", a.titleFrag.titleTextView.getText().toString());
    }
}
