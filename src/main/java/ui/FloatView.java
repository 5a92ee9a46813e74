/*
 * Shows a floating button over the app in its own attached-dialog window, which the user can drag,
 * which snaps to the left or right edge on release, and which opens the SDK home page when tapped.
 * The window manager, layout params and inflated view are static, so the static show and hide
 * calls act on the window built by the first getInstance call, and do nothing before it. A touch
 * goes from ACTION_DOWN, which records the start point, through ACTION_MOVE, which moves the
 * window and picks an edge, to ACTION_UP, which snaps the window and swaps the drawable. The click
 * listener and the page callback then remove the view and add it back.
 */
package ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.domain.OnLogoutListener;
import com.valnonor.sdk.util.Logger;
import com.valnonor.sdk.util.MResource;

import app.util.DensityUtil;

import app.window.WindowHelper;

public class FloatView {

    public static OnLogoutListener logoutListener;


    private static RelativeLayout rootLayout;

    private static RelativeLayout floatView;

    /**
     * Shared by the instance methods and the static show and hide, and set once in
     * createFloatView.
     */
    private static WindowManager windowManager;

    private static WindowManager.LayoutParams layoutParams;

    private LayoutInflater inflater;

    private ImageView floatImage;
    
    private Context context;

    /**
     * Holds "LEFT", "RIGHT" or "other". ACTION_MOVE sets it and ACTION_UP reads it to choose the
     * snap.
     */
    private String edgeSide = "other";

    /**
     * Raw screen coordinates of the last ACTION_DOWN. ACTION_UP compares them with the release
     * point to measure how far the finger travelled.
     */
    private float downX, downY;

    private static FloatView instance;

    private TextView flagText;



    /**
     * Lazy singleton. Only the context from the first call is kept, and later calls return the
     * same button whatever context they pass.
     */
    public static synchronized FloatView getInstance(Context context) {
        if (instance == null)
            instance = new FloatView(context);

        return instance;
    }

    private FloatView(Context context) {
        init(context);
    }

    /**
     * Only changes visibility, and does nothing until the view has been created.
     */
    public static void show(){
        if(floatView!=null)
            floatView.setVisibility(View.VISIBLE);
    }

    /**
     * The window starts at screen position 0,0 with wrap-content size. It is added to the window
     * manager before its child views are looked up and wired.
     */
    private void createFloatView(){
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Log.e("FloatView", "mWindowManager--->" + windowManager);
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        layoutParams.format = PixelFormat.RGBA_8888;
        // the floating button never takes input focus
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // x and y are measured from the top left corner
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        floatView = (RelativeLayout) inflater.inflate(MResource.getIdByName(context, "layout", "valnonor_float_layout"), null);
        windowManager.addView(floatView, layoutParams);
        initViews();
    }

    /**
     * Hides the button. If a helper window is open, it dismisses that window and adds the float
     * view again with the same params.
     */
    public static void hide() {
        if(floatView!=null)
            floatView.setVisibility(View.GONE);
        if(WindowHelper.windowView != null){
            WindowHelper.dismiss();
            windowManager.addView(floatView, layoutParams);
        }

    }

    private void initViews() {
    	floatImage = (ImageView) floatView.findViewById(MResource.getIdByName(context, "id", "iv_float"));
        flagText = (TextView) floatView.findViewById(MResource.getIdByName(context, "id", "tv_flag"));

        // A coupon flag takes precedence over a gift flag. If neither is set, the badge keeps the
        // visibility from its layout.
        if(ValnonorSDKAppService.gameInfo.haveCoupon){
            flagText.setVisibility(View.VISIBLE);
            flagText.setText("");
        }else {
            if(ValnonorSDKAppService.gameInfo.haveGift){
                flagText.setVisibility(View.VISIBLE);
                flagText.setText("");
            }
        }

        // Measuring with UNSPECIFIED specs gives the image a measured height before any layout
        // pass, and the edge snap in ACTION_UP uses that height.
        floatView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        rootLayout = ((RelativeLayout) floatView.findViewById(MResource.getIdByName(context, "id", "rl_float")));
        
        floatImage.setOnTouchListener(new View.OnTouchListener() {
			
			@TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
                    // Undoes any edge look from the last snap by restoring the normal drawable and
                    // the 28dp badge margin.
                    floatImage.setImageResource(MResource.getIdByName(context, "drawable",  "valnonor_fload"));
                    downX = event.getRawX();
                    downY = event.getRawY();

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flagText.getLayoutParams();
                    params.leftMargin = DensityUtil.dip2px(context,28);
                    flagText.setLayoutParams(params);

                    break;
				case MotionEvent.ACTION_MOVE:
					layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					layoutParams.alpha=10;
					// Places the window so the finger sits 43dp right of and below the window's
					// top-left corner.
					layoutParams.x = (int) event.getRawX() - DensityUtil.dip2px(context,43);
					layoutParams.y = (int) event.getRawY() - DensityUtil.dip2px(context,43);
					windowManager.updateViewLayout(floatView, layoutParams);
					
					// relRight is the finger's distance from the right edge. relTop is only
					// logged.
					double relRight= DensityUtil.getScreenWidth(context)-event.getRawX();
					double relTop= DensityUtil.getScreenHeight(context)-event.getRawY();
					
					Logger.msg(event.getRawX()+"");
					Logger.msg(relTop+"");
					// Reset on every move, so dragging back out of an edge zone cancels the snap.
					edgeSide = "other";
					
					// within a fifth of the screen width from an edge, the button snaps to it on release
					if (relRight<(DensityUtil.getScreenWidth(context)/5)) {
						edgeSide = "RIGHT";
					}
					
					// With a screen width of 1080 the zone is 216px: a rawX of 900 gives relRight
					// 180 and RIGHT, a rawX of 150 gives LEFT, and a rawX of 500 stays "other".
					if (event.getRawX()<(DensityUtil.getScreenWidth(context)/5)) {
						edgeSide = "LEFT";
					}
					break;
				case MotionEvent.ACTION_UP:
                    floatImage.setImageResource(MResource.getIdByName(context, "drawable",  "valnonor_fload"));

                    if (edgeSide.equals("LEFT")) {
						// Snaps to x -21 with the window centred on the finger vertically. For
						// example, rawY 800 and an image height of 120 give y = 800 - 60 - 21 =
						// 719.
						layoutParams.x = -21 ;
                        layoutParams.y = (int) event.getRawY() -floatImage.getMeasuredHeight()/2-21;
                        windowManager.updateViewLayout(floatView, layoutParams);


                        floatImage.setImageResource(MResource.getIdByName(context, "drawable",  "valnonor_fload_left"));

                        RelativeLayout.LayoutParams flagParams = (RelativeLayout.LayoutParams) flagText.getLayoutParams();
                        flagParams.leftMargin = DensityUtil.dip2px(context,3);
                        flagText.setLayoutParams(flagParams);
					}else if(edgeSide.equals("RIGHT")){
						// Sets the window's left to the full screen width, using the same vertical
						// centring as the left snap.
						layoutParams.x = DensityUtil.getScreenWidth(context);
                        layoutParams.y = (int) event.getRawY() -floatImage.getMeasuredHeight()/2-21;
                        windowManager.updateViewLayout(floatView, layoutParams);

                        floatImage.setImageResource(MResource.getIdByName(context, "drawable",  "valnonor_fload_right"));

                        RelativeLayout.LayoutParams flagParams = (RelativeLayout.LayoutParams) flagText.getLayoutParams();
                        flagParams.leftMargin = DensityUtil.dip2px(context,0);
                        flagText.setLayoutParams(flagParams);
					}
					// The root's top margin is cleared on every release, whichever edge is chosen.
					RelativeLayout.LayoutParams marginLayoutParams =  (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
					marginLayoutParams.topMargin = 0;
					rootLayout.setLayoutParams(marginLayoutParams);
					// a drag past the touch slop ends as a cancel, so it does not click the button
					if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > ViewConfiguration.get(context).getScaledTouchSlop()) {
						event.setAction(MotionEvent.ACTION_CANCEL);
					}

					break;

				}
                // Returning false leaves the event to the ImageView's own handling, which is what
                // raises the click and long-click listeners.
                return false;
			}
		});
    	floatImage.setOnClickListener(clickListener);
        // Returning true marks a long press as handled, so the release after it does not also fire
        // the click.
        floatImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    protected void init(Context context) {
    	this.context = context;
    	createFloatView();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// Only the float image is given this listener, so the id check always matches the
    		// image.
    		if (v.getId() == floatImage.getId()) {
    			openPage();

                floatImage.setImageResource(MResource.getIdByName(context, "drawable",  "valnonor_fload"));

            }

            
    	}
    };

    // opens the SDK page and takes the floating button off screen until the page reports back
    public void openPage(){
        // The callback adds the button back whether success is true or false.
        HamePageMessage msg = new HamePageMessage(){
            @Override
            public void sendMessage(boolean success) {
                windowManager.addView(floatView, layoutParams);
            }
        };
        WindowHelper.showHomePage(context, msg);
        // The button is removed from the window manager after the page is asked to show, and stays
        // off screen until the callback runs.
        windowManager.removeView(floatView);

    }


}
