/*
 * Pages through a list of views that are already built, using each view as its own page key. A
 * null list gives zero pages. The pager adds a view to the container when its page is needed and
 * removes it when the page is dropped.
 */
package com.caltadex.philips.vtr5103.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ImageViewAdapter extends PagerAdapter {

    private List<View> viewList;

    public ImageViewAdapter(List<View> viewList) {
        this.viewList = viewList;
    }

    @Override
    public int getCount() {
        if (viewList != null) {
            return viewList.size();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity check works because instantiateItem returns the view itself as the page's key.
        return (view == o);
    }

    //对超出范围的资源进行销毁
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
    //对显示的资源进行初始化
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(viewList.get(position));
        return viewList.get(position);
    }

}
