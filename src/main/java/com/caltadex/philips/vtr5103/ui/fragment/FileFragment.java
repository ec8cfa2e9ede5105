/*
 * Shows the recordings found under the local audio folder as a list, and lets the user play,
 * share, rename, delete and search them. Loading is asynchronous: refreshSync starts a
 * SyncAudioListTask, whose result comes back to mHandler as message 103. Only there are
 * syncBeanList and the adapter replaced. The adapter reports edit-mode changes back through the
 * UpdateTopListener methods, and an edit mode toggle holds the checkbox choices. Renames and
 * deletions also rewrite the shared audioInfo.txt and renameInfo.txt text files. Recorder status
 * arrives over EventBus, and a broadcast reloads the list after a file is written.
 */
package com.caltadex.philips.vtr5103.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.adapter.SyncFileAdapter;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.impl.UpdateTopListener;
import com.caltadex.philips.vtr5103.ui.PlayRecordActivity;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PinyinUtils;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SyncAudioListTask;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.view.BottomDialog2;
import com.caltadex.philips.vtr5103.view.ClearEditText;
import com.caltadex.philips.vtr5103.view.LoadingDialog;
import com.caltadex.philips.vtr5103.view.MessageShowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileFragment extends Fragment implements UpdateTopListener, View.OnTouchListener {
	String TAG = "FileFragment";
	Unbinder unbinder;
	TextView editFile, tvAll, tvCancel, syncRefresh, noFile;
	ClearEditText searchEdit;
	ListView fileList;
	// 加载对话框
	private LoadingDialog loadingDialog;
	private SyncFileAdapter syncFileAdapter;
	/**
	 * Full, unfiltered result of the last load; search filters from it, and the select-all check
	 * compares against its size.
	 */
	private List<SyncBean> syncBeanList = new ArrayList<>();
	ImageView searchFile;
	LinearLayout searchLayout;
	RelativeLayout titleLayout, refreshLayout;
	TextView cancelSearch;
	/**
	 * True while the search bar replaces the title bar; cancelSearch and toSearch each switch the
	 * layouts only when this flag says a change is needed.
	 */
	private boolean isSearch = false;
	private MessageShowDialog messageShowDialog;
	private SyncBean mSyncBean;
	private boolean isHidden = true;
	/**
	 * Mirrors the pager hint; a reload shows its loading dialog only while this is true.
	 */
	private boolean isVisibleToUser = false;
	private BottomDialog2 bottomDialog;
	/**
	 * Selection captured when a bottom-dialog item is picked, and reused by deleteAllFile,
	 * deleteLocalFile and deleteInfo.
	 */
	private List<SyncBean> selectList;
	MyReceiver mReceiver;
	// 关闭输入法响应
	private TextView.OnEditorActionListener EnterListener = new TextView.OnEditorActionListener() {

		// Returning false lets the widget keep its default handling after the keyboard is closed.
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				closeSoftInput();
			}
			return false;
		}
	};
	View recordView;
	/**
	 * Set when a list item is tapped during recording; the STO reply in recordStatus then opens
	 * the saved item.
	 */
	private boolean isToTranFile = false;//是否要转写文件
	private int tranFileItem = -1;//转写文件位置

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order matters: views are bound first, because initData touches refreshLayout;
		// EventBus and the receiver registered here are released in onDestroy.
		View rootView = inflater.inflate(R.layout.activity_files_fragment, null);
		unbinder = ButterKnife.bind(this, rootView);
		EventBus.getDefault().register(this);
		initData();
		initView();
		initReceiver();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "onResume: ");
		// Reloads the list on each resume, so changes made in PlayRecordActivity or elsewhere show
		// up on return.
		refreshSync();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.isVisibleToUser = isVisibleToUser;
		if (!isVisibleToUser) {
			// Leaving the page closes search, so it is never left half-open off screen.
			cancelSearch();
		}
	}

	private void initReceiver() {
		mReceiver = new MyReceiver();
		IntentFilter mFilter = new IntentFilter();
		// MyReceiver listens only for this action and answers it with refreshSync.
		mFilter.addAction("com.caltadex.philips.vtr5103.WRITE_FILE_END");
		getActivity().registerReceiver(mReceiver, mFilter);
	}

	private void initData() {
		refreshLayout.setVisibility(View.GONE);
		loadingDialog = new LoadingDialog(getActivity());
		messageShowDialog=new MessageShowDialog(getActivity());
		bottomDialog=new BottomDialog2(getActivity());
	}

	private void initView() {
		syncFileAdapter = new SyncFileAdapter(getActivity(), this);
		fileList.setAdapter(syncFileAdapter);
		fileList.setOnTouchListener(this);
		//点击事件
		syncFileAdapter.setSyncOnClick(new SyncFileAdapter.SyncOnClick() {

			@Override
			public void syncFile(int position) {
			}

			@Override
			public void deleteFile(int position) {
				// final so the dialog callback below can still reach the item after the position
				// may have changed.
				final SyncBean syncBean = syncFileAdapter.getItem(position);
				//删除文件
				messageShowDialog.showDialog(String.format(getString(R.string.dialog_delete_info),syncBean.getFileName()), new MessageShowDialog.ClickCallBack() {

					@Override
					public void doSure() {
						loadingDialog.showLoading(getString(R.string.delete_loading));
						// 先删除本地录音文件
						FileUtils.deleteFile(syncBean.getFilePath());
						if (syncBean.isTransfer()) {
							//删除转写结果和json文件
							FileUtils.deleteFile(syncBean.getResultPath());
							FileUtils.deleteFile(syncBean.getJsonPath());
						}
						// false means single deletion, so deleteInfo never reads selectList, which
						// may still be null here.
						deleteInfo(syncBean.getFileName(), false);
						refreshSync();
					}

					@Override
					public void doCancel() {
					}
				});

			}

			@Override
			public void shareFile(int position) {
				SyncBean syncBean = syncFileAdapter.getItem(position);
				File file=new File(syncBean.getFilePath());
				//分享录音文件
				if(file.exists()){
					Tool.shareAudioFile(getActivity(),file);
				}else{
					// The file behind this item is gone, so the list is reloaded instead of
					// sharing.
					refreshSync();
				}
			}
		});

		//条目点击事件，播放录音文件
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				SyncBean syncBean = syncFileAdapter.getItem(position);
				if (syncFileAdapter.isEdit()) {
					// In edit mode a tap only toggles selection; the state is stored by position
					// in the adapter's static map.
					SyncFileAdapter.ViewHolder holder = (SyncFileAdapter.ViewHolder) view.getTag();
					// 改变CheckBox的状态
					holder.cb_select.toggle();
					// 将CheckBox的选中状况记录下来
					SyncFileAdapter.getIsSelected().put(position, holder.cb_select.isChecked());
					// 调整选定条目
					Logger.error(TAG,"onItemClick: "+SyncFileAdapter.getSelectSize());
					// The select-all flag is on only when the selected count equals the full list
					// size, e.g. 3 of 3 selected, not 3 of 4.
					if (SyncFileAdapter.getSelectSize() == syncBeanList.size()) {
						syncFileAdapter.setAll(true);
					}else{
						syncFileAdapter.setAll(false);
					}
				} else {
					// While recording, the tap is remembered and the user is asked to stop
					// recording first; playback opens later in recordStatus.
					if(PlusConstant.isRecord){
						isToTranFile=true;
						tranFileItem=position;
						toTranFile();
					}else {
						if(PlusConstant.isSync){
							Tool.showToast(getActivity(),getString(R.string.to_waite_sync_file));
						}else{
							Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
							intent.putExtra("syncFileBean", syncBean);
							startActivity(intent);
						}
					}
				}
			}
		});

		fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
				if (!syncFileAdapter.isEdit()) {
					final SyncBean syncBean = syncFileAdapter.getItem(position);
					// A long press offers rename only outside edit mode; returning true below
					// keeps the tap listener from firing as well.
					messageShowDialog.showInputDialog(getString(R.string.dialog_rename), syncBean.getFilePath(), new MessageShowDialog.EditCallBack() {
						@Override
						public void doSure(String filePath) {
							// The callback's argument is the new file name including its
							// extension, since it replaces "<old name>.wav" below.
							File file = new File(PlusConstant.mSyncAudioPath + "/" + filePath);
							if (file.exists()) {
								Tool.showToast(getActivity(), getString(R.string.file_exists2));
								Log.e(TAG, "doSure: 本地文件存在" + file.getPath());
							} else {
								File oldFile = new File(syncBean.getFilePath());
								// The new path keeps the old directory: only the "<fileName>.wav"
								// part of the old path is swapped for the entered name.
								File newFile = new File(syncBean.getFilePath().replace(syncBean.getFileName() + ".wav", filePath));
								Logger.error(TAG, "doSure: " + filePath + "===" + newFile.getPath());
								oldFile.renameTo(newFile);
								//修改转写文件名称
								if (syncBean.isTransfer()) {
									File oldFileResult = new File(syncBean.getResultPath());
									// The transcript follows the audio name with .txt; for an
									// entered "meeting.wav" the result becomes "meeting.txt" and
									// the json file becomes ".meeting.txt".
									String newPath = filePath.substring(0, filePath.lastIndexOf(".")) + ".txt";
									File newFileResult = new File(syncBean.getResultPath().replace(oldFileResult.getName(), newPath));
									Logger.error(TAG, "转写文件 " + newPath + "===" + newFileResult.getPath());
									oldFileResult.renameTo(newFileResult);
									//重命名json文件名
									File oldJsonFile = new File(syncBean.getJsonPath());
									if(oldJsonFile.exists()){
										File newJsonFile = new File(syncBean.getJsonPath().replace(oldJsonFile.getName(), "." + newPath));
										Logger.error(TAG, "json文件: " + newPath + "===" + newJsonFile.getPath());
										oldJsonFile.renameTo(newJsonFile);
									}
								}
								//修改定位信息文件名称
								String locationPath = PlusConstant.LOCAL_OTG_PATH + "/audioInfo.txt";
								String locationInfo = FileUtils.readTxtContent(locationPath);
								// Once any line mentions the old name, every "<old>.wav" in the
								// whole text is replaced and written back in one go; the file is
								// left alone when it holds no newline.
								if (locationInfo.contains("\n")) {
									String[] split = locationInfo.split("\n");
									for (String s : split) {
										Logger.info(TAG, "doInBackground: 文件定位信息地址" + s);
										if (s.contains(syncBean.getFileName())) {
											Logger.info(TAG, "doSure: 修改位置信息");
											String newStrInfo = locationInfo.replace(syncBean.getFileName() + ".wav", filePath);
											Logger.info(TAG, "doSure:修改后位置信息 " + newStrInfo);
											FileUtils.writeText(locationPath, newStrInfo);
											break;
										}
									}
								}
								//修改重命名信息文件名称
								String renameInfoPath = PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt";
								String renameInfo = FileUtils.readTxtContent(renameInfoPath);
								// If the old name is already recorded here, it is replaced inside
								// a "key=value" line; otherwise a new entry is written for the new
								// name together with the item's getMcuName value.
								if (renameInfo.contains(syncBean.getFileName())) {
									Logger.error(TAG, "doSure: 修改重命名文件");
									if (renameInfo.contains("\n")) {
										String[] renameInfoLines = renameInfo.split("\n");
										for (String oldInfo : renameInfoLines) {
											if (oldInfo.contains("=")) {
												Logger.error(TAG, "doInBackground:重名命" + oldInfo);
												if (oldInfo.contains(syncBean.getFileName())) {
													Logger.error(TAG, "doSure: 修改重名命信息");
													String newStrInfo = renameInfo.replace(syncBean.getFileName() + ".wav", filePath);
													Logger.error(TAG, "doSure:修改后重名命信息 " + newStrInfo);
													FileUtils.writeText(renameInfoPath, newStrInfo);
													break;
												}
											}
										}
									}
								} else {
									Logger.error(TAG, "doSure: 保存重命名文件");
									FileUtils.writeCityInfo(renameInfoPath, newFile.getName(), syncBean.getMcuName());
								}
								// Reloading here is what makes the renamed item appear in the
								// list.
								refreshSync();
							}
						}

						@Override
						public void doCancel() {
						}
					});
				}
				return true;
			}
		});

		searchEdit.setOnEditorActionListener(EnterListener);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Logger.error(TAG, "onTextChanged: " + s.toString());
				// Each keystroke refilters; clearing the text goes through updateListUI to a full
				// reload.
				searchEdit.setClearIconVisible(s.toString().length() > 0);
				updateListUI(s.toString());
				if(TextUtils.isEmpty(s.toString())){
					setListColor(true);
				}else{
					setListColor(false);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

	private void toTranFile() {
		//录制文件后点击列表进行跳转
		messageShowDialog.showDialog(getString(R.string.record_to_stop), new MessageShowDialog.ClickCallBack() {
			@Override
			public void doSure() {
				// Asks the recorder to stop; the "STO" reply handled in recordStatus completes the
				// jump to playback.
				Event.sendMsg(new Event.RecordEvent("APP&STO"));
			}
			@Override
			public void doCancel() {
				// Cancelling clears the pending jump, so a later STO reply opens nothing.
				isToTranFile=false;
			}
		});
	}

	/**
	 * 刷新数据
	 */
	public void refreshSync() {
		if (loadingDialog != null) {
			Logger.error(TAG, "refreshSync: 刷新列表");
			// A fresh list is assigned right away; the adapter keeps showing its old data until
			// message 103 arrives.
			syncBeanList = new ArrayList<>();
			if (isVisibleToUser) {
				loadingDialog.showLoading(getString(R.string.dialog_loading_file));
			}
			// 103 is the message code the task uses to report back; mHandler reacts only to this
			// code.
			new SyncAudioListTask(mHandler, PlusConstant.mLocalAudioPath, 103).execute();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//查询录音文件完成
			if (msg.what == 103) {
				// Runs on the main thread, so the list and views are replaced without extra
				// locking.
				loadingDialog.dismissDialog();
				syncBeanList = (List<SyncBean>) msg.obj;
				syncFileAdapter.setSync(syncBeanList);
				//如果文件列表没有文件，显示文件为空
				if (syncBeanList.size() > 0) {
					fileList.setVisibility(View.VISIBLE);
					noFile.setVisibility(View.GONE);
				} else {
					fileList.setVisibility(View.GONE);
					noFile.setVisibility(View.VISIBLE);
					//重置编辑状态
					if (syncFileAdapter.isEdit()) {
						syncFileAdapter.setEdit(false);
						syncFileAdapter.selectAll(false);
					}
				}
				// A reload drops any filter, so an active, non-empty search is applied again to
				// the new list.
				if (isSearch && !TextUtils.isEmpty(searchEdit.getText().toString())) {
					updateListUI(searchEdit.getText().toString());
				}
			}
		}
	};

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void recordStatus(Event.EventSendMsg event) {
		// Type 1 messages have the form "<source>&<command>"; only the part after the first "&" is
		// checked, so "APP&STO" gives "STO".
		if (event.type == 1) {
			if (!event.msg.contains("&")) {
				Logger.info(TAG, "updateBtStatus: 错误指令" + event.msg);
				return;
			}
			String[] infoStr = event.msg.split("&");
			String cmd = infoStr[1];
			switch (cmd) {
				case "STO":
					//停止录写后跳转
					if(isToTranFile&&tranFileItem!=-1){
						isToTranFile=false;
						Logger.error(TAG,"recordStatus: 停止录音，跳转转写文件");
						SyncBean syncBean = syncFileAdapter.getItem(tranFileItem);
						Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
						intent.putExtra("syncFileBean", syncBean);
						startActivity(intent);
					}
					break;
				case "KEYREC":
					// A recording started from the device key cancels any pending jump.
					isToTranFile=false;
					break;
			}
		} else if (event.type == 2) {
			switch (event.msg) {
				case "APP&ERR":
					Log.e(TAG, "recordStatus: 操作录音超时");
					// A recorder timeout also drops the pending jump, so a later STO does not open
					// a file on its own.
					isToTranFile=false;
					break;
			}
		}
	}
	// 视图点击事件
	public void onViewClicked(View view) {
		switch (view.getId()) {
			case R.id.cancelSearch:
				cancelSearch();
				break;
			case R.id.edit_file:
				//进入编辑状态
				if (syncBeanList.size() > 0) {
					syncFileAdapter.setEdit(true);
					syncFileAdapter.selectAll(false);
					//弹出底部对话框
					bottomDialog.showDialog(new BottomDialog2.OnClickListener() {
						@Override
						public void onPopItemClick(int index) {
							// 得到选择的录音文件
							selectList = syncFileAdapter.getSelectList();
							if (selectList.size() == 0) {
								Tool.showToast(getActivity(), getString(R.string.please_select_file));
								return;
							}
							Logger.error(TAG, "onPopItemClick: " + selectList.size());
							// 0为第一个，1为第二个...
							if(index==1){
								deleteAllFile(getString(R.string.delete_select_file));
							}
						}
					}, true);
				}
				break;
			case R.id.searchFile:
				//手动搜索
				if (syncBeanList.size() > 0) {
					setListColor(true);
					toSearch();
				}
				break;
			case R.id.tv_all:
				//按钮状态，全选
				if (syncFileAdapter.isAll()) {
					syncFileAdapter.setAll(false);
					syncFileAdapter.selectAll(false);
				} else {
					syncFileAdapter.setAll(true);
					syncFileAdapter.selectAll(true);
				}
				break;
			case R.id.tv_cancel:
				//取消编辑状态
				syncFileAdapter.setEdit(false);
				syncFileAdapter.selectAll(false);
				break;
		}

	}


	// 转为搜索状态
	private void toSearch() {
		if (!isSearch) {
			isSearch = true;
			titleLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			searchEdit.setText("");
			searchEdit.setFocusable(true);
			searchEdit.setFocusableInTouchMode(true);
			searchEdit.requestFocus();
			// The keyboard is toggled 200 ms later on the timer's background thread, after the
			// focus request above.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, 200);
		}
	}

	//取消搜索
	public boolean cancelSearch() {
		if (isSearch) {
			isSearch = false;
			titleLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			// Clearing the text fires onTextChanged with an empty string, which reloads the full
			// list.
			searchEdit.setText("");
			setListColor(false);
			closeSoftInput();
			return true;
		} else {
			return false;
		}
	}

	//显示或隐藏recordView
	private void setListColor(boolean isWhite){
		if(isWhite){
			recordView.setVisibility(View.VISIBLE);
		}else{
			recordView.setVisibility(View.GONE);
		}
	}

	//关闭输入法
	public void closeSoftInput() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);// 强制关闭软键盘
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// 搜索状态下输入框为空时拦截列表触摸
		if (isSearch) {
			String search = searchEdit.getText().toString();
			// While searching with an empty box, touches on the list are consumed, so it cannot be
			// scrolled or tapped.
			if (search.equals("")) {
				return true;
			}
		}
		return false;
	}

	//删除所有
	private void deleteAllFile(String deleteMessage) {
		// Asks for confirmation only when something is selected; otherwise nothing happens.
		if (selectList != null && selectList.size() > 0) {
			messageShowDialog.showDialog(deleteMessage, getString(R.string.tv_tips), new MessageShowDialog.ClickCallBack() {
				@Override
				public void doSure() {
					deleteLocalFile();
				}

				@Override
				public void doCancel() {
				}
			});
		}
	}

	/**
	 * 删除本地文件
	 */
	private void deleteLocalFile() {
		for (SyncBean syncBean : selectList) {
			// Audio and .pcm files are deleted only for synced items; transcript files are deleted
			// for any transcribed item.
			if(syncBean.isSync()){
				FileUtils.deleteFile(syncBean.getFilePath());
				FileUtils.deleteFile(PlusConstant.mLocalAudioPath+"/"+syncBean.getFileName()+".pcm");
			}
			if (syncBean.isTransfer()) {
				//删除转写结果和json文件
				FileUtils.deleteFile(syncBean.getResultPath());
				FileUtils.deleteFile(syncBean.getJsonPath());
			}
			deleteInfo(syncBean.getFileName(), true);
		}
		// The success toast is shown without checking the result of each delete call.
		Toast.makeText(getActivity(), getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
		refreshSync();
	}

	/**
	 * 录音删除，清除与之关联的定位信息
	 *
	 * @param fileName 录音文件名
	 */
	private void deleteInfo(final String fileName, boolean isAll) {
		final String localfile = PlusConstant.LOCAL_OTG_PATH + "/audioInfo.txt";
		final String info = FileUtils.readTxtContent(localfile);
		// 如果是批量删除且全部删除，则删除本地定位信息文件
		if (isAll && selectList.size() == syncBeanList.size()) {
			FileUtils.deleteFile(localfile);
		} else {
			// The file is read and rewritten on the calling thread, so each deletion of a batch
			// starts from the file as the one before left it.
			new Thread() {
				@Override
				public void run() {
					super.run();
					// Lines look like "<name>.wav=<info>"; for "a.wav=x\nb.wav=y\n" and fileName
					// "a", the first matching line and its newline are cut, leaving "b.wav=y\n".
					if (!TextUtils.isEmpty(info) && info.contains("\n")) {
						String[] split = info.split("\n");
						for (String s : split) {
							String name = s.split("=")[0];
							Logger.info(TAG, "deleteAllFile: 文件定位信息地址" + s + "==" + name);
							if (name.equals(fileName + ".wav")) {
								Logger.error(TAG, "deleteAllFile: 删除位置信息" + fileName);
								String newStrInfo = info.replace(s + "\n", "");
								Logger.error(TAG, "deleteInfo: " + newStrInfo);
								FileUtils.writeText(localfile, newStrInfo);
								break;
							}
						}
					}
				}
			}.run();
		}
	}

	/**
	 * 根据输入框的值更新UI
	 *
	 * @param search 输入框的值
	 */
	private void updateListUI(String search) {
		// Matching is against the full loaded list, not the list on screen.
		List<SyncBean> searchList = new ArrayList<>();
		//如果输入框为空，刷新列表
		if (TextUtils.isEmpty(search)) {
			refreshSync();
		} else {
			for (SyncBean syncBean : syncBeanList) {
				String fileName = syncBean.getFileName();
				String result = syncBean.getContent();
				// An item matches on its name, its transcript text, its pinyin initials as given
				// or in either case, or its full pinyin.
				if (fileName.contains(search) || (!TextUtils.isEmpty(result) && result.contains(search)) ||
						PinyinUtils.getFirstSpell(fileName).contains(search) ||
						PinyinUtils.getFirstSpell(fileName).toLowerCase().contains(search) ||
						PinyinUtils.getFirstSpell(fileName).toUpperCase().contains(search) ||
						PinyinUtils.getPingYin(fileName).contains(search)) {
					searchList.add(syncBean);
				}
			}
			Logger.error(TAG, "updateListUI: 刷新界面");
			if (searchList.size() > 0) {
				fileList.setVisibility(View.VISIBLE);
				noFile.setVisibility(View.GONE);
				syncFileAdapter.setUiSync(searchList, search);
			} else {
				fileList.setVisibility(View.GONE);
				noFile.setVisibility(View.VISIBLE);
				// The empty view is reused for "no results"; its text stays changed until
				// something else sets it.
				noFile.setText(R.string.no_search_file);
			}

		}
	}

	@Override
	public void updateTop(boolean isEdit) {
		Logger.error(TAG, "updateTop:===== " + isEdit);
		if (isEdit) {
			editFile.setVisibility(View.GONE);
			tvCancel.setVisibility(View.VISIBLE);
			tvAll.setVisibility(View.VISIBLE);
			tvAll.setText(getString(R.string.tv_all));
			searchFile.setVisibility(View.GONE);
		} else {
			editFile.setVisibility(View.VISIBLE);
			tvCancel.setVisibility(View.GONE);
			tvAll.setVisibility(View.GONE);
			searchFile.setVisibility(View.VISIBLE);
			// Leaving edit mode also closes the bottom action dialog.
			bottomDialog.dismissDialog();
			if (syncBeanList.size()==0){
				fileList.setVisibility(View.GONE);
				noFile.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void selectAll(boolean isAll) {
		if (isAll) {
			tvAll.setText(getString(R.string.tv_none));
		} else {
			tvAll.setText(getString(R.string.tv_all));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Search and edit mode are both reset whenever the fragment pauses.
		cancelSearch();
		if (syncFileAdapter.isEdit()) {
			syncFileAdapter.setEdit(false);
			syncFileAdapter.selectAll(false);
		}
		bottomDialog.dismissDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbinder.unbind();
		// Pairs with initReceiver and the register call in onCreateView; both must run once per
		// view creation.
		getActivity().unregisterReceiver(mReceiver);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Reloads the list whenever a "file written" broadcast arrives.
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.caltadex.philips.vtr5103.WRITE_FILE_END")) {
				refreshSync();
			}
		}
	}
}
