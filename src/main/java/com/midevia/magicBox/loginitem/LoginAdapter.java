/*
 * Turns each oneitem into a list row whose main_content TextView shows the item's main text
 * followed by its second text, with only the second part recoloured and shrunk through spans. The
 * adapter keeps the row layout id given to the constructor and inflates it only when no recycled
 * row is passed in.
 */
package com.midevia.magicBox.loginitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.midevia.magicBox.R;

import java.util.List;

public class LoginAdapter extends ArrayAdapter<oneitem> {
    private int resourceId;
    public LoginAdapter(Context context,int textViewResourceId,List<oneitem> object){
        super(context,textViewResourceId,object);
        resourceId=textViewResourceId;
    }








    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        oneitem curitem = getItem(position);
        View view;
        if (convertView == null){
            view = LayoutInflater.from(getContext()).inflate(resourceId,parent,false);
        }else{
            view = convertView;
        }
        TextView maintextview = view.findViewById(R.id.main_content);
        // The span range covers exactly the appended second text: main "abc" and second "(2)" give
        // fstart 3 and fend 6 over the 6-character total.
        String totle = curitem.Getmaincontent()+curitem.Getsecondcontent();
        int fstart =  curitem.Getmaincontent().length();
        int fend = fstart+curitem.Getsecondcontent().length();

       //利用SpannableStringBuilder对象来设置应用不同的格式于同一字符串中的不同部分,标记【样式跨度】以添加样式信息
        SpannableStringBuilder style=new SpannableStringBuilder(totle);
        style.setSpan(new ForegroundColorSpan(view.getResources().getColor(R.color.login_item_textcolor2)), fstart, fend, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // With true as the second argument, 11 is read as density-independent pixels rather than
        // raw pixels.
        style.setSpan(new AbsoluteSizeSpan(11, true), fstart, fend, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        maintextview.setText(style);


        return view;
    }
}
