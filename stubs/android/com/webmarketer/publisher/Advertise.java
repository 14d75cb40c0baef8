// Stand-in for an ad network's banner view: shows a plain placeholder banner, no real ads.
package com.webmarketer.publisher;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class Advertise extends TextView {

    public Advertise(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(Context context, String appId) {
        setText("تبلیغ");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
    }
}
