/*
 * Shows one recording that is still syncing from the recorder or already synced, and lets the user
 * play it, transcribe it, translate the text, hear the translation read aloud, edit it and save
 * it. During sync PlayThread streams the growing raw PCM file through an AudioTrack; afterwards
 * PlayManager plays the wav file. Text comes from MyRecognizer (fed by inFile) or from
 * RecTranEvent posts, and both feed mHandler, which builds lyricsArrayList line by line.
 * Translation fills tranText through mPresenter, while GetTTSVoiceThread fetches one clip per
 * sentence and playHandler with playFile plays them in order. Shared flags such as isSync,
 * isConvert, isEdit and isSpeak are checked by the click, handler, event and broadcast paths.
 */
package com.caltadex.philips.vtr5103.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltadex.philips.vtr5103.MyApplication;
import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.adapter.AudioInfoAdapter;
import com.caltadex.philips.vtr5103.asr.AsrManager;
import com.caltadex.philips.vtr5103.bean.DisPlusBean;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.caltadex.philips.vtr5103.bean.RecorderActions;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.google.GoogleVoiceControl;
import com.caltadex.philips.vtr5103.manage.OkHttpManager;
import com.caltadex.philips.vtr5103.player.PlayManager;
import com.caltadex.philips.vtr5103.speech.manager.MessageStatusRecogListener;
import com.caltadex.philips.vtr5103.speech.manager.MyRecognizer;
import com.caltadex.philips.vtr5103.utils.Base64;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.utils.audio.AudioFileFunc;
import com.caltadex.philips.vtr5103.view.ActionSheetDialog;
import com.caltadex.philips.vtr5103.view.LoadingDialog;
import com.caltadex.philips.vtr5103.view.MessageShowDialog;
import com.caltadex.philips.vtr5103.view.ProLoadingDialog;
import com.caltadex.philips.vtr5103.view.SelectPeopleDialog;
import com.caltadex.philips.vtr5103.view.SheetDialog;
import com.caltadex.philips.vtr5103.view.TranDialog;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.presenter.TranPresenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步录音播放
 */
public class SyncPlayRecordActivity extends BaseActivity implements AudioInfoAdapter.EditCallBack {
	final String TAG = "SyncPlayRecordActivity";
	@BindView(R.id.recordName)
	TextView recordName;
	@BindView(R.id.resultLog)
	TextView resultLog;

	@BindView(R.id.listview)
	ListView listview;
	@BindView(R.id.modify_linear)
	LinearLayout modifyLinear;
	@BindView(R.id.edit_sure)
	Button editSure;

	@BindView(R.id.tv_original)
	TextView tvOriginal;
	@BindView(R.id.tv_translation)
	TextView tvTranslation;
	@BindView(R.id.img_share)
	ImageView imgShare;
	@BindView(R.id.img_edit)
	ImageView imgEdit;
	@BindView(R.id.img_tts)
	ImageView imgTts;
	@BindView(R.id.img_save)
	ImageView imgSave;

	@BindView(R.id.sb_program_play)
	SeekBar sbProgramPlay;
	@BindView(R.id.tv_time_play)
	TextView tvTimePlay;
	@BindView(R.id.tv_time_total)
	TextView tvTimeTotal;
	@BindView(R.id.img_record)
	ImageView imgRecord;
	@BindView(R.id.img_again)
	ImageView imgAgain;
	@BindView(R.id.img_setting)
	ImageView imgSetting;
	@BindView(R.id.img_back)
	ImageView imgBack;
	@BindView(R.id.tv_sync_pro)
	TextView tvSyncPro;
	@BindView(R.id.modify_et)
	EditText modifyEt;
	@BindView(R.id.tran_text)
	EditText tranText;

	@BindView(R.id.play_layout)
	LinearLayout playLayout;
	@BindView(R.id.listViewLayout)
	LinearLayout listViewLayout;
	@BindView(R.id.log_layout)
	LinearLayout logLayout;
	@BindView(R.id.tran_Layout)
	LinearLayout tranLayout;


	/**
	 * JSON copy of the lines, kept under mJsonPath with the same base name as the plain-text
	 * result file.
	 */
	private String lyricsFilePath;
	/**
	 * Plain-text result file: recognized text, a language marker line and the translation, written
	 * by saveAllTxt and read back in initData.
	 */
	private String txtFilePath;

	/**
	 * Index into recLangs; 0 until a saved file or the settings dialog picks another. inFile also
	 * uses it to choose the recognizer pid.
	 */
	private int recItem = 0;
	/**
	 * When false the translation panel is hidden and no translation requests are sent after
	 * recognition.
	 */
	private boolean isTran;
	/**
	 * When true, the second recognition path first asks how many speakers to expect; the dialog
	 * callback can switch it off.
	 */
	private boolean isPeopleRec;

	private Context mContext;
	private PlayManager mPlayManager;
	private AudioInfoAdapter audioInfoAdapter;
	/**
	 * Lines shown by the list adapter. It is replaced wholesale by restored, saved or final
	 * results, so the adapter is re-notified each time.
	 */
	private ArrayList<Lyrics> lyricsArrayList = new ArrayList<>();
	private SheetDialog sheetDialog;
	private SyncBean mSyncBean;
	private LoadingDialog loadingDialog;
	private SelectPeopleDialog selectPeopleDialog;
	private MessageShowDialog messageShowDialog;
	private ProLoadingDialog proLoadingDialog; // 思必驰转写进度

	private double endTimeTag = 0;
	/**
	 * False while the file is still being pulled from the recorder; it turns true on the sync-end
	 * event. Volatile because PlayThread reads it to decide whether to wait for more data.
	 */
	private volatile boolean isSync;
	/**
	 * Speaker count sent with the START_AUDIO_TXT request; 1 unless the speaker dialog sets
	 * another.
	 */
	private int speakNum = 1;
	/**
	 * Set when the file was already transcribed on opening; it then stops the settings dialog from
	 * offering a new recognition language.
	 */
	private boolean saveConvert = false;
	/**
	 * True when no transcription is running. Most actions (edit, save, share, read aloud) refuse
	 * to run while it is false.
	 */
	private boolean isConvert = false;

	private String audioFilePath = "";
	private int editPosition;
	private boolean isEdit = false;
	/**
	 * Row currently highlighted for playback, or -1 for none; updateTextLight compares against it
	 * so the adapter is only told when the row changes.
	 */
	private int positionTag = -1;

	/**
	 * Text as last loaded or saved; finishActivity compares it with the current text to decide
	 * whether to offer saving.
	 */
	private String oriRec = "";
	private String oriTran = "";

	private long duration = 0;
	// 思必驰转写出错次数
	private int errorCount = 0;
	/**
	 * Translation text collected from onSuccess and the translation messages; reset before each
	 * fresh full-text request so new chunks don't append to old output.
	 */
	private StringBuilder tran_resultStr = new StringBuilder();

	// TTS 停止、合成出错
	boolean stopTts;
	/**
	 * Set once a clip fails to synthesize, so playFile ends reading instead of waiting for a clip
	 * that won't come, and message 2 shows its toast only once.
	 */
	boolean isError;
	private Lyrics modifyLyrics;
	private String fileName;

	PlayThread playThread;

	/**
	 * Bytes read from the raw file per write to the AudioTrack; fixed at 1280 in initPcmPlay,
	 * which is 40 ms at 32000 bytes per second.
	 */
	private int playBufSize;
	private AudioTrack audioTrack;


	/**
	 * 16000 samples a second, mono, 16-bit, gives 32000 bytes a second; every byte-to-millisecond
	 * conversion here divides by 32000.
	 */
	private int frequency = 16000;
	private int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
	//音频编码，保证所有设备
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Byte offset into the raw PCM file where PlayThread reads next; also seeds its start position
	 * and is set from the seek bar.
	 */
	private long stopLen;
	/**
	 * True while PlayThread loops; clearing it ends the loop and join() then waits for the thread
	 * to exit.
	 */
	private volatile boolean isPlay;
	/**
	 * Pause switch for PlayThread: while false the thread keeps looping but reads nothing.
	 */
	private volatile boolean isPcm = true;
	/**
	 * Set while the user drags the seek bar, so PlayThread stops moving the thumb under the
	 * finger.
	 */
	private volatile boolean isPcmStop;
	/**
	 * Stream opened by the current PlayThread; onPause also reaches it, so it is only touched
	 * while a thread is playing.
	 */
	private FileInputStream inStream;
	private MyReceiver mReceiver;
	private int durationMs;
	private int totalTime;
	private String[] recLangs;
	private String[] tranLangs;
	private String[] tranLangValue;
	private int tranItem;
	private TranDialog tranDialog;
	/**
	 * Translated chunks keyed by their item number. TreeMap iterates keys in ascending order, so
	 * chunks that arrive as 2, 0, 1 are joined as 0, 1, 2.
	 */
	private TreeMap<Integer, String> tranMap = new TreeMap<>();
	/**
	 * Toggles between 0 and 1 each second so the "transferring" label blinks.
	 */
	private int converting = 0;
	/**
	 * Finished sentences of the current line; partial results are shown as this text plus the
	 * partial tail.
	 */
	private StringBuilder stringBuilder = new StringBuilder();
	private boolean isCutFile = false;  // 判断音频是否切割

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_play_record);
		ButterKnife.bind(this);
		EventBus.getDefault().register(this);
		// audioTrack must exist before initData starts PlayThread, which returns at once if it is
		// null; initPlay needs isSync and audioFilePath set by initData; initValue may start
		// transcription, which needs mPlayManager for the duration.
		initPcmPlay();
		initData();
		initPlay();
		initValue();
		initReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Listens for device disconnect and sync-file-written broadcasts; unregistered in onDestroy.
	 */
	private void initReceiver() {
		mReceiver = new MyReceiver();
		IntentFilter mFilter = new IntentFilter();
		// 断开设备
		mFilter.addAction("com.caltadex.philips.vtr5103.CONN_DISDEVICE");
		// 同步完成
		mFilter.addAction("com.caltadex.philips.vtr5103.WRITE_FILE_END");

		registerReceiver(mReceiver, mFilter);
	}

	/**
	 * Reads the SyncBean passed under "syncFileBean", which must be present, then sets paths,
	 * progress, dialogs, the PCM thread, restored text and language choices.
	 */
	private void initData() {
		mPresenter = new TranPresenter(this);

		mContext = this;
		messageShowDialog = new MessageShowDialog(mContext);
		loadingDialog = new LoadingDialog(mContext);
		proLoadingDialog = new ProLoadingDialog(mContext);
		tranDialog = new TranDialog(mContext);
		sheetDialog = new SheetDialog(mContext);
		selectPeopleDialog = new SelectPeopleDialog(mContext);

		MessageStatusRecogListener listener = new MessageStatusRecogListener(mHandler, false);
		myRecognizer = new MyRecognizer(mContext, listener);

		mSyncBean = (SyncBean) getIntent().getSerializableExtra("syncFileBean");
		txtFilePath = PlusConstant.mResultPath + mSyncBean.getFileName() + ".txt";
		lyricsFilePath = PlusConstant.mJsonPath + mSyncBean.getFileName() + ".txt"; //txt存放的路径
		isSync = mSyncBean.isSync();
		recordName.setText(mSyncBean.getFileName());
		isConvert = mSyncBean.isTransfer(); // 是否已转写
		audioFilePath = mSyncBean.getFilePath();
		fileName = mSyncBean.getFileName();
		DisPlusBean disBean = mSyncBean.getDisBean();

		if (disBean != null) {
			long totalSize = disBean.getTotalSize();
			// Resume point for streaming, worked through: fileSize 4000 gives file_index 50 and
			// stopLen 32000 bytes, 1 s of audio, which the back-off below trims to 30720, 40 ms
			// earlier.
			int file_index = (int) (disBean.getFileSize() / 80);
			stopLen = file_index * 640;    //1/50s
			if (stopLen > 1280) {
				Log.e(TAG, "initData: " + stopLen);
				stopLen -= 1280;
			}
			Log.e(TAG, "initData: " + "开始位置" + stopLen);
			// Total time in ms. With totalSize 8000 this gives 8000/160*40 = 2000 ms, and the
			// seek-bar max below gives 8000/80*640/32000*1000 = 2000 ms as well, so label and bar
			// agree.
			tvTimeTotal.setText(Tool.toTime(totalSize / 160 * 40));//00:00:0加40ms的一帧
			sbProgramPlay.setMax((int) (totalSize / 80 * 640 / 32000f * 1000));
			// Current position in ms: fileSize 4000 gives 4000/160*40 = 1000 ms, the same second
			// as the stopLen above.
			sbProgramPlay.setProgress((int) (disBean.getFileSize() / 160) * 40);
			tvTimePlay.setText(Tool.toTime(disBean.getFileSize() / 160 * 40));//00:00:00加40ms的一帧

		}


		// The PCM thread starts on opening whatever the sync state, with playback unpaused, and
		// the button shows the pause icon to match.
		isPcm = true;
		playThread = new PlayThread();
		playThread.start();

		imgRecord.setImageResource(R.mipmap.ic_monitor_pause);
		// A fresh screen starts with one empty line for results to fill. A resumed transfer
		// (isDisPause with a DisPlusBean) instead restores the text saved with the bean.
		if (!mSyncBean.isDisPause() || disBean == null) {
			lyricsArrayList.add(new Lyrics("", 0, 0, ""));
		} else {
			String recText = disBean.getRecText();
			String tranText = disBean.getTranText();
			Logger.error(TAG, "initData: 断点上传");
			if (!TextUtils.isEmpty(recText)) {
				Logger.error(TAG, "initData: 断点有识别结果:" + recText);
				Gson gson = new Gson();
				// Restores lines stored as JSON in the bean.
				lyricsArrayList = gson.fromJson(recText, new TypeToken<List<Lyrics>>() {
				}.getType());
				Logger.error(TAG, "initData: 识别内容" + FileUtils.getShareTxt(lyricsArrayList));
				// 截取
				if (lyricsArrayList.size() > 0) {
					// Seeds the sentence builder with the last restored line so new sentences
					// continue that line instead of overwriting it.
					stringBuilder.append(lyricsArrayList.get(lyricsArrayList.size() - 1).txt);
				}
				Log.e(TAG, "initData: " + stringBuilder.toString());
			}
			if (!TextUtils.isEmpty(tranText)) {
				this.tranText.setText(tranText);
				tran_resultStr.append(tranText);
			}
		}
		// Arms the forced-line-break flag: after 30 s message 1004 sets newline, and the next
		// sentence end then opens a new line.
		mHandler.sendEmptyMessageDelayed(1004, 30000);

		recLangs = mContext.getResources().getStringArray(R.array.rec_language);
		tranLangs = mContext.getResources().getStringArray(R.array.gen_language);
		tranLangValue = mContext.getResources().getStringArray(R.array.tran_lang_value);

		// Translation language, switch and speaker-count choice come from preferences; recItem
		// keeps 0 unless a saved file overrides it below.
		tranItem = SharedPreferencesUtils.getRecToLan();
		isTran = SharedPreferencesUtils.getRecTran();
		isPeopleRec = SharedPreferencesUtils.getPeopleRec();

		if (isTran) {
			tranLayout.setVisibility(View.VISIBLE);
		} else {
			tranLayout.setVisibility(View.GONE);
		}


		// tranItem indexes tranLangs and tranLangValue alike, so both arrays must line up entry
		// for entry.
		tranDialog.setRecText(recLangs[recItem]);
		tranDialog.setTranText(tranLangs[tranItem]);

		tvOriginal.setText(recLangs[recItem]);
		tvTranslation.setText(tranLangs[tranItem]);

		// For an already transcribed file, the saved text file is read back; it holds the text, a
		// language marker and, if translated, the translation.
		if (isConvert) { // 已转写
			saveConvert = true;
			resultLog.setVisibility(View.VISIBLE);
			List<String> list = FileUtils.readTxtFile(txtFilePath);
			Logger.error(TAG, "initTranFile: " + list.size());
			if (list.size() > 0) {
				// Three entries mean text, marker and translation. The marker "0=====译文=====3"
				// splits on "=====" into "0", "译文" and "3", giving recItem 0 and tranItem 3.
				if (list.size() == 3) { // 已翻译
					oriRec = FileUtils.getShareTxt(mSyncBean.getLyricsList()).trim();
					oriTran = list.get(2).trim();
					String tranStr = list.get(0).trim();
					tranText.setText(list.get(2).trim());

					String split = list.get(1);
					if (split.contains("=====")) {
						String[] split1 = split.split("=====");
						if (split1.length == 3 && !TextUtils.isEmpty(split1[0]) && !TextUtils.isEmpty(split1[2])) {
							Logger.error(TAG, "initTranFile: 识别" + split1[0] + "==翻译==" + split1[2]);
							recItem = Integer.parseInt(split1[0]);
							tranItem = Integer.parseInt(split1[2]);

							isTran = SharedPreferencesUtils.getRecTran();

							// The saved languages are written back to preferences so later screens
							// start with them.
							SharedPreferencesUtils.fromLan(recItem);
							SharedPreferencesUtils.recToLan(tranItem);

							tranDialog.setRecText(recLangs[recItem]);
							tranDialog.setTranText(tranLangs[tranItem]);
							tvOriginal.setText(recLangs[recItem]);
							tvTranslation.setText(tranLangs[tranItem]);

							// Requests a translation only when there is text, no saved translation
							// and translation is on.
							if (!TextUtils.isEmpty(tranStr) && TextUtils.isEmpty(oriTran) && isTran) {
								loadingDialog.showLoading(getString(R.string.loading));
								mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], tranStr);
							}
						}
					}

				} else if (isTran) { //未翻译
					// Entries other than three mean no translation was saved; with translation on,
					// the first entry is sent for translation.
					loadingDialog.showLoading(getString(R.string.loading));
					Logger.error(TAG, "initTranFile: 未翻译内容，开始翻译");
					mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], list.get(0).trim());
				}
			}


		}
	}

	/**
	 * 初始化播放界面内容
	 */
	private void initValue() {
		Log.e(TAG, "initValue: ");
		// A transcribed bean's own lines take precedence over the restored or placeholder list
		// built in initData.
		if (mSyncBean.isTransfer()) {
			if (mSyncBean.getLyricsList() != null) {
				Logger.error(TAG, "initValue: ===");
				lyricsArrayList = mSyncBean.getLyricsList();
			}
		}
		audioInfoAdapter = new AudioInfoAdapter(this, lyricsArrayList);
		audioInfoAdapter.setEditCallBack(this);// 设置回调接口
		listview.setAdapter(audioInfoAdapter);
		scrollListView();//每次进来都自动滚到底部，按实际需求!
		// A synced file that was never transcribed starts transcription as soon as the screen
		// opens.
		if (isSync && !isConvert) {
			toSetTranFile();
		}
		// With PlayManager the bar seeks the player; without it (still syncing) dragging restarts
		// PlayThread from the chosen byte offset.
		sbProgramPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvTimePlay.setText(Tool.toTime(seekBar.getProgress()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				if (null != mPlayManager) {
					mPlayManager.setSliding(true);
				} else {
					// Only the streaming case needs isPcmStop; it keeps PlayThread from pushing
					// progress while the thumb is held.
					if (!isSync && isPlay) {
						isPcmStop = true;
					}
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (null != mPlayManager) {
					mPlayManager.setSliding(false);
					mPlayManager.seekTo(seekBar.getProgress());
					updateTextLight(seekBar.getProgress());
				} else {
					if (!isSync && isPlay) {
						isPcmStop = false;
						// The target is clamped to the secondary progress, the part already
						// synced, because nothing beyond it is on disk yet. 5000 ms gives
						// 5000*32000/1000 = 160000 bytes, backed off by 1280 to 158720.
						if (seekBar.getProgress() < seekBar.getSecondaryProgress()) {
							stopLen = (seekBar.getProgress()) * 32000L / 1000;
							if (stopLen > 1280) { // 准确帧位置
								stopLen -= 1280;
							}
						} else {
							stopLen = (seekBar.getSecondaryProgress()) * 32000L / 1000;
							if (stopLen > 1280) { // 准确帧位置
								stopLen -= 1280;
							}
						}
						// The old thread must exit before a new one opens inStream, so isPlay is
						// cleared and join() waits for the loop to end.
						isPlay = false;
						if (playThread != null) {
							try {
								playThread.join();
							} catch (InterruptedException e) {
								Log.e(TAG, "onStopTrackingTouch: 线程异常");
							}
							playThread = null;
						}
						playThread = new PlayThread();
						imgRecord.setImageResource(R.mipmap.ic_monitor_pause);
						playThread.start();
					}
				}
			}
		});


	}

	/**
	 * Builds PlayManager for the synced file; it does nothing while syncing or when the file is
	 * missing, leaving mPlayManager null.
	 */
	private void initPlay() {
		if (!isSync) return;
		File file = new File(audioFilePath);
		if (!file.exists()) {
			Logger.error(TAG, "initPlay: 文件不存在");
			return;
		}
		mPlayManager = new PlayManager();
		mPlayManager.init(audioFilePath, new PlayManager.PlayCallBack() {
			@Override
			public void playError() {
				Tool.showToast(mContext, getString(R.string.no_play));
				imgRecord.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_monitor_play));
			}

			@Override
			public void playEnd() {
				Logger.error(TAG, "playEnd: 播放完成");
				imgRecord.setImageResource(R.mipmap.ic_monitor_play);
				positionTag = -1;
				// At the end of playback no row stays highlighted.
				audioInfoAdapter.updatePosition(positionTag);
			}

			@Override
			public void playProgress(final int progress) {
				// playProgress can be called off the UI thread, so the bar and highlight updates
				// are posted to it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sbProgramPlay.setProgress(progress);
						updateTextLight(progress);
					}
				});
			}
		});
		duration = mPlayManager.getDuration();
		imgRecord.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_monitor_play));
		tvTimeTotal.setText(Tool.toTime(mPlayManager.getDuration()));
		tvTimePlay.setText("00:00:00");

		sbProgramPlay.setProgress(0);
		// From here the bar works in the player's milliseconds, replacing the byte-derived scale
		// set in initData.
		sbProgramPlay.setMax((int) mPlayManager.getDuration());
		sbProgramPlay.setSecondaryProgress(0);

		durationMs = (int) mPlayManager.getDuration();
		totalTime = durationMs / 1000;
	}


	/**
	 * Starts a new transcription if the network is up. The first path may need the audio cut into
	 * segments first; the second may first ask for a speaker count.
	 */
	private void toSetTranFile() {
		if (Tool.isNetworkConnected(mContext)) {
			if (Tool.isBaiduRec(recItem)) { // 百度识别
				// 长音频先切割，再进行转写
				if (!isCutFile) {
					// The first time, message 0 checks the length and cuts the file if needed; it
					// calls startTranFile itself once cutting ends.
					loadingDialog.showLoading(getString(R.string.loading_init));
					mHandler.sendEmptyMessage(0);

				} else {
					startTranFile();
				}

			} else {
				if (isPeopleRec) { // 思必驰识别，是否选择说话人数
					selectPeopleDialog.showPeopleDialog(new SelectPeopleDialog.OnSelectPeopleCallBack() {
						@Override
						public void onSureClick(int num, boolean isPeople) {
							// The callback's isPeople flag inverts into isPeopleRec, so a true
							// answer stops the speaker dialog from showing on later runs.
							isPeopleRec = !isPeople;
							speakNum = num;
							startTranFile();
						}

						@Override
						public void onCancelClick() {
							// Cancelling leaves the screen in the finished state so the other
							// actions work again.
							isConvert = true;
						}
					});
				} else {
					speakNum = 1;
					startTranFile();
				}
			}
		} else {
			Tool.showToast(mContext, getString(R.string.no_network));
			resultLog.setVisibility(View.VISIBLE);
			resultLog.setText(getString(R.string.no_network));
		}
	}

	/**
	 * Clears previous results and starts recognition on the chosen path; toSetTranFile has already
	 * settled cutting or speaker count.
	 */
	private void startTranFile() {
		// Read-aloud is stopped first; message 4 resets its icon and text colour.
		if (isSpeak) {
			Logger.error(TAG, "startTranFile: 停止TTS");
			stop();
			playHandler.sendEmptyMessage(4);
		}

		closeSoftInput(); // 关闭键盘
		resultLog.setVisibility(View.GONE);
		tranText.setText("");
		// tranText keeps focus but can't be edited while results arrive.
		tranText.requestFocus();//让EditText获取焦点
		tranText.setFocusable(false);
		tranText.setFocusableInTouchMode(false);
		stringBuilder = new StringBuilder();
		tran_resultStr = new StringBuilder();
		tranTempResult = "";

		// isConvert goes false here, which blocks edit, save, share and read-aloud until a finish,
		// error or timeout message sets it back.
		lyricsArrayList.clear();
		audioInfoAdapter.notify(lyricsArrayList);
		isConvert = false;
		if (Tool.isBaiduRec(recItem)) {
			lyricsArrayList.add(new Lyrics("", 0, 0, ""));
			// 百度语音转换，长音频逐段识别切割后的文件
			if (PlusConstant.isLongAudio) {
				// Long audio is recognized one segment at a time starting from segment 0; message
				// 1 advances cutPosition after each segment.
				cutPosition = 0;
				if (cutAudioArray.size() > 0) {
					myRecognizer.start(inFile(cutAudioArray.get(cutPosition)));
				} else {
					// No segments yet means cutting hasn't run, so message 0 runs it; it calls
					// back into this method when the pieces are ready.
					mHandler.sendEmptyMessage(0);
				}
			} else {
				myRecognizer.start(inFile(audioFilePath));
			}
		} else { // 思必驰语音转换
			// The second path needs authorization; without it a TO_AUTH broadcast is sent and
			// nothing starts.
			if (PlusConstant.haveAuth) {
				// While the upload runs the dialog can be cancelled by key, which drops the
				// timeout and stops the request.
				proLoadingDialog.setKeyDown(true);
				proLoadingDialog.showDialog(getString(R.string.loading_init));  //转写创建时加keydown
				proLoadingDialog.setOnKeyDownListener(new ProLoadingDialog.OnKeyDownListener() {
					@Override
					public void onKeyDownClick() {
						mHandler.removeMessages(500);
						AsrManager.getInstance().stopSibichiAudioAsr();
					}
				});
				// Message 500 ends the attempt after 80 s unless upload progress removes it first.
				mHandler.sendEmptyMessageDelayed(500, 80000);    //转写超时时间
				Event.sendMsg(new Event.RecTranEvent(RecorderActions.START_AUDIO_TXT, speakNum, audioFilePath, 0));
			} else {
				sendBroadcast(new Intent("com.caltadex.philips.vtr5103.TO_AUTH"));

			}
		}
	}

	/**
	 * Segment currently being recognized; compared with cutAudioArray's size to know when all are
	 * done.
	 */
	private int cutPosition;
	/**
	 * Segment file paths, filled by the cutFile thread while message -1 polls its size on the UI
	 * thread.
	 */
	private ArrayList<String> cutAudioArray;
	private MyRecognizer myRecognizer;

	/**
	 * Builds the recognizer parameters for one audio file and, as a side effect, starts the
	 * blinking "transferring" label through message 3.
	 */
	private Map<String, Object> inFile(String file) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("accept-audio-volume", false);
		params.put("accept-audio-data", true);
		params.put("vad", "dnn");
		params.put("decoder", 0);
		// recItem picks the pid: 0, 1 and 2 each have their own, and any other index falls back to
		// the last.
		if (recItem == 0) {
			params.put("pid", 19362);
		} else if (recItem == 1) {
			params.put("pid", 17372);
		} else if (recItem == 2) {
			params.put("pid", 18372);
		} else {
			params.put("pid", 1637);
		}
		params.put("vad.endpoint-timeout", 0);
		params.put("disable-punctuation", false);

		params.put("infile", file);

		// Message 3 re-arms itself every second, removing any pending copy first, so repeated
		// calls still leave only one blink chain.
		mHandler.sendEmptyMessage(3);
		return params;
	}

	// 转写、翻译消息处理
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Delayed messages can arrive after finish() has been called; they are dropped then.
			if (isFinishing()) {
				return;
			}
			String resultStr;
			Bundle bundle;

			switch (msg.what) {
				case 0: // 判断是否需要切割音频
					// Message 0: with duration in seconds, audio longer than LONG_AUDIO_TIME is
					// split. With CUT_TIME 60 and 150 s, cutCount is 2 and remainder 30, so
					// fileCount is 3.
					if (mPlayManager != null) {
						long time = mPlayManager.getDuration() / 1000;
						if (time > PlusConstant.LONG_AUDIO_TIME) {
							PlusConstant.isLongAudio = true;
							cutAudioArray = new ArrayList<>();
							long remainder = time % PlusConstant.CUT_TIME;
							int audioTime = (int) time;
							int cutCount = audioTime / PlusConstant.CUT_TIME;
							new cutFile(cutCount, audioTime, remainder).start();
							int fileCount = remainder != 0 ? cutCount + 1 : cutCount;
							Message cutMsg = new Message();
							cutMsg.what = -1;
							cutMsg.obj = fileCount;
							// Message -1 polls every 200 ms until cutFile has listed all fileCount
							// segments.
							mHandler.sendMessageDelayed(cutMsg, 200);
						} else {
							// Short audio needs no cutting, so recognition starts on the whole
							// file.
							PlusConstant.isLongAudio = false;
							loadingDialog.dismissDialog();
							isCutFile = true;
							startTranFile();
						}
					}
					break;
				// Message 1 ends one pass. For long audio it moves to the next segment; once past
				// the last, or for short audio, it marks the run finished and reports whether any
				// text came back.
				case 1:
					if (isConvert || isFinishing()) {
						Log.e(TAG, "handleMessage: 已经转写结束");
						return;
					}
					// 长音频，判断所有切割音频是否转写完成
					if (PlusConstant.isLongAudio) {
						cutPosition = cutPosition + 1;
						if (cutPosition >= cutAudioArray.size()) {
							// cutPosition reaching the list size means every segment has been
							// recognized.
							isConvert = true;
							mHandler.removeMessages(3);
							resultLog.setVisibility(View.VISIBLE);
							if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList).trim())) {
								if (isFinishing()) {
									return;
								}
								resultLog.setText(getString(R.string.transfer_finished));
							} else {
								resultLog.setText(getString(R.string.no_rec_result));
							}
						} else {
							// 进行下一段音频识别
							myRecognizer.stop();
							// The recognizer is stopped before starting on the next segment, so
							// only one run is active.
							Logger.error(TAG, "继续转写==position " + cutPosition);
							if (cutAudioArray.size() > 0)
								myRecognizer.start(inFile(cutAudioArray.get(cutPosition)));
						}
					} else {
						isConvert = true;
						mHandler.removeMessages(3);
						resultLog.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList).trim())) {
							if (isFinishing()) {
								return;
							}
							resultLog.setText(getString(R.string.transfer_finished));
						} else
							resultLog.setText(getString(R.string.no_rec_result));
					}
					break;
				// Blinks the status label: visible, then invisible, a second apart, until a finish
				// or error handler removes message 3.
				case 3:
					resultLog.setText(getString(R.string.transferring));
					if (converting == 0) {
						resultLog.setVisibility(View.VISIBLE);
						converting = 1;
					} else {
						resultLog.setVisibility(View.INVISIBLE);
						converting = 0;
					}
					mHandler.removeMessages(3);
					mHandler.sendEmptyMessageDelayed(3, 1000);
					break;
				// Message 4 carries a recognizer error code. 2100 means no network; any code whose
				// digits contain "20", such as 3020, means an unstable network; 8001 restarts the
				// current file or segment; anything else ends with an error.
				case 4:
					Logger.error(TAG, "错误码" + msg.obj);
					int resultCode = (int) msg.obj;
					resultLog.setVisibility(View.VISIBLE);
					if (resultCode == 2100) {
						isConvert = true;
						mHandler.removeMessages(3);
						resultLog.setText(getString(R.string.no_network));
					} else if (String.valueOf(resultCode).contains("20")) {
						isConvert = true;
						mHandler.removeMessages(3);
						resultLog.setText(getString(R.string.network_instability));
					} else if (resultCode == 8001) {
						myRecognizer.stop();
						if (PlusConstant.isLongAudio) {
							if (cutPosition < cutAudioArray.size()) {
								myRecognizer.start(inFile(cutAudioArray.get(cutPosition)));
							}
						} else {
							myRecognizer.start(inFile(audioFilePath));
						}
					} else {
						isConvert = true;
						mHandler.removeMessages(3);
						resultLog.setText(getString(R.string.transfer_error));
					}
					break;
				// Message 5 forces an end when no result arrived: an empty list ends at once,
				// otherwise message 1 runs the normal end path.
				case 5:
					Logger.error(TAG, "延迟2分钟没有收到转换结果，默认结束");
					if (lyricsArrayList.size() == 0) {
						mHandler.removeMessages(3);
						resultLog.setVisibility(View.VISIBLE);
						resultLog.setText(getString(R.string.no_rec_result));
						isConvert = true;
					} else
						mHandler.sendEmptyMessage(1);
					break;
				case -1:
					int cutFilecount = (int) msg.obj;
					Logger.error(TAG, "handleMessage: 判断切割文件" + cutAudioArray.size() + "===" + cutFilecount);
					// Cutting counts as done when the list holds as many paths as expected; then
					// recognition starts.
					if (cutAudioArray.size() == cutFilecount) { // 切割结束
						isCutFile = true;
						loadingDialog.dismissDialog();
						startTranFile();
					} else {
						Message msg_ = new Message();
						msg_.what = -1;
						msg_.obj = cutFilecount;
						mHandler.sendMessageDelayed(msg_, 200);
					}
					break;

				case 13: // 翻译超时
					Tool.showToast(mContext, getString(R.string.tran_timeout));
					Logger.error(TAG, "handleMessage: 翻译超时");
					loadingDialog.dismissDialog();
					break;
				case 14: // 翻译错误
					loadingDialog.dismissDialog();
					Tool.showToast(getString(R.string.tran_error));
					break;
				// Message 500 is the 80 s timeout for the second path: it stops the request and
				// leaves the screen usable.
				case 500: // 转写超时
					isConvert = true;
					proLoadingDialog.dismissDialog();
					Tool.showToast(mContext, getString(R.string.translation_timout));
					Logger.error(TAG, "handleMessage: 转写超时");
					AsrManager.getInstance().stopSibichiAudioAsr();
					break;
				case 400: // 思必驰转写报错
					// Message 400 retries while syncing is over. errorCount goes 0 to 1 and 1 to 2
					// with a retry each time; a third error finds it at 2, shows the message and
					// resets it, so at most two retries happen.
					if (isSync) {
						if (errorCount >= 2) {
							isConvert = true;
							proLoadingDialog.dismissDialog();
							errorCount = 0;
							resultLog.setVisibility(View.VISIBLE);
							if (msg.obj != null) {
								resultLog.setText((String) msg.obj);
							} else {
								resultLog.setText(getString(R.string.transfer_error));
							}
						} else {
							errorCount++;
							if (!proLoadingDialog.isShowing()) {
								proLoadingDialog.setKeyDown(true);
								proLoadingDialog.showDialog(getString(R.string.loading_init));

								proLoadingDialog.setOnKeyDownListener(new ProLoadingDialog.OnKeyDownListener() {
									@Override
									public void onKeyDownClick() {
										mHandler.removeMessages(500);
										AsrManager.getInstance().stopSibichiAudioAsr();
									}
								});
							}
							// Retries go through message 401 after 500 ms, which re-arms the
							// timeout and resends the request.
							mHandler.sendEmptyMessageDelayed(401, 500);
						}
					} else { // 开启转写，设备断开
						//出现错误后停止
						finish();
					}
					break;
				case 401:
					mHandler.sendEmptyMessageDelayed(500, 80000);    //转写超时时间
					Event.sendMsg(new Event.RecTranEvent(RecorderActions.START_AUDIO_TXT, speakNum, audioFilePath, 0));
					break;
				// Message 1001 is a partial result: it replaces the last line with the finished
				// sentences plus the partial, without changing the builder.
				case 1001:
					String tempStr = (String) msg.obj;
					if (TextUtils.isEmpty(tempStr)) return;
					Logger.error(TAG, "handleMessage: ==1001==" + tempStr);
					resultStr = stringBuilder.toString() + tempStr;

					if (lyricsArrayList.size() == 0) {
						lyricsArrayList.add(new Lyrics("", 0, 0, ""));
					}
					String txt = lyricsArrayList.get(lyricsArrayList.size() - 1).txt;

					Logger.error(TAG, "handleMessage: ==txt==" + txt + "\n换行" + newline +
							"==" + stringBuilder.toString());
					// A forced break that finds the last line still empty needs no new line, so
					// the flag is cleared and the 30 s timer restarts.
					if (newline && TextUtils.isEmpty(txt)) {
						newline = false;
						Log.e(TAG, "handleMessage: 40秒强制换行");
						mHandler.removeMessages(1004);
						mHandler.sendEmptyMessageDelayed(1004, 30000);
					}
					lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(resultStr, 0, 0, ""));
					audioInfoAdapter.notify(lyricsArrayList);
					scrollListView();

					// Each partial pushes back the 4 s silence timer that starts a new line.
					mHandler.removeMessages(1003);
					mHandler.sendEmptyMessageDelayed(1003, 4000);
					break;
				// Message 1002 is a finished sentence. A lone punctuation mark is ignored, so it
				// neither starts a translation nor adds to the line.
				case 1002:
					String sentence = (String) msg.obj;
					// 语音结束
					Logger.error(TAG, "handleMessage:==1002== " + sentence);
					if (sentence.equals(",") || sentence.equals(".") || sentence.equals("，") || sentence.equals("。")) {
						return;
					}

					// Sentences are translated as they arrive only once the file is synced.
					if (isTran && isSync) {
						mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], sentence);
					}

					if (lyricsArrayList.size() == 0) {
						lyricsArrayList.add(new Lyrics("", 0, 0, ""));
					}
					stringBuilder.append(sentence);
					mHandler.removeMessages(1003);
					mHandler.sendEmptyMessageDelayed(1003, 4000);

					lyricsArrayList.set(lyricsArrayList.size() - 1, new Lyrics(stringBuilder.toString(), 0, 0, ""));
					audioInfoAdapter.notify(lyricsArrayList);
					scrollListView();

					// If the 30 s flag is set, the line ends now: a new empty line opens, the
					// builder is reset and the flag's timer restarts.
					if (newline) {
						Logger.error(TAG, "handleMessage: 说话结束，强制换行");
						// -----------------处理强制换行----------------
						newline = false;
						mHandler.removeMessages(1003);
						mHandler.removeMessages(1004);
						mHandler.sendEmptyMessageDelayed(1004, 30000);

						lyricsArrayList.add(new Lyrics("", 0, 0, ""));
						stringBuilder = new StringBuilder();
					}
					break;
				// Message 1003 after 4 s of silence opens a new line, but only if the current line
				// has text, so silence never stacks empty lines.
				case 1003: // 停止说话4秒后换行
					Logger.error(TAG, "handleMessage: ==1003==" + stringBuilder.toString());
					if (!TextUtils.isEmpty(stringBuilder.toString())) {
						lyricsArrayList.add(new Lyrics("", 0, 0, ""));
						stringBuilder = new StringBuilder();
					}
					// 刷新
					scrollListView();
					break;
				case 1004: // 强制换行标记
					newline = true;
					break;
				// Message 1006 delays the end of transcription by 10 s; a second 1006 replaces the
				// pending end instead of adding one.
				case 1006: // 10秒后结束转写
					mHandler.removeMessages(1);
					mHandler.sendEmptyMessageDelayed(1, 10000);
					break;
				case 100: // 同步停止延时, 朗读合成超时
					loadingDialog.dismissDialog();
					break;
				// Message 12 is a translation result with an item number. Numbered chunks go into
				// tranMap and the whole text is rebuilt in key order; item -1 is appended as is.
				case 12:
					bundle = msg.getData();
					resultStr = bundle.getString("result");
					int item = bundle.getInt("item");
					mHandler.removeMessages(13);
					loadingDialog.dismissDialog();
					if (isConvert) {
						if (item != -1) {
							tran_resultStr = new StringBuilder();
							tranMap.put(item, resultStr);
							Logger.error(TAG, "===============翻译开始排序================");
							for (Integer key : tranMap.keySet()) {
								String value = tranMap.get(key);
								Logger.error(TAG, "key = " + key + "; value =" + value);
								tran_resultStr.append(value);
							}
							Logger.error(TAG, "===============翻译结束排序================");

							tranText.setText(tran_resultStr.toString());
							tranText.setSelection(tranText.getText().toString().length()); // 设置EditText的显示位置为结尾
						} else {
							tran_resultStr.append(resultStr);
							tranText.setText(tran_resultStr.toString());
							tranText.setSelection(tranText.getText().toString().length()); // 设置EditText的显示位置为结尾
						}
					} else {
						// While a transcription runs, results are shown only while still syncing,
						// so answers to an older request don't land in a new run.
						if (!isSync) { // 同步结束
							tran_resultStr.append(resultStr);
							tranText.setText(tran_resultStr.toString());
							tranText.setSelection(tranText.getText().toString().length()); // 设置EditText的显示位置为结尾
						} else {
							Logger.error(TAG, "handleMessage: 重新转写，不显示翻译结果");
						}
					}
					break;
				// Message 11 works like 12 but rebuilds after tranTempResult, and it doesn't check
				// the transcription state.
				case 11:
					bundle = msg.getData();
					resultStr = bundle.getString("result");
					item = bundle.getInt("item");
					if (item != -1) {
						tran_resultStr = new StringBuilder();
						if (!TextUtils.isEmpty(tranTempResult)) {
							tran_resultStr.append(tranTempResult);
						}

						tranMap.put(item, resultStr);
						Log.e(TAG, "===============翻译开始排序================");
						for (Integer key : tranMap.keySet()) {
							String value = tranMap.get(key);
							Log.e(TAG, "key = " + key + "; value =" + value);
							tran_resultStr.append(value);
						}
						Log.e(TAG, "===============翻译结束排序================");

						tranText.setText(tran_resultStr.toString());
						tranText.setSelection(tranText.getText().toString().length()); // 设置EditText的显示位置为结尾
					} else {
						tran_resultStr.append(resultStr);
						tranText.setText(tran_resultStr.toString());
						tranText.setSelection(tranText.getText().toString().length()); // 设置EditText的显示位置为结尾
					}
					break;
			}
		}
	};
	/**
	 * Prefix kept ahead of ordered chunks in message 11; startTranFile clears it.
	 */
	private String tranTempResult = "";
	private boolean newline; // 强制换行

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void recTranStatus(Event.RecTranEvent event) {
		// As in syncStatus, results reach only the screen of the file being synced.
		if (!AudioFileFunc.AUDIO_NAME.equals(fileName)) {
			return;
		}
		switch (event.status) {
			// Upload progress feeds the dialog and drops the 80 s timeout, which only guards the
			// time before the first progress report.
			case BACK_UPLOAD_AUDIO_FILE_PROGRESS:
				proLoadingDialog.setProgress(event.pro);
				mHandler.removeMessages(500);
				// At 100 % the upload is done; the dialog switches to "transferring" and can no
				// longer be cancelled by key.
				if (event.pro == 100) {
					proLoadingDialog.setKeyDown(false);
					proLoadingDialog.showDialog(getString(R.string.transferring));
				}
				break;
			case BACK_START_AUDIO_TXT_PROGRESS:
				proLoadingDialog.setProgress(event.pro);
				break;
			case BACK_AUDIO_LASTRESULT:
				proLoadingDialog.dismissDialog();
				isConvert = true;

				// The final result replaces the list object, so the adapter is given the new list.
				lyricsArrayList = event.mList;
				for (int i = 0; i < lyricsArrayList.size(); i++) {
					Logger.error(TAG, "getResult--> " + lyricsArrayList.get(i).toString());
				}
				audioInfoAdapter.notify(lyricsArrayList);
				resultLog.setVisibility(View.VISIBLE);

				Logger.error(TAG, "handleMessage: 思必驰转写结束");
				String shareTxt = FileUtils.getShareTxt(lyricsArrayList);
				if (!TextUtils.isEmpty(shareTxt)) {
					if (isFinishing()) {
						return;
					}
					resultLog.setText(getString(R.string.transfer_finished));
				} else {
					resultLog.setText(getString(R.string.no_rec_result));
				}

				// With translation on and text present, the whole text is translated and the user
				// is asked whether to save.
				if (isTran && !TextUtils.isEmpty(shareTxt)) {
					loadingDialog.showLoading(getString(R.string.loading));
					mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], FileUtils.getShareTxt(lyricsArrayList));
					convertEnd();
				}
				break;
			// Recognition errors go to message 400 with no text, so a final failure shows the
			// generic error.
			case BACK_REC_ERROR:
				mHandler.sendEmptyMessage(400);
				break;
			case BACK_AUDIO_ERROR: // 转写报错
				Logger.error(TAG, "recTranStatus:转写异常 " + event.result);
				mHandler.removeMessages(500);
				Message errorMsg = new Message();
				// The error arrives as JSON with errId and error. Some codes end the attempt here
				// and return without message 400; the rest reach 400, which retries. If parsing
				// fails, obj stays null and 400 falls back to the generic text.
				try {
					JSONObject jsonObject = new JSONObject(event.result);
					String errId = jsonObject.getString("errId");
					String error = jsonObject.getString("error");
					// This code marks authorization as lost and ends the attempt.
					if (errId.equals("70629")) {
						isConvert = true;
						Tool.showToast(mContext, getString(R.string.auth_error));
						errorMsg.obj = getString(R.string.auth_error);
						PlusConstant.haveAuth = false;
						proLoadingDialog.dismissDialog();
						return;
					} else {
						// Here authorization is also dropped, and if a stored MAC exists a new
						// authorization is requested with it.
						if (errId.equals("72150") || error.equals("401")) {
							//未授权
							isConvert = true;
							Tool.showToast(mContext, getString(R.string.transfer_error2));
							errorMsg.obj = getString(R.string.transfer_error2);
							String auth = SharedPreferencesUtils.getAuthMac();
							PlusConstant.haveAuth = false;
							proLoadingDialog.dismissDialog();
							if (!TextUtils.isEmpty(auth)) {
								MyApplication.getInstance().auth(auth);
							}
							return;
						} else {
							// With an error text the attempt stops and the text is shown; with
							// none it falls through to the retry path.
							if (errId.equals("74143")) {
								if (!TextUtils.isEmpty(error)) {
									isConvert = true;
									Tool.showLengthToast(mContext, error);
									errorMsg.obj = error;
									proLoadingDialog.dismissDialog();
									AsrManager.getInstance().stopSibichiAudioAsr();
									return;
								}
							} else {
								// A cancel from the dialog key comes back as this error; it ends
								// quietly with a "cancelled" status.
								if (errId.equals("70911") && error.equals("Canceled")) {
									Log.e(TAG, "onKeyDownClick: 取消上传文件");
									isConvert = true;
									proLoadingDialog.dismissDialog();
									resultLog.setVisibility(View.VISIBLE);
									resultLog.setText(R.string.cancel_transfer);
									return;
								} else {
									Tool.showLengthToast(mContext, getString(R.string.network_instability2) + errId);
									Tool.showLengthToast(mContext, error);
									errorMsg.obj = getString(R.string.network_instability2) + errId;
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				errorMsg.what = 400;
				mHandler.sendMessage(errorMsg);
				break;
			case BACK_REC_TEMPRESULT: // 临时识别结果
				Message msg = new Message();
				msg.obj = event.result;
				msg.what = 1001;
				mHandler.sendMessage(msg);
				break;

			case BACK_REC_LASTRESULT: // 语音结束回调, result 识别结束的未处理数据
				Message msg_ = new Message();
				msg_.obj = event.result;
				msg_.what = 1002;
				mHandler.sendMessage(msg_);
				break;
			default:
				break;
		}
	}

	/**
	 * Asks whether to save the text; nothing happens if the screen is closing.
	 */
	private void convertEnd() {
		if (isFinishing()) {
			return;
		}
		messageShowDialog.showDialog(getString(R.string.to_save_txt),
				new MessageShowDialog.ClickCallBack() {
					@Override
					public void doSure() {
						saveAllTxt();
						Tool.showToast(mContext, getString(R.string.save_success));
					}

					@Override
					public void doCancel() {
					}
				});
	}

	/**
	 * 同步中
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void syncStatus(Event.RecSendMsg msg) {
		// Events for another file are ignored, so this screen only reacts to the file it was
		// opened for.
		if (!AudioFileFunc.AUDIO_NAME.equals(fileName)) {
			Logger.error(TAG, "syncStatus: 正在上传其他文件");
			return;
		}
		switch (msg.what) {
			case 1000: // 翻译结果
				tranText.setText(msg.msg);
				tranText.setSelection(tranText.getText().toString().length()); // 设置EditText的显示位置为结尾
				break;
			// Message 99: the buffered part of the bar is the raw file's length in ms; 320000
			// bytes give 320000/32000*1000 = 10000 ms.
			case 99:  // 同步进度
				if (!isSync) {
					tvSyncPro.setVisibility(View.VISIBLE);
					tvSyncPro.setText(new Formatter().format("%.2f", msg.pro).toString() + "%");
					File file = new File(AudioFileFunc.getSyncRawFilePath());
					int length = (int) (file.length() / 32000f * 1000);
					sbProgramPlay.setSecondaryProgress(length);
				}
				break;

			// Message 104 ends the sync: current text becomes the saved baseline, streaming stops
			// and the screen switches to the synced state.
			case 104: // 同步结束
				mHandler.removeMessages(1003);
				oriRec = FileUtils.getShareTxt(lyricsArrayList).trim();
				oriTran = tranText.getText().toString().trim();
				if (messageShowDialog.isShow()) {
					messageShowDialog.dismissDialog();
				}
				isSync = true;
				isConvert = true;
				// With isPcm false and isSync true, PlayThread leaves its loop.
				isPcm = false;
				mHandler.removeMessages(3);
				resultLog.setVisibility(View.VISIBLE);
				resultLog.setText(getString(R.string.sync_end));
				tvSyncPro.setVisibility(View.GONE);
				// After sync, playback and re-transfer use the wav file instead of the raw PCM. The
				// file-written broadcast may have come before this, so the player is made here.
				audioFilePath = AudioFileFunc.getSyncWavFilePath();
				if (null == mPlayManager) {
					initPlay();
				}
				break;
		}
	}

	/**
	 * Speaker name before renaming; modifySpeaker renames every line that carries it.
	 */
	private String oldSpeaker;//原始角色

	/**
	 * Updates a single row's view in place when it is on screen, using its offset from the first
	 * visible row.
	 */
	private void updateProgressPartly(String content, int pos) {
		// 计算需要刷新的位置
		int visiblePosition = pos - listview.getFirstVisiblePosition();
		// 只更新部分   显示范围内再更新
		if (visiblePosition >= 0) {
			// 得到要更新的item的view
			View view = listview.getChildAt(visiblePosition);
			// 更新TextView的显示
			audioInfoAdapter.updateView(view, content);
		}
	}

	// 滚到到底部
	private void scrollListView() {
		if (lyricsArrayList.size() == 0) {
			return;
		}
		// Scrolls only when the last row isn't already the last visible position.
		if (listview.getLastVisiblePosition() < lyricsArrayList.size())//如果最后一个可见位置<记录总数，则focus-滚动
		{
			listview.setSelection(lyricsArrayList.size() - 1);//自动滚到最底行
		}
	}

	/**
	 * Handles every toolbar button. Most actions refuse to run while syncing, editing or
	 * transcribing and show a toast instead.
	 */
	@OnClick({R.id.img_share, R.id.img_edit, R.id.img_tts, R.id.img_save, R.id.sb_program_play, R.id.img_record, R.id.img_again, R.id.img_setting, R.id.img_back, R.id.edit_sure, R.id.tran_Layout})
	public void onViewClicked(View view) {
		switch (view.getId()) {
			case R.id.img_back:
				finishActivity();
				break;
			case R.id.img_share: // 分享
				if (!isSync) {
					Tool.showToast(mContext, getString(R.string.syncing_file));
					return;
				}
				// Saving happens first so the shared file holds the current text.
				if (isConvert) {
					if (!isEdit) {
						if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList).trim())) {
							saveAllTxt();
							Tool.shareTxtFile(mContext, new File(txtFilePath));
						} else {
							Tool.showToast(mContext, getString(R.string.no_transfer_content));
						}
					} else {
						Tool.showToast(mContext, getString(R.string.is_edit_str));
					}
				}
				break;
			// Editing needs a finished transcription with some text; read-aloud stops first so the
			// text isn't recoloured mid-edit.
			case R.id.img_edit: // 编辑
				if (!isSync) {
					Tool.showToast(mContext, getString(R.string.syncing_file));
					return;
				}
				if (isConvert) {
					if (isSpeak) {
						Logger.error(TAG, "onClick: 停止TTS");
						stop();
						playHandler.sendEmptyMessage(4);
					}
					Logger.error(TAG, "onViewClicked: 编辑");
					if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList))) {
						isEdit = true;
						editSure.setVisibility(View.VISIBLE);
						audioInfoAdapter.edit(true);
						tranText.setFocusable(true);
						tranText.requestFocus();//让EditText获取焦点
						tranText.setFocusableInTouchMode(true);
					} else {
						Tool.showToast(mContext, getString(R.string.no_transfer_content));
					}
				} else {
					Tool.showToast(mContext, getString(R.string.transferring));
				}
				break;
			// Read-aloud: a second press while speaking stops it, otherwise the translation is
			// split into sentences, each sent for synthesis, and playback starts when clip 0 is
			// ready.
			case R.id.img_tts:
				String content = tranText.getText().toString().trim();
				if (!isSync) {
					Tool.showToast(mContext, getString(R.string.syncing_file));
					return;
				}
				if (isEdit) {
					Tool.showToast(mContext, getString(R.string.is_edit_str));
					return;
				}
				if (TextUtils.isEmpty(content)) {
					Tool.showToast(mContext, getString(R.string.no_tran_content));
					return;
				}
				if (isConvert) {
					if (!isTran) {
						Tool.showToast(mContext, getString(R.string.plase_open_tran));
						return;
					}
					if (isSpeak) {
						Logger.error(TAG, "onClick: 停止TTS");
						stop();
						playHandler.sendEmptyMessage(4);
					} else {
						// 暂停播放
						if (null != mPlayManager) {
							mPlayManager.pausePlay();
						}
						imgRecord.setImageResource(R.mipmap.ic_monitor_play);

						tranText.setFocusable(false);
						tranText.setFocusableInTouchMode(false);
						tranText.requestFocus();//让EditText获取焦点

						// New run: clears the stop and error flags that an earlier run may have
						// left set.
						stopTts = false;
						isError = false;
						loadingDialog.showLoading(getString(R.string.loading));
						// Closes the loading dialog if no clip is ready within 10 s.
						mHandler.sendEmptyMessageDelayed(100, 10000);

						String tranStr = tranText.getText().toString();
						if (tranStr.contains("。") || tranStr.contains("；") || tranStr.contains("，") || tranStr.contains("？") || tranStr.contains("！")
								|| tranStr.contains(".") || tranStr.contains(";") || tranStr.contains(",") || tranStr.contains("?") || tranStr.contains("!")) {
							// Splits on full-width and ASCII sentence marks. Java's split keeps
							// empty pieces in the middle but drops trailing ones, so "A，，B。" gives
							// "A", "" and "B"; playFile skips the blank.
							lines = tranStr.split("，|。|；|？|！|\\.|\\;|\\?|\\!|\\,");
							Logger.error(TAG, "onClick:TTS分割 " + lines.length);
							// Old clips are deleted first so a file named by index is never left
							// over from an earlier text.
							FileUtils.deleteFile(PlusConstant.playDir);
							for (int i = 0; i < lines.length; i++) {
								new GetTTSVoiceThread(playHandler, lines[i], tranLangValue[tranItem], i).start();
							}
						} else {
							// Text without any mark is read as a single piece.
							lines = new String[1];
							lines[0] = tranStr;
							new GetTTSVoiceThread(playHandler, lines[0], tranLangValue[tranItem], 0).start();
						}
					}
				} else {
					Tool.showToast(mContext, getString(R.string.transferring));
				}
				break;
			case R.id.edit_sure:
				saveEditContent();
				break;
			case R.id.img_save: // 保存
				if (!isSync) {
					Tool.showToast(mContext, getString(R.string.syncing_file));
					return;
				}
				if (isConvert) {
					if (!isEdit) {
						if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList).trim())) {
							saveAllTxt();
							Tool.showToast(mContext, getString(R.string.save_success));
						} else {
							Tool.showToast(mContext, getString(R.string.no_transfer_content));
						}
					} else {
						Tool.showToast(mContext, getString(R.string.is_edit_str));
					}
				}
				break;

			// Synced files use PlayManager, creating it on first use. While syncing the button
			// pauses or resumes the running PCM thread, or starts a new one if it has ended.
			case R.id.img_record: // 播放
				if (isSync) {
					if (null == mPlayManager) {
						initPlay();
					}
					// initPlay leaves mPlayManager null when the file is missing: nothing to play.
					if (null == mPlayManager) {
						break;
					}
					if (mPlayManager.isPlaying()) {
						mPlayManager.pausePlay();
						imgRecord.setImageResource(R.mipmap.ic_monitor_play);
					} else {
						if (isSpeak) {
							Logger.error(TAG, "onClick: 停止TTS");
							stop();
							playHandler.sendEmptyMessage(4);
						}
						imgRecord.setImageResource(R.mipmap.ic_monitor_pause);
						mPlayManager.startPlay();
					}
				} else {
					if (isPlay) {
						if (isPcm) {
							isPcm = false;
							imgRecord.setImageResource(R.mipmap.ic_monitor_play);
						} else {
							isPcm = true;
							imgRecord.setImageResource(R.mipmap.ic_monitor_pause);
						}
					} else {
						// The ended thread is joined before a new one is started, so two threads
						// never read inStream at once.
						isPcm = true;
						isPlay = false;
						if (playThread != null) {
							try {
								playThread.join();
							} catch (InterruptedException e) {
								Log.e(TAG, "onStopTrackingTouch: 线程异常");
							}
							playThread = null;
						}
						playThread = new PlayThread();
						imgRecord.setImageResource(R.mipmap.ic_monitor_pause);
						playThread.start();
					}
				}
				break;
			// Re-transcription is refused while editing, so edits aren't lost under new results.
			case R.id.img_again: //重新转写
				if (!isSync) {
					Tool.showToast(mContext, getString(R.string.syncing_file));
					return;
				}
				if (!isEdit) {
					toSetTranFile();
				} else {
					Tool.showToast(mContext, getString(R.string.is_edit_str));
				}
				break;
			case R.id.img_setting:
				if (!isSync) {
					Tool.showToast(mContext, getString(R.string.syncing_file));
					return;
				}
				// Language dialog. Index 0 changes the recognition language, offered only when the
				// file wasn't already transcribed on opening; other indexes change the translation
				// language.
				tranDialog.showDialog(getString(R.string.transfer_setting), true, new TranDialog.LangCallBack() {
					@Override
					public void onLangClick(int index) { // 语种显示
						if (index == 0) {
							if (isConvert) {
								if (!saveConvert) {
									sheetDialog.show(getString(R.string.rec_lang), recLangs, recListener);
								}
							} else {
								Tool.showToast(mContext, getString(R.string.transferring));
							}
						} else {
							sheetDialog.show(getString(R.string.translation_lang), tranLangs, tranListener);
						}
					}

					@Override
					public void onSureClick(String recLang, String tranLang, boolean isPeopleRec, boolean isTran) {
						// Chosen names are mapped back to indexes; the new choices take effect
						// only if no transcription is running, but the visibility and labels
						// update either way.
						int recItem = Tool.getLangValue(recLangs, recLang);
						int tranItem = Tool.getLangValue(tranLangs, tranLang);
						if (isConvert) {
							if (isSpeak) {
								Logger.error(TAG, "onClick: 停止TTS");
								stop();
								playHandler.sendEmptyMessage(4);
							}

							SyncPlayRecordActivity.this.isTran = isTran;
							SyncPlayRecordActivity.this.recItem = recItem;
							SyncPlayRecordActivity.this.tranItem = tranItem;
							// A language change re-translates the whole current text.
							if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList)) && SyncPlayRecordActivity.this.isTran) {
								tran_resultStr = new StringBuilder();
								loadingDialog.showLoading(getString(R.string.loading));
								mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], FileUtils.getShareTxt(lyricsArrayList));
							}
						}
						SyncPlayRecordActivity.this.isPeopleRec = isPeopleRec;
						SyncPlayRecordActivity.this.isTran = isTran;
						if (SyncPlayRecordActivity.this.isTran) {
							tranLayout.setVisibility(View.VISIBLE);
						} else {
							tranLayout.setVisibility(View.GONE);
						}

						tvOriginal.setText(recLang);
						tvTranslation.setText(tranLang);

						Logger.error(TAG, "onSureClick: ==============" + SyncPlayRecordActivity.this.tranItem);
						SharedPreferencesUtils.fromLan(SyncPlayRecordActivity.this.recItem);
						SharedPreferencesUtils.recToLan(SyncPlayRecordActivity.this.tranItem);

					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Pieces of the translation being read aloud; clip files are named by their index in this
	 * array.
	 */
	String[] lines;
	/**
	 * Runs read-aloud on the UI thread. 1 a clip was saved, 2 synthesis failed, 3 the service
	 * returned an error code, 4 reading ended, 5 poll for the next clip.
	 */
	Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
				case 1: // 合成完成，开始播放
					if (!isSpeak && !stopTts) {
						Logger.error(TAG, "handleMessage: 开启TTS");
						mHandler.removeMessages(100);
						// Playback starts only once clip 0 exists; later clips are picked up by
						// playFile and message 5.
						File file = new File(PlusConstant.playDir + "/" + 0 + ".mp3");
						if (file.exists()) {
							loadingDialog.dismissDialog();
							count = 0;
							imgTts.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_horn_select));
							playFile();
						}
					}
					break;
				case 2: // 合成异常
					Logger.error(TAG, "handleMessage: 合成异常");
					if (!isError) {
						loadingDialog.dismissDialog();
						Tool.showToast(mContext, getString(R.string.tran_error));
					}
					// isError makes playFile end reading when it reaches a clip that is missing.
					isError = true;
					break;
				case 3: // 合成出错
					loadingDialog.dismissDialog();
					Tool.showToast(mContext, getString(R.string.tran_error_2));
					isError = true;
					break;
				// Resets the read-aloud state and turns the whole text back to the normal colour,
				// removing the highlight.
				case 4: // 播放完成
					count = 0;

					isSpeak = false;
					stopTts = true;
					playHandler.removeMessages(5);

					SpannableString sp = new SpannableString(tranText.getText().toString());
					sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.playTran_textColor)), 0, tranText.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					tranText.setText(sp);

					imgTts.setImageDrawable(mContext.getResources().getDrawable(R.drawable.select_horn));
					Logger.error(TAG, "handleMessage: 播放结束");
					break;
				case 5: // 等待合成文件
					File file = new File(PlusConstant.playDir + "/" + count + ".mp3");
					if (file.exists()) {
						if (isSpeak) {
							playFile();
						}

					} else {
						// Checks again every second until the clip for count is on disk.
						playHandler.sendEmptyMessageDelayed(5, 1000);
					}

					break;

			}
		}
	};
	/**
	 * Index of the piece being read or waited for.
	 */
	int count = 0;
	private MediaPlayer player;
	boolean isSpeak = false;

	@Override
	public void itemClick(int position) {
		if (isEdit) return;
		double start = lyricsArrayList.get(position).start;
		double end = lyricsArrayList.get(position).end;
		// A line with no start or end time (0) can't be sought to, so the click is ignored.
		if (start == 0 || end == 0) {
			return;
		}
		int startInt = (int) start * 1000;
		Logger.error(TAG, "onItemClick--> start:" + startInt);
		// 时间同步
		endTimeTag = 0;
		// While reading aloud, a click only stops reading and doesn't seek.
		if (isSpeak) {
			Logger.error(TAG, "onClick: 停止TTS");
			stop();
			playHandler.sendEmptyMessage(4);
		} else {
			mPlayManager.seekTo(startInt);
			if (!mPlayManager.isPlaying()) {
				mPlayManager.startPlay();
				imgRecord.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_monitor_pause));
			}
		}
	}

	/**
	 * 重命名角色
	 *
	 * @param position
	 */
	@Override
	public void editSpeaker(final int position) {
		// Keeps the old name so modifySpeaker can find every line with it.
		oldSpeaker = lyricsArrayList.get(position).speaker;
		messageShowDialog.showNameDialog(getString(R.string.update_speaker_info),
				oldSpeaker, false, new MessageShowDialog.EditCallBack() {
					@Override
					public void doSure(String str) {
						modifySpeaker(position, str);
					}

					@Override
					public void doCancel() {

					}
				});
	}

	/**
	 * 编辑文字状态
	 *
	 * @param position
	 */
	@Override
	public void editText(int position) {
		// In edit mode the list is swapped for one text box holding the chosen line, and the other
		// panels are hidden until saveEditContent.
		editPosition = position;
		if (isEdit) {
			listview.setVisibility(View.GONE);
			modifyLinear.setVisibility(View.VISIBLE);
			imgSetting.setVisibility(View.GONE);
			editSure.setVisibility(View.VISIBLE);
			logLayout.setVisibility(View.GONE);
			if (isTran) {
				tranLayout.setVisibility(View.GONE);
			}
			modifyLyrics = lyricsArrayList.get(editPosition);

			modifyEt.setText(modifyLyrics.txt);
			modifyEt.setFocusable(true);//设置输入框可聚集
			modifyEt.requestFocus();//接受键盘输入
			modifyEt.setFocusableInTouchMode(true);//设置触摸聚焦
			// The whole line is selected so typing replaces it.
			modifyEt.setSelection(0, modifyLyrics.txt.length());

			// The keyboard is asked for 200 ms later; 2 is InputMethodManager.SHOW_FORCED.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(modifyEt, 2);
				}
			}, 200);
		}
	}

	/**
	 * Highlights piece count in tranText and plays its clip. If the clip isn't on disk it asks for
	 * synthesis and polls; the completion or error callback moves to the next piece.
	 */
	private void playFile() {
		String tranStr = tranText.getText().toString();
		SpannableString sp = new SpannableString(tranStr);
		ForegroundColorSpan span = new ForegroundColorSpan(Color.BLUE);
		int index = 0;
		if (count >= lines.length) {
			Logger.error(TAG, "onClick: 结束");
			playHandler.sendEmptyMessage(4);
			return;
		} else {
			// index is the character offset of piece count: each earlier piece adds its length
			// plus one for the removed mark. For "Hi,there." and count 1, index is 3 and the span
			// 3 to 9 covers "there.".
			for (int i = 0; i < lines.length; i++) {
				if (stopTts) return;
				if (count != i) {
					index = index + lines[i].length() + 1;
				} else {
					Logger.error(TAG, "playFile：播放第 " + count);
					Logger.error(TAG, "onClick: " + lines[count] + "\n");
					// A blank piece is skipped: count and index both move one on, and the loop
					// meets the next piece at i equal to count.
					if (!TextUtils.isEmpty(lines[count].trim())) {
						if ((index + lines[count].length() + 1) <= tranStr.length()) {
							sp.setSpan(span, index, index + (lines[count].length() + 1), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						} else {
							sp.setSpan(span, index, tranStr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						}
						break;
					} else {
						Log.e(TAG, "playFile: 空内容");
						count++;
						index++;
					}
				}
			}
			// Blank pieces at the end leave no piece to read.
			if (count >= lines.length) {
				playHandler.sendEmptyMessage(4);
				return;
			}
			tranText.setText(sp);

			// 光标定位到选中内容
			if (tranStr.length() >= (index + lines[count].length() + 1)) {
				tranText.setSelection(index + lines[count].length() + 1);
			} else {
				tranText.setSelection(tranStr.length());
			}
			File dir = new File(PlusConstant.playDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(PlusConstant.playDir + "/" + count + ".mp3");
			if (!file.exists()) {
				// After a synthesis failure reading ends here instead of waiting.
				if (isError) {
					isSpeak = false;
					playHandler.sendEmptyMessage(4);
					return;
				}
				// Missing clip: synthesis is requested again and message 5 polls for the file.
				if (count < lines.length) {
					Logger.error(TAG, "playFile: 文件不存在，TTS");
					new GetTTSVoiceThread(playHandler, lines[count], tranLangValue[tranItem], count).start();
					playHandler.sendEmptyMessageDelayed(5, 1000);
				} else {
					playHandler.sendEmptyMessage(4);
					count = 0;
				}
				return;
			}
			// A new MediaPlayer per clip; release() frees the previous one in the completion or
			// error callback before the next is made.
			player = new MediaPlayer();
			try {
				player.setDataSource(file.getPath());
				player.prepare();
				isSpeak = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Logger.error(TAG, "onCompletion: TTS播放完成");
					release();
					count++;
					if (count < lines.length) {
						playFile();
					} else {
						playHandler.sendEmptyMessage(4);
					}
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Logger.error(TAG, "onError: TTS无法播放");
					release();
					count++;
					if (count < lines.length) {
						playFile();
					} else {
						playHandler.sendEmptyMessage(4);
					}
					// Returning false lets MediaPlayer also call the completion listener after an
					// error.
					return false;
				}
			});
			player.start();
		}
	}

	/**
	 * Stops only an active clip; callers then send message 4 to reset the icon and colours.
	 */
	private void stop() {
		if (player != null && player.isPlaying()) {
			player.stop();
			isSpeak = false;
		}
	}

	/**
	 * Frees the clip player; also called from onDestroy.
	 */
	private void release() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
	}


	/**
	 * 保存文件
	 */
	private void saveAllTxt() {
		// Writes the JSON lines and the text file, and makes the written text the baseline for
		// change checks.
		String saveRec = FileUtils.getShareTxt(lyricsArrayList).trim();
		String saveTran = tranText.getText().toString().trim();
		oriRec = FileUtils.getShareTxt(lyricsArrayList).trim();
		oriTran = tranText.getText().toString().trim();

		if (!TextUtils.isEmpty(saveRec)) {
			FileUtils.saveTxt(lyricsArrayList, txtFilePath, lyricsFilePath);
			StringBuilder stringBuilder = new StringBuilder();
			// Layout read back in initData: text, blank line, "recItem=====译文=====tranItem", blank
			// line, then the translation if there is one.
			stringBuilder.append(saveRec).append("\n\n").append(recItem + "=====译文=====" + tranItem).append("\n\n");
			// 翻译开关开启并且翻译结果不为空
			if (!TextUtils.isEmpty(saveTran) && SharedPreferencesUtils.getRecTran()) {
				// The translation is written only when the translation preference is on.
				stringBuilder.append(saveTran);
			}

			FileUtils.writeText(txtFilePath, stringBuilder.toString());
		} else {
			Tool.showToast(mContext, getString(R.string.no_transfer_content));
		}
	}

	public void closeSoftInput() {
		// 得到InputMethodManager的实例
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}


	/**
	 * 修改角色名，同名角色一起修改
	 *
	 * @param pos
	 * @param str
	 */
	private void modifySpeaker(int pos, String str) {
		// Renames only when the new name is not empty, differs, and the old one wasn't empty;
		// every line with the old name changes.
		if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(oldSpeaker) && !str.equals(oldSpeaker)) {

			for (int i = 0; i < lyricsArrayList.size(); i++) {
				Lyrics lyrics = lyricsArrayList.get(i);
				if (lyrics.speaker.equals(oldSpeaker)) {
					lyrics.speaker = str;
					lyricsArrayList.set(i, lyrics);
				}
			}
			audioInfoAdapter.notify(lyricsArrayList);
			// The full text is re-translated after renaming, so the translation picks up the new
			// names.
			if (isTran) {
				tran_resultStr = new StringBuilder();
				loadingDialog.showLoading(getString(R.string.loading));
				mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], FileUtils.getShareTxt(lyricsArrayList));
			}
		}
	}

	/**
	 * 文字高亮提示
	 *
	 * @param progress
	 */
	private void updateTextLight(int progress) {

		// Rounds to 0.1 s with ROOT symbols so Double.valueOf can parse it; under a comma locale
		// the text would be "1,2". 1234 ms becomes "1.2", 1.2.
		String str = new DecimalFormat(".0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(progress / 1000.0);
		double time = Double.valueOf(str);
		if (lyricsArrayList != null) {
			for (int i = 0; i < lyricsArrayList.size(); i++) {
				double start_time = lyricsArrayList.get(i).start;
				double end_time = lyricsArrayList.get(i).end;
				int firstPosition = listview.getFirstVisiblePosition();
				int lastPosition = listview.getLastVisiblePosition();
				// In the gap between one line's end and the next line's start, the earlier line
				// stays highlighted.
				if (i + 1 < lyricsArrayList.size()) {
					double next_start_time = lyricsArrayList.get(i + 1).start;
					if (time >= end_time && time < next_start_time) {
						// 刷新字体
						if (i != positionTag) {
							positionTag = i;
							audioInfoAdapter.updatePosition(i);
							// A row below the screen is scrolled to half a screen further on, so
							// it lands mid-screen instead of at the bottom edge.
							if (i >= lastPosition) { // 滑动到当前设置的位置
								listview.smoothScrollToPosition(i + (lastPosition - firstPosition) / 2);

							} else {
								listview.smoothScrollToPosition(i);
							}
						}
						return;
					}
				}
				if (time >= start_time && time < end_time) {
					// 刷新字体
					if (i != positionTag) {
						positionTag = i;
						Logger.error(TAG, "updateTextLight--> 刷新");
						audioInfoAdapter.updatePosition(i);
						if (i >= lastPosition) { // 滑动到当前设置的位置
							listview.smoothScrollToPosition(i + (lastPosition - firstPosition) / 2);

						} else {
							listview.smoothScrollToPosition(i);
						}
					}
					return;
				}
			}
		}
	}

	private void initPcmPlay() {
		//一次输出播放的帧数
		playBufSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding);  //取得最小缓冲区
		// The buffer is fixed at 1280 bytes whatever the minimum reported above.
		playBufSize = 1280;
		if (null == audioTrack) {
			//STREAM_MUSIC 最重要的一个会被常用到的音频流。callPhone:电话音量
			//主要用于音乐播放、游戏声音、电影音轨的音量控制
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration, audioEncoding, playBufSize, AudioTrack.MODE_STREAM);
		}
	}

	/**
	 * 录音设备指令
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void recordStatus(Event.EventSendMsg msg) {
		// Device commands come as type 1 text with "&"; the part after the first "&" is the
		// command, so "X&SHUT" gives "SHUT".
		if (msg.type == 1) {
			if (!msg.msg.contains("&")) {
				return;
			}
			String status = msg.msg.split("&")[1];
			switch (status) {
				// A new recording on the device during sync closes the screen and flags the sync
				// as paused.
				case "STA": // 一键录音打开
					if (!isSync) {
						Logger.error(TAG, "一键录音打开，关闭界面");
						PlusConstant.isSyncPause = true;
						finish();
					} else {
						Logger.error(TAG, "一键录音打开，已经同步完成");
					}
					break;
				// The shutdown reply during sync closes the screen; this also ends the wait
				// started by finishActivity.
				case "SHUT": // 结束指令
					mHandler.removeMessages(100);
					if (!isSync) {
						Logger.error(TAG, "recordStatus: 收到结束指令，关闭界面");
						loadingDialog.dismissDialog();
						finish();
					}
					break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.error("物理按键", "onKeyDown: " + keyCode);
		// Back runs finishActivity and super.onKeyDown is skipped for it, so whether the screen
		// closes is left to finishActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finishActivity();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Leaving a synced file asks about saving only if the text or translation changed or edit mode
	 * is on; leaving mid-sync asks whether to stop the sync.
	 */
	private void finishActivity() {
		String recContent = FileUtils.getShareTxt(lyricsArrayList).trim();
		String tranContent = tranText.getText().toString().trim();
		if (isSync) {
			//同步界面
			if (!TextUtils.isEmpty(recContent)) {
				if (isConvert) {
					//判断转写或翻译是否有变化
					if ((!TextUtils.isEmpty(oriRec) && !oriRec.equals(recContent)) ||
							(!TextUtils.isEmpty(oriTran) && !oriTran.equals(tranContent)) ||
							(TextUtils.isEmpty(oriRec) && !TextUtils.isEmpty(recContent)) || isEdit) {
						showMsgDialog(getResources().getString(R.string.is_save_tranfile));
					} else {
						finish();
					}
				} else {
					finish();
				}
			} else {
				finish();
			}
		} else {
			if (PlusConstant.isSyncSpeech) {
				//同步中
				messageShowDialog.showDialog(getString(R.string.stop_sync_dialog_info), new MessageShowDialog.ClickCallBack() {
					@Override
					public void doSure() {
						// With a transfer running, the device is told to stop; the SHUT reply
						// closes the screen and message 100 drops the loading dialog after 5 s.
						if (PlusConstant.isSync) {
							loadingDialog.showLoading(getString(R.string.stop_syncing_file));
							mHandler.sendEmptyMessageDelayed(100, 5000);
							Event.sendMsg(new Event.RecordEvent("APP&SHUT"));
						} else {
							PlusConstant.isSyncPause = true;
							finish();
						}
					}

					@Override
					public void doCancel() {
					}
				});
			} else {
				finish();
			}
		}
	}

	private void showMsgDialog(String msg) {
		messageShowDialog.showDialog(msg, new MessageShowDialog.ClickCallBack() {
			@Override
			public void doSure() {
				// Pending edits are applied first so saveAllTxt writes them.
				if (isEdit) {
					saveEditContent();
				}
				saveAllTxt();
				finish();
			}

			@Override
			public void doCancel() {
				finish();
			}
		});
	}


	/**
	 * 保存编辑的内容
	 */
	private void saveEditContent() {
		// Leaves edit mode and restores the panels. The line changes only if it had text and the
		// new text differs; an emptied line also loses its speaker.
		if (isEdit) {
			closeSoftInput();
			isEdit = false;
			audioInfoAdapter.edit(false);
			modifyLinear.setVisibility(View.GONE);
			editSure.setVisibility(View.GONE);
			imgSetting.setVisibility(View.VISIBLE);
			logLayout.setVisibility(View.VISIBLE); // 转写显示框
			if (isTran) {
				tranLayout.setVisibility(View.VISIBLE); // 翻译显示框
			}
			modifyLinear.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
			String s = modifyEt.getText().toString();
			if (null != modifyLyrics && !TextUtils.isEmpty(modifyLyrics.txt) && !modifyLyrics.txt.equals(s)) {
				modifyLyrics.txt = s;
				if (TextUtils.isEmpty(modifyLyrics.txt)) {
					modifyLyrics.speaker = "";
				}
				lyricsArrayList.set(editPosition, modifyLyrics);
				audioInfoAdapter.notify(lyricsArrayList);
				Logger.error(TAG, "onViewClicked--> 修改刷新....");
				// Changed text is re-translated, or the translation is cleared if no text remains.
				if (isTran) {
					if (!TextUtils.isEmpty(FileUtils.getShareTxt(lyricsArrayList).trim())) {
						tran_resultStr = new StringBuilder();
						loadingDialog.showLoading(getString(R.string.loading));
						mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], FileUtils.getShareTxt(lyricsArrayList));
					} else {
						tranText.setText("");
					}
				}
			}

			tranText.setFocusable(false);
			tranText.requestFocus();//让EditText获取焦点
			tranText.setFocusableInTouchMode(false);
		}
	}

	/**
	 * Sheet items are 1-based, so item 1 selects recLangs[0].
	 */
	ActionSheetDialog.OnSheetItemClickListener recListener = new ActionSheetDialog.OnSheetItemClickListener() {
		@Override
		public void onSheetItemClick(int index) {
			if (null != tranDialog) {
				tranDialog.setRecText(recLangs[index - 1]);
			}
		}
	};
	ActionSheetDialog.OnSheetItemClickListener tranListener = new ActionSheetDialog.OnSheetItemClickListener() {
		@Override
		public void onSheetItemClick(int index) { // 翻译语种
			if (null != tranDialog) {
				tranDialog.setTranText(tranLangs[index - 1]);
			}
		}
	};

	@Override
	public void onSuccess(boolean isSuccess, String content) {
		super.onSuccess(isSuccess, content);
		Log.e(TAG, "onSuccess: " + content);

		// Translation chunks are appended; callers reset tran_resultStr before a full request so
		// old text isn't repeated.
		tran_resultStr.append(content);
		tranText.setText(tran_resultStr.toString());
		tranText.setSelection(tranText.getText().toString().length()); // 设置EditText的显示位置为结尾

	}

	@Override
	public void onError(ApiException e) {
		super.onError(e);
		// Only error code 1002 closes the loading dialog here; onComplete closes it in other
		// cases.
		if (e.getCode() == 1002) {
			loadingDialog.dismissDialog();
		}
	}

	@Override
	public void onGoogleError() {
		super.onGoogleError();
	}

	@Override
	public void onComplete() {
		super.onComplete();
		loadingDialog.dismissDialog();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != mPlayManager) {
			mPlayManager.pausePlay();
			imgRecord.setImageResource(R.mipmap.ic_monitor_play);
		}
		closeSoftInput();
		if (isSpeak) {
			stop();
			playHandler.sendEmptyMessage(4);
		}
		// A paused screen also pauses the PCM stream at its current offset.
		if (!isSync && isPlay) {
			isPcm = false;
			inStream.mark((int) stopLen); // 限制位置
			imgRecord.setImageResource(R.mipmap.ic_monitor_play);
		}

	}

	private void closeDialog() {
		messageShowDialog.dismissDialog();
		proLoadingDialog.dismissDialog();
		selectPeopleDialog.dismissDialog();
		if (null != sheetDialog) {
			sheetDialog.dismiss();
		}
	}

	/**
	 * Releases players, the recognizer and the AudioTrack, drops pending messages, deletes clip
	 * and segment files, and unregisters listeners.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		playHandler.removeMessages(5);
		closeDialog();
		if (myRecognizer != null) {
			myRecognizer.stop();
			myRecognizer.release();
		}

		// 释放mediaplay
		if (mPlayManager != null) {
			mPlayManager.release();
		}
		// Ends PlayThread, which otherwise keeps looping on the raw file after the screen closes.
		isPlay = false;
		if (null != audioTrack) {
			audioTrack.release();// 释放audioTrack资源
			audioTrack = null;
		}

		// 释放TTS播放
		release();
		// Pending handler messages are removed so delayed work does not touch the closing screen.
		mHandler.removeMessages(-1);
		mHandler.removeMessages(1);
		mHandler.removeMessages(3);
		mHandler.removeMessages(5);
		mHandler.removeMessages(13);
		mHandler.removeMessages(401);
		mHandler.removeMessages(500);
		mHandler.removeMessages(1003);
		mHandler.removeMessages(1004);
		mHandler.removeMessages(1006);

		// Deletes the read-aloud clips and the cut segments; both are recreated on the next run.
		FileUtils.deleteFile(PlusConstant.playDir);
		FileUtils.deleteFile(PlusConstant.tmpDir);

		EventBus.getDefault().unregister(this);
		unregisterReceiver(mReceiver);

	}

	/**
	 * 播放线程
	 */
	private class PlayThread extends Thread {
		@Override
		public void run() {
			// Streams the raw PCM file from stopLen into the AudioTrack, 1280 bytes at a time, and
			// moves the seek bar as bytes are played.
			if (null == audioTrack) return;
			byte[] recData = new byte[playBufSize];     //每次取出的
			// Flushing drops data written by an earlier thread so playback starts at the new
			// offset.
			audioTrack.flush();  //刷新  清空上次写进的数据
			audioTrack.play();
			isPlay = true;
			isPcm = true;

			//拿到缓冲的数据
			Logger.error(TAG, "run: 开始播放");
			try {
				File rawFile = new File(AudioFileFunc.getSyncRawFilePath());
				inStream = new FileInputStream(rawFile);
				// Less than 2560 bytes (80 ms) past stopLen means too little is written; the read
				// jumps to the end of the file and waits for new data. A 100000-byte file with
				// stopLen 98000 leaves 2000, so stopLen becomes 100000.
				if ((rawFile.length() - stopLen) > 2560) {
					inStream.skip(stopLen); // 开始位置
					Log.e(TAG, "run: " + stopLen + "=1=" + (rawFile.length() - stopLen));
				} else {

					Log.e(TAG, "run: " + stopLen + "=2=" + (rawFile.length() - stopLen));
					stopLen = rawFile.length();
					inStream.skip(rawFile.length()); // 开始位置
				}

				while (isPlay) {
					// The raw file is still being written during sync. Reading waits until at
					// least 2560 bytes are ahead of the read position, so a read never reaches the
					// writer's edge. Once sync has finished, nothing more comes, so it waits no more.
					if ((rawFile.length() - stopLen) < 2560 && !isSync) {
						continue;
					}
					// While paused nothing is read; once synced a pause ends the thread.
					if (isPcm) {
						int readsize = inStream.read(recData, 0, playBufSize);
						stopLen += readsize;
						if (readsize != -1 && !isFinishing()) {
							if (isPcm && !isPcmStop) {
								// The offset gives the time: stopLen 64000 bytes is
								// 64000/32000*1000 = 2000 ms.
								final long time = (long) (stopLen / 32000f * 1000);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										sbProgramPlay.setProgress((int) time);
									}
								});

							}
							audioTrack.write(recData, 0, readsize);
						} else {
							Logger.error(TAG, "run: ====文件读写结束===");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									imgRecord.setImageResource(R.mipmap.ic_monitor_play);
								}
							});

							break;
						}
					} else if (isSync) {
						// Paused after sync ended: the thread exits, since playback moves to
						// PlayManager.
						break;    //同步完成，退出
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Clears isPlay so the record button starts a fresh thread next time.
			isPlay = false;
			Logger.error(TAG, "run: 播放结束");
			if (audioTrack != null) {
				audioTrack.stop();
			}
		}
	}

	/**
	 * 获取TTS语音文件
	 */
	private class GetTTSVoiceThread extends Thread {
		/**
		 * Fetches one sentence's speech from the TTS service and saves it as index.mp3 in playDir,
		 * then reports to playHandler.
		 */
		private Handler mHandler;
		private String text;
		private String lang;

		int index;

		public GetTTSVoiceThread(Handler handler, final String str, String lanValue, int index) {
			this.mHandler = handler;
			this.text = str;
			this.lang = lanValue;
			this.index = index;
		}

		@Override
		public void run() {
			// Blank pieces are skipped without a message; playFile skips them as well, so nothing
			// waits for them.
			if (TextUtils.isEmpty(text.trim())) {
				return;
			}
			GoogleVoiceControl.googleTtsControl(lang, text, new OkHttpManager.HttpCallBack() {
				@Override
				public void onSuccess(Response response) {
					FileOutputStream out = null;
					try {
						String string = response.body().string();

						JSONObject jsonObject = new JSONObject(string);
						// A non-zero Code means the service refused; playHandler gets message 3.
						int code = jsonObject.optInt("Code");

						if (code != 0) {
							Logger.error(TAG, "onSuccess: 合成出错" + code);
							mHandler.sendEmptyMessage(3);
							return;
						}
						// Msg holds the audio as Base64.
						byte[] buffer = Base64.decode(jsonObject.optString("Msg"));

						File dir = new File(PlusConstant.playDir);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						out = new FileOutputStream(dir.getPath() + "/" + index + ".mp3");
						out.write(buffer);
						out.close();
						// Message 1 tells playHandler a clip was saved.
						mHandler.sendEmptyMessage(1);

					} catch (JSONException e) {
						Logger.error(TAG, "onSuccess: 合成异常" + e.getLocalizedMessage());
						e.printStackTrace();
						// Parse and file errors send message 2, as do network failures below.
						mHandler.sendEmptyMessage(2);
					} catch (IOException e) {
						Logger.error(TAG, "onSuccess: 合成异常" + e.getLocalizedMessage());
						e.printStackTrace();
						mHandler.sendEmptyMessage(2);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}

				@Override
				public void onFailure(Exception e) {
					Logger.error(TAG, "onFailure: 合成异常" + e.getLocalizedMessage());
					mHandler.sendEmptyMessage(2);

				}
			});
		}
	}

	/**
	 * Cuts the wav into CUT_TIME-second pieces under tmpDir, named _0.wav, _1.wav and so on, plus
	 * one shorter last piece for any remainder.
	 */
	class cutFile extends Thread {
		private int count;
		private long remainder;
		private int audioTime;
		private String tmpPath;

		cutFile(int count, int audioTime, long remainder) {
			this.count = count;
			this.audioTime = audioTime;
			this.remainder = remainder;
		}

		@Override
		public void run() {
			super.run();
			// Piece i runs from i*CUT_TIME to (i+1)*CUT_TIME seconds.
			for (int i = 0; i < count; i++) {
				tmpPath = PlusConstant.tmpDir + "/" + "_" + i + ".wav";
				cutAudioArray.add(tmpPath);
				Log.d(TAG, "切割文件==" + FileUtils.cutAudioFile(audioFilePath, tmpPath, i * PlusConstant.CUT_TIME,
						(i + 1) * PlusConstant.CUT_TIME, duration));
			}
			// 最后剩余part
			if (remainder != 0) {
				// The last piece runs from count*CUT_TIME to the end of the audio.
				tmpPath = PlusConstant.tmpDir + "/" + "_" + count + ".wav";
				cutAudioArray.add(tmpPath);
				FileUtils.cutAudioFile(audioFilePath, tmpPath, count * PlusConstant.CUT_TIME, audioTime,
						duration);
			}
		}
	}

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Losing the device mid-sync closes the screen; after sync the file is complete, so
			// the screen stays.
			if (action.equals("com.caltadex.philips.vtr5103.CONN_DISDEVICE")) {
				//断开连接
				if (!isSync) {
					//同步中
					finish();
				}
			} else if (action.equals("com.caltadex.philips.vtr5103.WRITE_FILE_END")) {
				// The written file can now be played; the player is made only if the sync-end
				// event hasn't already made it.
				if (isSync) {
					//同步文件写完了
					if (null == mPlayManager) {
						try {
							// onReceive runs on the main thread, so this 200 ms wait before
							// opening the file also holds up the UI.
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						initPlay();
					}
				}
			}
		}
	}


}
