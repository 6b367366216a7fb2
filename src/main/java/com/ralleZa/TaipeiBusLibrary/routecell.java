/*
 * Compound row view for one route that inflates a caller-given layout and looks up its child
 * views. Callers fill arrcell with stepcell views. expand adds them under tblview and shows the
 * rllblsva and rllblsvb layouts, and collapse removes them and hides those layouts. Both rotate
 * ivswitch by 90 degrees over 700 ms and swap its icon when the animation ends. isexpand records
 * which state was applied last.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class routecell extends LinearLayout {
    public TextView lbltitle,lblarrivaltime;
    public flowlayout svll;
    public ArrayList<stepcell> arrcell;
    public Bundle nd;
    public Boolean isexpand=false;
    private ApplicationBanner app;
    LinearLayout tblview;
    public TextView lblsba,lblsbb,txta,txtb;
    public String sba,sbb;
    public RelativeLayout rllblsva,rllblsvb;
    public ImageView ivsba,ivsbb,ivswitch;
    public Integer selectedpos;
    public templatevc pvc;

    /**
     * Inflates layoutid into this view, so findViewById finds its children. The layout must
     * contain ivswitch, which is tinted straight away; other ids that are missing are left null.
     */
    public routecell(Context context, AttributeSet attrs,int layoutid) {

        super(context, attrs);
        app=(ApplicationBanner)context.getApplicationContext();

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // 產生layoutid中定義的介面
        layoutInflater.inflate(layoutid, this);
        lbltitle= (TextView) findViewById(R.id.lbltitle);
        lblarrivaltime= (TextView) findViewById(R.id.lblarrivaltime);

        svll=(flowlayout) findViewById(R.id.svll);
        arrcell=new ArrayList<stepcell>();
        tblview=(LinearLayout) findViewById(R.id.tblview);

        lblsba=(TextView)findViewById(R.id.lblsba);
        lblsbb=(TextView)findViewById(R.id.lblsbb);
        txta=(TextView)findViewById(R.id.txta);
        txtb=(TextView)findViewById(R.id.txtb);
        ivsba=(ImageView)findViewById(R.id.ivsba);
        ivsbb=(ImageView)findViewById(R.id.ivsbb);
        rllblsva=(RelativeLayout)findViewById(R.id.rllblsva);
        rllblsvb=(RelativeLayout)findViewById(R.id.rllblsvb);
        ivswitch=(ImageView)findViewById(R.id.ivswitch);
        ivswitch.setColorFilter(app.arrcolor[2]);
    }
    public void collapse()
    {
        RotateAnimation am = new RotateAnimation(0, 90f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(700);
        am.setRepeatCount(0);
        am.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The icon is swapped only after the rotation, so the animation plays on the
                    // old icon, and the tint is reapplied to the new drawable.
                    ivswitch.setImageResource(R.drawable.ic_add_circle_outline);
                    ivswitch.setColorFilter(app.arrcolor[2]);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        ivswitch.startAnimation(am);
        // The step views are removed before the side layouts are hidden, leaving tblview empty in
        // the collapsed state.
        tblview.removeAllViewsInLayout();
        rllblsva.setVisibility(GONE);
        rllblsvb.setVisibility(GONE);
        isexpand=false;
    }
    public void expand()
    {
        RotateAnimation am = new RotateAnimation(0, 90f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(700);
        am.setRepeatCount(0);
        am.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                ivswitch.setImageResource(R.drawable.ic_remove_circle_outline);
                ivswitch.setColorFilter(app.arrcolor[2]);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ivswitch.startAnimation(am);
        // tblview is cleared before the step views are added, because a view can have only one
        // parent; adding a stepcell that is still attached would throw.
        tblview.removeAllViewsInLayout();
        // Adds the cells in arrcell order, each filling the width and sized to its content in
        // height.
        for (int i = 0; i < arrcell.size(); i++) {

            stepcell c=arrcell.get(i);
            tblview.addView(c, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        rllblsva.setVisibility(VISIBLE);
        rllblsvb.setVisibility(VISIBLE);
        isexpand=true ;
    }
}
