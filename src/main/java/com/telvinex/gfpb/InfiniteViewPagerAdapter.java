/*
 * Feeds a ViewPager with card-kind pages that seem to loop without end. getCount reports
 * Integer.MAX_VALUE whenever the list is non-empty, and instantiateItem folds each virtual
 * position back onto the list with a modulo. Each page is inflated from resources looked up by
 * name at run time and shows the item's name and bitmap, or a placeholder drawable. Tapping a page
 * opens MycardwalletActivity for a result from the hosting MycardonlineActivity, passing the
 * channel, the kind and the tapped item's list index.
 */
package com.telvinex.gfpb;

import EvneLia.Mycarditemskind;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InfiniteViewPagerAdapter extends PagerAdapter
{
    private static String TAG = "InfiniteViewPagerAdapter";
    /**
     * Holds only the most recently inflated page, because every instantiateItem call overwrites
     * it.
     */
    private View view = null;
    private Context mContext;
    private String _G_channel = null;
    private String _kind = null;
    /**
     * The constructor replaces this empty list with the caller's list object, so later changes the
     * caller makes to that list are seen here.
     */
    private List<Mycarditemskind> mImageList = new ArrayList<Mycarditemskind>();

    public InfiniteViewPagerAdapter(Context context, List<Mycarditemskind> images, String G_channel, String kind)
    {
        mContext = context;
        mImageList = images;
        _G_channel = G_channel;
        _kind = kind;
    }

    /**
     * 创建View，类似于BaseAdapter的getView
     * ViewPager默认会超前加载
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Maps the virtual position onto the real list; with 3 items, position 7 becomes 7 % 3 =
        // 1. getCount returns 0 for an empty list, so the pager does not ask for pages then.
        position = position % getRealCount();
        int resource = mContext.getResources().getIdentifier("page_content", "layout", mContext.getPackageName());
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The page is inflated without a parent and is attached to the container only at the end
        // of this method.
        view = inflater.inflate(resource, null);
        // 从view中取出文字与图片的View：TextView + ImageView
        int resource_tv = mContext.getResources().getIdentifier("textview", "id", mContext.getPackageName());
        TextView mTextView = (TextView) view.findViewById(resource_tv);

        mTextView.setTextColor(Color.parseColor("#FFFFFF"));

        Mycarditemskind item = mImageList.get(position);
        mTextView.setText(item.getName());
        int resource_img = view.getResources().getIdentifier("loadingpic", "drawable", view.getContext().getPackageName());
        int resource_imgv = mContext.getResources().getIdentifier("imageView", "id", mContext.getPackageName());

        ImageView imageView = (ImageView)view.findViewById(resource_imgv);
        // A missing bitmap falls back to the loadingpic drawable.
        if(item.getImg() == null)
        {
            imageView.setImageResource(resource_img);
        } else
        {
            imageView.setImageBitmap(item.getImg());
        }

        // The name is stored as the tag because the click handler finds the index by matching
        // names; with duplicate names, the first match wins.
        view.setTag(item.getName());
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The context must be a MycardonlineActivity or this cast throws. Its
                // _runningActive flag is cleared before the wallet screen opens.
                MycardonlineActivity activity = (MycardonlineActivity) mContext;
                activity._runningActive = false;
                Intent intent = new Intent(mContext, MycardwalletActivity.class);
                intent.putExtra("G_channel", _G_channel);
                intent.putExtra("kind",_kind);
                String tag = view.getTag().toString();
                for(int i=0; i < mImageList.size(); i++)
                {
                    Mycarditemskind element = mImageList.get(i);
                    if(element.getName().equals(tag))
                    {
                        // The index is sent as a decimal string, so the first item gives "0". If
                        // no name matches, G_type is left unset.
                        String type = String.format(Locale.TAIWAN, "%d", i);
                        intent.putExtra("G_type", type);
                        break;
                    }
                }
                activity.startActivityForResult(intent,activity.RC_INNER_REQUEST);
            }
        });

        // Inserted at child index 0 of the container.
        container.addView(view, 0);
        return view;
    }

    @Override
    public int getCount()
    {
        //设置成最大，使用户看不到边界
        if(getRealCount() == 0)
            return 0;
        // The large count lets the user swipe in either direction without reaching an edge.
        return Integer.MAX_VALUE;
    }

    /**
     * 销毁预加载以外的view对象, 会把需要销毁的对象的索引位置传进来就是position
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The object is the View returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Pages are their own keys, so identity comparison is enough.
        return view == object;
    }

    /**
     * 获取真实数量
     */
    public int getRealCount()
    {
        return mImageList.size();
    }
}
