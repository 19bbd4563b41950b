package object.p2pwificam.clientActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import object.easyview.idoorphone.R;

/**
 * Call slider. The user drags the slider icon sideways, and on release the drop point is matched
 * against four call icons; each match sends a message to the handler given in setMainHandler.
 */
public class SliderRelativeLayout extends RelativeLayout  {
	
	public static int MSG_CALL_ON = 1;
	public static int MSG_CALL_OFF = 2;
	public static int MSG_CALL_AUDIO = 3;
	private static String TAG = "SliderRelativeLayout";
	private static int BACK_DURATION = 20; // 机标返回时的动画毫秒级
	private static float VE_HORIZONTAL = 0.7f; // 移动时各方向上的动画梯度
	private ImageView call_start, call_stop, call_record, call_stop2;
	private ImageView tv_slider_icon = null;
	private ImageView[] image = new ImageView[] {call_start,call_stop,call_record,call_stop2};
	private Bitmap dragBitmap = null; // 创建可移动按钮的位图
	private Context mContext = null;
	boolean isHit=false;
	private Handler mainHandler = null;
	int drawXCor, drawYCor;
	int upXCor, upYCor; // up事件发生时的坐标
	
	private int [] imageId = new int[]{R.id.call_start_ico, R.id.call_stop_ico,
			 R.id.call_record_ico, R.id.call_stop11};
		
	/**
	 * 10000 means no touch is recorded. resetViewState restores it, and invalidateDragImg checks
	 * it.
	 */
	private int mLastMoveX = 10000; // 最后一个点的X坐标
	private int mLastMovey = 10000;

	public SliderRelativeLayout(Context context) {
		super(context);
		mContext = context;
		initDragBitmap();
	}

	public SliderRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;
		initDragBitmap();
	}

	public SliderRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initDragBitmap();
	}
	
	/**
	 * The bitmap is decoded once; later calls find it set and skip decoding.
	 */
	private void initDragBitmap() {
		if (dragBitmap == null) {
			dragBitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.buttonicon48);
		}
	}

	/**
	 * The icons exist only after the children are inflated; before this they are null.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		tv_slider_icon =  (ImageView)findViewById(R.id.slider_icon);
		
		call_start = (ImageView)findViewById(R.id.call_start_ico) ;
		call_stop = (ImageView)findViewById(R.id.call_stop_ico) ;
		call_record = (ImageView)findViewById(R.id.call_record_ico) ;
		call_stop2 = (ImageView)findViewById(R.id.call_stop11) ;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		int iMoveX = (int)event.getX();
		int iMoveY = (int)event.getY();
		Log.i(TAG, "onTouchEvent X is "+ iMoveX +" Y is " +iMoveY);
		switch(event.getAction()) {
		// A drag starts only if the press lands on the slider icon. Returning false then means
		// Android delivers no further events of that gesture to this view.
		case MotionEvent.ACTION_DOWN:
			mLastMoveX = (int)event.getX();
			mLastMovey = (int)event.getY();
			result = handleActionDownEvenet(event);
			break;
		case MotionEvent.ACTION_UP:
			handleActionUpEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// A move only records the point; the drawing happens in onDraw.
			mLastMoveX = iMoveX;
			mLastMovey = iMoveY;
			invalidate();
			break;
		default:
			result = super.onTouchEvent(event); 
			break;
		}
		return result;

	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		invalidateDragImg(canvas);
	}

	/**
	 * The bitmap is centred on the finger's X and clamped to 5..width−bitmapWidth−5; for example,
	 * width 800 and a 48-pixel bitmap allow 5..747. Y is the icon's top, or 10000 with no touch,
	 * which is outside the view. upXCor keeps the unclamped finger X for the release test.
	 */
	@SuppressLint("NewApi")
	private void invalidateDragImg(Canvas canvas) {

		drawXCor = mLastMoveX - dragBitmap.getWidth()/2;
		int drawYCor = tv_slider_icon.getTop();
		if (mLastMovey == 10000) {
			drawYCor = 10000;
		}
		int border = 22;
		int iHeightMax = (canvas.getHeight()/3) - dragBitmap.getHeight() - border;
		int iWidthMax = canvas.getWidth() - dragBitmap.getWidth() - 5;
		if (isHit ) {
			if(drawXCor<5){
				drawXCor = 5;
			}
			if(drawXCor>iWidthMax){
				drawXCor = iWidthMax;
			}				
			// 绘制图片
			canvas.drawBitmap(dragBitmap, drawXCor, drawYCor, null);
			upXCor = mLastMoveX;
			upYCor = drawYCor;
		}

	}

	private boolean handleActionDownEvenet(MotionEvent event) {
		// 轮廓矩形，由左上角和右下角两个点来确定
		Rect ic_slider_btn_rect = new Rect();
		tv_slider_icon.getHitRect(ic_slider_btn_rect);
		isHit = ic_slider_btn_rect.contains((int)event.getX(), (int)event.getY());
				
		if(isHit){
			tv_slider_icon.setVisibility(View.INVISIBLE);
		}
		return isHit;
	}

	/**
	 * 处理当前Up事件，通过down事件最后一次移动的点与每个按钮的矩形比较，获取确定点
	 * 	所在的按钮，从而触发相关的事件操作
	 * @param event
	 */	
	private void handleActionUpEvent(MotionEvent event) {
		//当前移动的点
		int iMoveX = upXCor;
		int iMoveY = upYCor;
		// 判断相关按钮是否包含该点，发送对应事件
		int iOffest = 70;
		// An icon counts as hit when the drop point is within 70 px of its left or right edge and
		// of its top or bottom edge. For example, x 300 is 40 from the right edge of an icon
		// spanning 200..260. Several icons can match at once.
		Boolean isHitOnCall = false;
		Boolean isHitOffCall = false;
		Boolean isHitPauseCall = false;
		Boolean isHitPauseCall2 = false;
		Log.e(TAG, String.format("X:%d start(%d,%d) stop(%d,%d) w:%d", upXCor,
				call_record.getLeft(), call_record.getRight(),
				call_stop.getLeft(), call_stop.getRight(),
				dragBitmap.getWidth()/2));
		if(call_start != null){
			isHitOnCall = ((Math.abs(iMoveX - call_start.getLeft()) 
					<= iOffest) || (Math.abs(iMoveX - call_start.getRight()) <= iOffest))
					&&((Math.abs(iMoveY - call_start.getTop()) <= iOffest) 
					|| (Math.abs(iMoveY - call_start.getBottom()) <= iOffest));
		}
		if(call_stop != null){
			isHitOffCall = ((Math.abs(iMoveX - call_stop.getLeft()) 
					<= iOffest) || (Math.abs(iMoveX - call_stop.getRight()) <= iOffest))
					&&((Math.abs(iMoveY - call_stop.getTop()) <= iOffest) 
					|| (Math.abs(iMoveY - call_stop.getBottom()) <= iOffest));
		}
		if(call_record != null){
			isHitPauseCall = ((Math.abs(iMoveX - call_record.getLeft()) 
					<= iOffest) || (Math.abs(iMoveX - call_record.getRight()) <= iOffest))
					&&((Math.abs(iMoveY - call_record.getTop()) <= iOffest) 
					|| (Math.abs(iMoveY - call_record.getBottom()) <= iOffest));
		}
		if(call_stop2 != null){
			isHitPauseCall2 = ((Math.abs(iMoveX - call_stop2.getLeft()) 
					<= iOffest) || (Math.abs(iMoveX - call_stop2.getRight()) <= iOffest))
					&&((Math.abs(iMoveY - call_stop2.getTop()) <= iOffest) 
							|| (Math.abs(iMoveY - call_stop2.getBottom()) <= iOffest));
		}
		Log.e(TAG, "handleActionUpEvent : x -->" + iMoveX + " y "+iMoveY 
				+" hit == "+isHitOnCall
				+"  hit1 == "+isHitOffCall
				+"  hit2 == "+isHitPauseCall
				+"   hit3 == "+isHitPauseCall2);
		// The slider is reset on every release, hit or not, so the icon reappears before any
		// message goes out.
		if(!isHitOnCall && !isHitOffCall && !isHitPauseCall && !isHitPauseCall2){
			resetViewState();
		}else{
			resetViewState();
			// Start sends MSG_CALL_AUDIO, stop and stop11 send MSG_CALL_OFF, and record sends
			// MSG_CALL_ON. mainHandler must be set before a release lands on an icon.
			if (isHitOnCall) {
				mainHandler.obtainMessage(MSG_CALL_AUDIO).sendToTarget();
			}
			if (isHitOffCall||isHitPauseCall2) {
				mainHandler.obtainMessage(MSG_CALL_OFF).sendToTarget();
			}
			if (isHitPauseCall) {
				mainHandler.obtainMessage(MSG_CALL_ON).sendToTarget();
			}
		}
	}

	private Runnable BackDragImgTask = new Runnable() {
		@Override
		public void run() {
			mLastMoveX = mLastMoveX - (int)(BACK_DURATION*VE_HORIZONTAL);
			mLastMovey = mLastMovey - (int)(BACK_DURATION*VE_HORIZONTAL);
			
			Log.e(TAG, "BackDragImgTask ############# mLastMoveX " + mLastMoveX);
			invalidate();
			if (Math.abs(mLastMoveX - tv_slider_icon.getRight()) <=8) {
				resetViewState();
			} else {
				mHandler.postDelayed(BackDragImgTask, BACK_DURATION);
			}
		
		}
	};
	
	//复位
	private void resetViewState() {
		mLastMoveX = 10000;
		mLastMovey = 10000;
		tv_slider_icon.setVisibility(View.VISIBLE);
		invalidate();
	}

	//震动
	private void virbate() {
		Vibrator vb = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vb.vibrate(200);
	}
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			Log.i(TAG, "handleMessage :  #### ");
		}
	};	
	
	public void setMainHandler(Handler callmainHandler) {
		mainHandler = callmainHandler;
	}
}
