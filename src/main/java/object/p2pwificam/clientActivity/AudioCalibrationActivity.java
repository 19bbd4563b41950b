/*
 * Lets the user pick half-duplex or full-duplex talk mode, stored through Pub as 1 or 2. The radio
 * buttons start from the saved mode. OK saves the choice and closes the screen, while back closes
 * without saving.
 */
package object.p2pwificam.clientActivity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.Pub;

public class AudioCalibrationActivity extends BaseActivity {

	private ImageButton btnBack;
	private Button btnOK;
	private RadioButton halfDuplexButton, fullDuplexButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_audio_calibration);

		findView();
	}

	private void findView(){
		btnBack = (ImageButton)findViewById(R.id.setting_audio_back);
		btnOK = (Button)findViewById(R.id.setting_audio_ok);
		halfDuplexButton = (RadioButton)findViewById(R.id.button_half_duplex);
		fullDuplexButton = (RadioButton)findViewById(R.id.button_full_duplex);
		
		/**之前设置过全双工需要把单双工图标修改正确*/
		if (Pub.get_duplex_mode(this) == 2){
			halfDuplexButton.setChecked(false);
			fullDuplexButton.setChecked(true);
		}else{
			halfDuplexButton.setChecked(true);
			fullDuplexButton.setChecked(false);
		}
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AudioCalibrationActivity.this.finish();
			}
		});
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only two states are stored: half checked saves 1, and anything else saves 2.
				if(halfDuplexButton.isChecked()){
					Pub.set_duplex_mode(AudioCalibrationActivity.this, 1);
				}else{
					Pub.set_duplex_mode(AudioCalibrationActivity.this, 2);
				}
				AudioCalibrationActivity.this.finish();
			}
		});
	}
}
