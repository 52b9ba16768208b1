/*
 * Records speech with the iFlytek recognizer, shows the recognized text, and animates a heartbeat
 * view that follows the voice volume. It then returns the text and the last parsed SpeechInfo to
 * the caller as the activity result. Recognizer callbacks arrive through a binder stub, and every
 * UI change is handed to mHandler as a message. onCreate builds the views and the recognizer
 * before listening starts, because the handler uses editContent and heartBeatView. A final result,
 * end of speech or an error stops the animation, and any text present then closes the activity
 * through onBackPressed.
 */
package com.gartetor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.gartetor.core.R;
import com.gartetor.document.ChineseWordInfo;
import com.gartetor.document.SpeechInfo;
import com.gartetor.document.WordInfo;
import com.gartetor.util.ApkInstaller;
import com.gartetor.widget.CircleShapeView;
import com.gartetor.widget.HeartBeatShapeView;
import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechRecognizer;
import com.iflytek.speech.SpeechUtility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechActivity extends Activity implements View.OnClickListener {
	private static final String TAG = SpeechActivity.class.getSimpleName();
	private HeartBeatShapeView heartBeatView;
	private boolean isSpeechStart;
	private boolean isRootContentView;
	private TextView editContent;
	private SpeechRecognizer mIat;
	protected SpeechInfo mSpeechInfo;
	
	private static final int VOICE_TO_WORD_RESULT = 0;
	private static final int VOICE_CHAGNGED = 1;
	private static final int BEGIN_SPEECH = 2;
	private static final int END_SPEECH = 3;
	private static final int START_PARSE = 4;
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(ISpeechModule arg0, int arg1) {
			Log.i(TAG, "onInit " + arg0.toString() + ", " + arg1);
		}
	};

	private Handler mHandler = new Handler() {
		// Counts volume samples above 10. It is reset only when a session begins with an empty
		// text box.
		private int bigVoiceValueTime = 0;
		// Tracks parsed results that are announced but not yet shown. START_PARSE adds one and
		// VOICE_TO_WORD_RESULT removes one, so END_SPEECH shows the no-speech hint only when
		// nothing is pending.
		private int startParse = 0;
		private boolean hasResult;
		private boolean isStartParse;
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String oldResult = editContent.getText().toString();
			switch (msg.what) {
			case VOICE_TO_WORD_RESULT:
				String result = (String) msg.obj;
				if(result != null && !result.equals("")) {
					hasResult = true;
				}
				// Each message carries only the words of one recognizer result, so text is
				// appended and the words spoken earlier are kept.
				editContent.setText(oldResult + result);
				startParse--;
				break;
			case END_SPEECH:
				if(hasResult == false && startParse == 0) {					
					editContent.setHint("未识别出您的语音。");
				}
				heartBeatView.stopAnimation(new HeartBeatShapeView.HeartBeatCallBack() {
					
					@Override
					public void onAnimFinish() {
						String result = editContent.getText().toString();
						if(result != null && !result.equals("")) {
							// Closes the activity automatically once the stop animation ends, but
							// only if something was recognized.
							onBackPressed();
						}
					}
				});
				break;
			case BEGIN_SPEECH:
				// State is reset only when the box is empty, so a second session that adds to
				// existing text keeps its counters.
				if(oldResult == null || oldResult.equals("")) {					
					hasResult = false;
					bigVoiceValueTime = 0;
					editContent.setHint("请开始讲话");
				}
				heartBeatView.startAnimation();
				break;
			case VOICE_CHAGNGED:
				int value = (Integer)msg.obj;
				if(value > 10) {
					bigVoiceValueTime++;
				}
				// For example, samples 12, 15, 3, 20, 11 and 14 give five loud readings, which is
				// not yet more than 5. A sixth loud sample switches the hint to "recognizing".
				if(bigVoiceValueTime > 5) {					
					if(isSpeechStart && (oldResult == null || oldResult.equals(""))) {
						editContent.setHint("正在识别...");
					}
				}			
				heartBeatView.onVoiceChanged((Integer) msg.obj);
				break;
			case START_PARSE:
				startParse++;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * These callbacks come through a binder stub, so they forward work to mHandler instead of
	 * touching views directly.
	 */
	private RecognizerListener mRecognizerListener = new RecognizerListener.Stub() {

		@Override
		public void onVolumeChanged(int arg0) throws RemoteException {
			mHandler.obtainMessage(VOICE_CHAGNGED, arg0).sendToTarget();
		}

		@Override
		public void onResult(RecognizerResult arg0, boolean arg1)
				throws RemoteException {
			// arg1 marks the last result. Non-last results are parsed and shown, while the last
			// one only ends the session and its text is not parsed.
			if (arg1 == false) {
				// START_PARSE is sent before the text message from the same thread, so the handler
				// always counts the result before it receives it.
				mHandler.sendEmptyMessage(START_PARSE);
				SpeechInfo speechInfo = parseRecognizeResult(arg0.getResultString());
				// Each result overwrites this field, so onBackPressed returns only the most recent
				// segment's parse.
				mSpeechInfo = speechInfo;
				String result = "";
				if(speechInfo != null) {
					List<WordInfo> wordInfoList = speechInfo.getWords();
					for(WordInfo wordInfo : wordInfoList) {
						List<ChineseWordInfo> chineseWordInfoList = wordInfo.getChineseWordInfos();
						// Every candidate in a word's cw list is appended, not just the first.
						for(ChineseWordInfo chineseWordInfo : chineseWordInfoList) {
							result += chineseWordInfo.getWord();
							Log.d(TAG, "onResult " + chineseWordInfo.getWord() + ", " + chineseWordInfo.getScore());
						}
					}
				}
				mHandler.obtainMessage(VOICE_TO_WORD_RESULT, result).sendToTarget();
			} else {
				mHandler.sendEmptyMessage(END_SPEECH);
			}

			Log.i(TAG,
					"onResult " + arg0.getResultString() + ", isLast " + arg1);
		}
		
		/**
		 * Parses the recognizer's JSON result into a SpeechInfo.
		 */
		private SpeechInfo parseRecognizeResult(String result) {
			SpeechInfo speechInfo = null;
			try {
				// The object is created before parsing, so a JSONException returns a partly filled
				// SpeechInfo rather than null.
				speechInfo = new SpeechInfo();
				JSONObject jsonObj = new JSONObject(result);
				speechInfo.setNumberOfSententce(jsonObj.optInt("sn"));
				speechInfo.setLastSententce(jsonObj.optBoolean("ls"));
				speechInfo.setBegin(jsonObj.optInt("bg"));
				speechInfo.setEnd(jsonObj.optInt("end"));
				// The result JSON holds sentence fields sn, ls, bg and end, plus a ws array of
				// words. Each word has a bg and a cw array of candidates, and each candidate has a
				// w string and an sc score.
				JSONArray wsArray = jsonObj.optJSONArray("ws");
				for(int i=0;i<wsArray.length();i++) {
					JSONObject wordJsonObj = (JSONObject) wsArray.opt(i);
					WordInfo wordInfo = new WordInfo();
					wordInfo.setBegin(wordJsonObj.optInt("bg"));
					JSONArray cwArray = wordJsonObj.optJSONArray("cw");
					for(int j=0;j<cwArray.length();j++) {
						ChineseWordInfo chineseWordInfo = new ChineseWordInfo();
						JSONObject chineseJsonObj = (JSONObject) cwArray.opt(j);
						chineseWordInfo.setWord(chineseJsonObj.optString("w"));
						chineseWordInfo.setScore(chineseJsonObj.optInt("sc"));
						wordInfo.addChineseWordInfos(chineseWordInfo);
					}
					speechInfo.addWords(wordInfo);
				}
							
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return speechInfo;
			
		}

		@Override
		public void onError(int arg0) throws RemoteException {
			Log.i(TAG, "onError " + arg0);
			mHandler.sendEmptyMessage(END_SPEECH);
			// Clearing the flag makes the next tap on the start button begin listening again
			// instead of stopping.
			isSpeechStart = false;			
		}

		@Override
		public void onEndOfSpeech() throws RemoteException {
			Log.i(TAG, "onEndOfSpeech");
			mHandler.sendEmptyMessage(END_SPEECH);
			isSpeechStart = false;			

		}

		@Override
		public void onBeginOfSpeech() throws RemoteException {
			Log.i(TAG, "onBeginOfSpeech");
			mHandler.sendEmptyMessage(BEGIN_SPEECH);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speech);
		initViews();
		// The install dialog is not modal to this flow, so the recognizer is still created and
		// started whether or not an engine exists.
		installSpeechServiceApkIfNotExist();
		if (mIat == null) {
			// The app id is set on the shared utility before the recognizer is constructed.
			SpeechUtility.getUtility(this).setAppid("YOUR_SPEECH_APP_ID");
			mIat = new SpeechRecognizer(SpeechActivity.this, mInitListener);
		}
		startListening(heartBeatView);
	}

	private void installSpeechServiceApkIfNotExist() {
		// A null or empty engine list means no speech service is available, so the user is offered
		// an install.
		if(SpeechUtility.getUtility(SpeechActivity.this).queryAvailableEngines() == null
				|| SpeechUtility.getUtility(SpeechActivity.this).queryAvailableEngines().length <= 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.download_confirm_msg));
			alert.setNegativeButton(R.string.dialog_cancel_button, null);
			alert.setPositiveButton(getString(R.string.dialog_confirm_button), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String componentUrl = SpeechUtility.getUtility(SpeechActivity.this).getComponentUrl();
					String assetsApk = "SpeechService.apk";
					// Tries the APK bundled in assets first and falls back to opening the
					// component download page.
					processInstall(SpeechActivity.this, componentUrl, assetsApk);
				}
			});
			alert.show();
		}
	}

	private void initViews() {
		// Tells onResume whether the speech layout is still the content view.
		isRootContentView = true;
		
		final View rootView = findViewById(R.id.rootLayout);
		// The animations are posted so they start after the views are attached and laid out.
		rootView.post(new Runnable() {

			@Override
			public void run() {
				rootView.startAnimation(AnimationUtils.loadAnimation(SpeechActivity.this, R.anim.alpha_in));
			}
		});
		final Button btnStartSpeech = (Button) findViewById(R.id.btnStartSpeech);
		btnStartSpeech.post(new Runnable() {
			
			@Override
			public void run() {
				btnStartSpeech.startAnimation(AnimationUtils.loadAnimation(SpeechActivity.this, R.anim.translate_btn_speak));
			}
		});
		
		final Button btnEndSpeech = (Button) findViewById(R.id.btnEndSpeech);
		btnEndSpeech.post(new Runnable() {
			
			@Override
			public void run() {
				btnEndSpeech.startAnimation(AnimationUtils.loadAnimation(SpeechActivity.this, R.anim.translate_btn_end));
			}
		});
		
		editContent = (TextView) findViewById(R.id.tvContent);
		btnStartSpeech.bringToFront();
		btnEndSpeech.bringToFront();
		btnStartSpeech.setOnClickListener(this);
		btnEndSpeech.setOnClickListener(this);
		heartBeatView = (HeartBeatShapeView) findViewById(R.id.myHeartBeatShapeView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After onBackPressed has replaced the content with the circle view, returning to the
		// activity puts the speech layout back.
		if (isRootContentView == false) {
			setContentView(R.layout.activity_speech);
			
		}
	}
	
	@Override
	public void onBackPressed() {
		// editContent still points to the old TextView after setContentView, so its text stays
		// readable in the animation callback.
		isRootContentView = false;
		stopListening();		
		final CircleShapeView child = new CircleShapeView(SpeechActivity.this);
		setContentView(child);
		child.post(new Runnable() {

			@Override
			public void run() {
				child.startAnimation(new CircleShapeView.AnimCallback() {

					@Override
					public void onAnimFinished() {
						String result = editContent.getText().toString();
						if(result != null && !result.equals("")) {
							Intent data = new Intent();
							data.putExtra("result", result);
							if(mSpeechInfo != null) {
								data.putExtra("parcelObject", mSpeechInfo);
							}
							// With no text, no result is set, and the caller receives Android's
							// default RESULT_CANCELED.
							setResult(RESULT_OK , data);
						}
						finish();
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The heartbeat animation is cancelled before teardown, and the recognizer is cancelled
		// before it is destroyed.
		heartBeatView.cancel();
		super.onDestroy();
		if (mIat != null) {
			mIat.cancel(mRecognizerListener);
			mIat.destory();
		}
	}

	private void processInstall(final Context context, String componentUrl,
			String assetsApk) {
		if (!ApkInstaller.installFromAssets(context, assetsApk)) {
			ApkInstaller.openDownloadWeb(context, componentUrl);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnStartSpeech) {
			// The start button toggles between listening and stopping, based on isSpeechStart.
			if (!isSpeechStart) {
				startListening(v);

			} else {
				stopListening();
			}
		} else if (id == R.id.btnEndSpeech) {
			onBackPressed();
		}
	}
	
	private void stopListening() {
		String result = editContent.getText().toString();
		if(result == null || result.equals("")) {			
			editContent.setHint("未识别出您的语音。");		
		}
		isSpeechStart = false;
		Log.i(TAG, "stopListening");
		// Stopping only asks the recognizer to finish, so the end and result callbacks can still
		// arrive afterwards.
		mIat.stopListening(mRecognizerListener);
		// The empty callback means a manual stop does not close the activity automatically.
		heartBeatView.stopAnimation(new HeartBeatShapeView.HeartBeatCallBack() {
			
			@Override
			public void onAnimFinish() {
				
			}
		});
	}

	private void startListening(View v) {
		isSpeechStart = true;
		Log.i(TAG, "startListening");
		mIat.setParameter("params", "asr_ptt=1");
		// Listening begins 100 ms later through the view's queue, but the flag is set at once, so
		// a tap within that window stops it.
		v.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mIat.startListening(mRecognizerListener);
			}
		}, 100);
	}

}
