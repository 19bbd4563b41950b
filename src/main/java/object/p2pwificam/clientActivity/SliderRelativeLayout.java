/*
 * Lets the user drag a slider icon sideways inside this layout and fires a call action when it is
 * released over one of four call icons. A press inside the icon's bounds hides the icon and starts
 * a drag. Each move stores the finger position and redraws, and onDraw paints a bitmap centred on
 * the finger X at the icon's top, clamped to the width. On release the last drawn point is matched
 * against the icons, and the result is posted to the handler given by setMainHandler, which must
 * be set before a release can hit an icon. The value 10000 in mLastMoveX and mLastMoveY marks that
 * no drag is active.
 */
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

public class SliderRelativeLayout extends RelativeLayout  {
	
	/**
	 * Message codes sent to the main handler: the start icon sends MSG_CALL_AUDIO, the record icon
	 * MSG_CALL_ON, and either stop icon MSG_CALL_OFF.
	 */
	public static int MSG_CALL_ON = 1;
	public static int MSG_CALL_OFF = 2;
	public static int MSG_CALL_AUDIO = 3;
	private static String TAG = "SliderRelativeLayout";
	private static int BACK_DURATION = 20; // 机标返回时的动画毫秒级
	private static float VE_HORIZONTAL = 0.7f; // 移动时各方向上的动画梯度
	private ImageView call_start, call_stop, call_record, call_stop2;
	private ImageView sliderIcon = null;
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
	 * 10000 is the idle value that resetViewState restores; while mLastMoveY holds it, the drag
	 * bitmap is drawn at y 10000 rather than on the slider row.
	 */
	private int mLastMoveX = 10000; // 最后一个点的X坐标
	private int mLastMoveY = 10000;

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
	 * Decodes the drag bitmap once per instance; every constructor calls this so that onDraw can
	 * read the bitmap's size.
	 */
	private void initDragBitmap() {
		if (dragBitmap == null) {
			dragBitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.buttonicon48);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children are looked up only after inflation; a missing call icon stays null and is
		// skipped by the release test.
		sliderIcon =  (ImageView)findViewById(R.id.slider_icon);
		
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
		// When the press misses the icon, ACTION_DOWN returns false, and Android then sends no
		// further events of that gesture here. Moves and the release therefore only arrive for a
		// drag that started on the icon.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMoveX = (int)event.getX();
			mLastMoveY = (int)event.getY();
			result = handleActionDownEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			handleActionUpEvent(event);
			break;
		// Each move only records the point; invalidate schedules onDraw, which places the bitmap
		// and records upXCor and upYCor.
		case MotionEvent.ACTION_MOVE:
			mLastMoveX = iMoveX;
			mLastMoveY = iMoveY;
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

	@SuppressLint("NewApi")
	private void invalidateDragImg(Canvas canvas) {

		// Centre the bitmap under the finger, then clamp its left edge between 5 and the width
		// minus the bitmap width minus 5. Example: width 720 and bitmap 48 give a maximum of 667;
		// a finger at 700 gives 676, which is drawn at 667.
		drawXCor = mLastMoveX - dragBitmap.getWidth()/2;
		int drawYCor = sliderIcon.getTop();
		if (mLastMoveY == 10000) {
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
			// The release test uses the unclamped finger X but the drawn Y, so the hit is judged
			// on the slider row.
			upXCor = mLastMoveX;
			upYCor = drawYCor;
		}

	}

	private boolean handleActionDownEvent(MotionEvent event) {
		// 轮廓矩形，由左上角和右下角两个点来确定
		Rect ic_slider_btn_rect = new Rect();
		// getHitRect gives the icon's bounds in this layout's coordinates, the same space as the
		// event's getX and getY.
		sliderIcon.getHitRect(ic_slider_btn_rect);
		isHit = ic_slider_btn_rect.contains((int)event.getX(), (int)event.getY());
				
		if(isHit){
			sliderIcon.setVisibility(View.INVISIBLE);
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
		int iOffset = 70;
		// Each icon matches when X is within 70 of its left or right edge and Y is within 70 of
		// its top or bottom edge, so a point deep inside a wide icon does not match. Example: left
		// 500, right 560, top 40, bottom 100 and point (600, 40) give distances 40 and 0, a hit.
		// Several icons can match at once, and each one sends its own message.
		Boolean isHitStart = false;
		Boolean isHitStop = false;
		Boolean isHitRecord = false;
		Boolean isHitStop2 = false;
		Log.e(TAG, String.format("X:%d start(%d,%d) stop(%d,%d) w:%d", upXCor,
				call_record.getLeft(), call_record.getRight(),
				call_stop.getLeft(), call_stop.getRight(),
				dragBitmap.getWidth()/2));
		if(call_start != null){
			isHitStart = ((Math.abs(iMoveX - call_start.getLeft()) 
					<= iOffset) || (Math.abs(iMoveX - call_start.getRight()) <= iOffset))
					&&((Math.abs(iMoveY - call_start.getTop()) <= iOffset) 
					|| (Math.abs(iMoveY - call_start.getBottom()) <= iOffset));
		}
		if(call_stop != null){
			isHitStop = ((Math.abs(iMoveX - call_stop.getLeft()) 
					<= iOffset) || (Math.abs(iMoveX - call_stop.getRight()) <= iOffset))
					&&((Math.abs(iMoveY - call_stop.getTop()) <= iOffset) 
					|| (Math.abs(iMoveY - call_stop.getBottom()) <= iOffset));
		}
		if(call_record != null){
			isHitRecord = ((Math.abs(iMoveX - call_record.getLeft()) 
					<= iOffset) || (Math.abs(iMoveX - call_record.getRight()) <= iOffset))
					&&((Math.abs(iMoveY - call_record.getTop()) <= iOffset) 
					|| (Math.abs(iMoveY - call_record.getBottom()) <= iOffset));
		}
		if(call_stop2 != null){
			isHitStop2 = ((Math.abs(iMoveX - call_stop2.getLeft()) 
					<= iOffset) || (Math.abs(iMoveX - call_stop2.getRight()) <= iOffset))
					&&((Math.abs(iMoveY - call_stop2.getTop()) <= iOffset) 
							|| (Math.abs(iMoveY - call_stop2.getBottom()) <= iOffset));
		}
		Log.e(TAG, "handleActionUpEvent : x -->" + iMoveX + " y "+iMoveY 
				+" hit == "+isHitStart
				+"  hit1 == "+isHitStop
				+"  hit2 == "+isHitRecord
				+"   hit3 == "+isHitStop2);
		// The slider is reset whether or not anything matched, so the icon reappears before any
		// message is sent.
		if(!isHitStart && !isHitStop && !isHitRecord && !isHitStop2){
			resetViewState();
		}else{
			resetViewState();
			if (isHitStart) {
				mainHandler.obtainMessage(MSG_CALL_AUDIO).sendToTarget();
			}
			if (isHitStop||isHitStop2) {
				mainHandler.obtainMessage(MSG_CALL_OFF).sendToTarget();
			}
			if (isHitRecord) {
				mainHandler.obtainMessage(MSG_CALL_ON).sendToTarget();
			}
		}
	}

	private Runnable backDragImgTask = new Runnable() {
		@Override
		public void run() {
			mLastMoveX = mLastMoveX - (int)(BACK_DURATION*VE_HORIZONTAL);
			mLastMoveY = mLastMoveY - (int)(BACK_DURATION*VE_HORIZONTAL);
			
			Log.e(TAG, "BackDragImgTask ############# mLastMoveX " + mLastMoveX);
			invalidate();
			if (Math.abs(mLastMoveX - sliderIcon.getRight()) <=8) {
				resetViewState();
			} else {
				mHandler.postDelayed(backDragImgTask, BACK_DURATION);
			}
		
		}
	};
	
	//复位
	private void resetViewState() {
		// Restore the idle value and show the real icon again; the redraw then places the bitmap
		// at y 10000 instead of on the slider row.
		mLastMoveX = 10000;
		mLastMoveY = 10000;
		sliderIcon.setVisibility(View.VISIBLE);
		invalidate();
	}

	//震动
	private void vibrate() {
		Vibrator vb = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vb.vibrate(200);
	}
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			Log.i(TAG, "handleMessage :  #### ");
		}
	};	
	
	/**
	 * Receives the handler that gets MSG_CALL_AUDIO, MSG_CALL_ON and MSG_CALL_OFF; it must be
	 * called before the first release that hits an icon.
	 */
	public void setMainHandler(Handler callmainHandler) {
		mainHandler = callmainHandler;
	}
}
