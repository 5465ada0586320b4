/*
 * Builds the view tree for a confirmation card: a 300×240 dp vertical panel with a header row
 * (operator icon and title), a divider, a 90 dp prompt area and a row of two equal-width buttons.
 * The two buttons get ids from Constants (CONFIRM_OK_BTN_ID and CONFIRM_BACK_BTN_ID) so other code
 * can find them with findViewById and attach click handlers; this class sets no listeners itself.
 * It relies on PaymentLayout for mContext, dp2px, getSimOperator and the asset loaders.
 */
package com.valriza.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valriza.util.Constants;

class ConfirmLayout extends PaymentLayout {

	ConfirmLayout (Context context) {
		super (context);
	}

	/**
	 * Each call builds a fresh tree. The children's heights add up to 50 + 1 + 90 + 40 = 181 dp of
	 * the 240 dp root, before any padding from the 9-patch background, so the leftover space falls
	 * below the button row.
	 */
	@Override
	protected View createView () {

		LinearLayout layout = new LinearLayout (mContext);
		// The same variable is reused, but a new params object is assigned before every
		// setLayoutParams call, so each child owns its own instance and later edits never leak
		// into earlier children.
		LinearLayout.LayoutParams lp = null;

		//-------------------------------------------------
		// 整體佈局
		lp = new LinearLayout.LayoutParams (dp2px (300), dp2px (240));
        layout.setLayoutParams(lp);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundDrawable(getDrawableFromAssets("paylayout/res/background.9.png"));
        layout.setOrientation(LinearLayout.VERTICAL);

        //--------------------------------------------------
        // 父容器(標題)
        LinearLayout parent = new LinearLayout (mContext);
        lp = new LinearLayout.LayoutParams (LayoutParams.FILL_PARENT, dp2px (50));
        parent.setLayoutParams(lp);
        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setGravity(Gravity.CENTER);
        layout.addView(parent);

        

        ImageView mImg = new ImageView(mContext);
        
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        mImg.setLayoutParams(lp);
        
        // The icon is picked by exact string comparison on the operator code. Any value outside
        // the listed ones leaves the ImageView without a bitmap, so its wrap_content size
        // collapses and only the title shows in the header.
        String operator = getSimOperator();
       
        if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
        	mImg.setImageBitmap(getBitmapFromAssets("paylayout/res/mobile_icon.png"));
        	
        }else if(operator.equals("46001")){
            mImg.setImageBitmap(getBitmapFromAssets("paylayout/res/unicom_icon.png"));
            
        }else if (operator.equals("46003")){
        	mImg.setImageBitmap(getBitmapFromAssets("paylayout/res/telecom_icon.png"));	
        }
        parent.addView(mImg);

        TextView label = new TextView(mContext);
        
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        // Zero margins, so the title sits directly against the icon; the row's CENTER gravity
        // centres the pair as a whole.
        lp.setMargins(0, 0, 0, 0);
        label.setLayoutParams(lp);
        
        label.setTextColor(Color.parseColor("#46b200"));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        label.setText("话费支付中心");
        parent.addView(label);

        //--------------------------------------------------
        // 分割線1
        View divider1 = new View(mContext);
        lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dp2px(1));
        divider1.setLayoutParams(lp);
        divider1.setBackgroundColor(Color.parseColor("#b2b2b2"));
        layout.addView(divider1);

        //--------------------------------------------------
        // 父容器(內容)
        LinearLayout container = new LinearLayout(mContext);
        lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dp2px(90));
        // The 13 dp side margins keep the prompt text away from the card's edges.
        lp.setMargins(dp2px(13), 0, dp2px(13), 0);
        container.setLayoutParams(lp);
        container.setOrientation(LinearLayout.VERTICAL);
        layout.addView(container);

        TextView subLabel = new TextView(mContext);
        // The prompt fills the whole 90 dp box; CENTER_VERTICAL centres the text, wrapped if it is
        // long, vertically inside it.
        lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                										LayoutParams.FILL_PARENT);
        subLabel.setLayoutParams(lp);
        subLabel.setGravity(Gravity.CENTER_VERTICAL);
        subLabel.setTextColor(Color.parseColor("#888888"));
        subLabel.setText("若不进行支付，您将无法获得更多应用体验，是否确认？");
        subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        container.addView(subLabel);          

        //--------------------------------------------------
        // 父容器(按鈕)
        LinearLayout horizontal = new LinearLayout(mContext);
        lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dp2px(40));
        horizontal.setLayoutParams(lp);
        horizontal.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(horizontal);

        //--------------------------------------------------
        // 确认
        Button btnUsual = new Button(mContext);
        // This id is what a dialog looks up to attach the confirm handler; changing it breaks that
        // lookup.
        btnUsual.setId(Constants.CONFIRM_OK_BTN_ID);
        // Width 0 with weight 1 on both buttons splits the row equally. On a 300 dp row with
        // margins of 10 + 5 and 5 + 10, each button gets (300 − 30) / 2 = 135 dp, before
        // background padding.
        lp = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
        lp.weight = 1.0f;
        lp.gravity = Gravity.CENTER;
        lp.setMargins(dp2px(10), 0, dp2px(5), 0);
        btnUsual.setLayoutParams(lp);
        btnUsual.setBackgroundDrawable(getDrawableFromAssets("paylayout/res/button_ok.9.png"));
        btnUsual.setTextColor(Color.parseColor("#ffffff"));

        btnUsual.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnUsual.setText("确认");
        horizontal.addView(btnUsual);

        //--------------------------------------------------
        // 取消
        Button btnCancel = new Button(mContext);
        btnCancel.setId(Constants.CONFIRM_BACK_BTN_ID);
        lp = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
        lp.weight = 1.0f;
        lp.gravity = Gravity.CENTER;
        // These margins mirror the confirm button's, so the gap between the buttons (5 + 5 = 10
        // dp) matches the 10 dp outer edges.
        lp.setMargins(dp2px(5), 0, dp2px(10), 0);
        btnCancel.setLayoutParams(lp);
        btnCancel.setBackgroundDrawable(getDrawableFromAssets("paylayout/res/button_cancel.9.png"));
        btnCancel.setTextColor(Color.parseColor("#ffffff"));
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnCancel.setText("返回");
        horizontal.addView(btnCancel);
		
		return layout;
	}
}
