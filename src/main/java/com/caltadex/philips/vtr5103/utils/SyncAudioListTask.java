/*
 * Builds a list of recordings from the .wav files in one directory and posts it to a Handler from
 * the background thread. Each SyncBean gets the file's modification time, duration, a city taken
 * from an info text file, and, when matching files exist, transcription text and parsed lyrics.
 * The list is sorted by time and sent as the message object under the caller's what code, so the
 * receiving Handler gets the result and onPostExecute does nothing with it.
 */
package com.caltadex.philips.vtr5103.utils;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.zlm.hp.audio.utils.AudioUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SyncAudioListTask extends AsyncTask<Void,Void,String> {

    private static final String TAG = "SyncAudioListTask";
    private Handler mHandler;
    private int what;
    private String filePath;
    private String[] infoStr;

    /**
     * The handler and what code given here carry the result; filePath is the directory scanned.
     */
    public  SyncAudioListTask(Handler mHandler,String filePath,int what){
        this.mHandler=mHandler;
        this.what=what;
        this.filePath=filePath;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // The local audio directory reads audioInfo.txt and any other path reads syncInfo.txt,
        // both under the OTG path.
        String text=filePath.equals(PlusConstant.mLocalAudioPath) ? FileUtils.readTxtContent(PlusConstant.LOCAL_OTG_PATH +"/audioInfo.txt") : FileUtils.readTxtContent(PlusConstant.LOCAL_OTG_PATH +"/syncInfo.txt");
        Logger.info(TAG, "doInBackground: "+text);
        // Text with no newline, even one matching line, leaves infoStr null, so no bean gets a
        // city.
        if(text.contains("\n")){
            infoStr=text.split("\n");
            Logger.info(TAG, "doInBackground: "+infoStr.length);
        }

        List<SyncBean> list=new ArrayList<>();
        File file=new File(filePath);
        // When the path is not a directory, the empty list is still posted below.
        if(file.isDirectory()&&file.exists()){
            File[] files=file.listFiles(new FileFilter(){
                @Override
                public boolean accept(File pathname) {
                    // The extension check ignores case, so ".wav" and ".Wav" both pass.
                    return pathname.isFile() && pathname.getName().toUpperCase().endsWith(".WAV");
                }
            });

            if(files!=null&&files.length>0){
                for (File file1:files) {
                    SyncBean syncBean=new SyncBean();
                    syncBean.setSync(true);
                    // Every field is fixed-width and zero-padded, so comparing these strings
                    // orders by time to the second, which the sort below relies on.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(file1.lastModified());
                    syncBean.setFileCreateTime(formatter.format(calendar.getTime()));
                    syncBean.setFilePath(file1.getPath());
                    long duration =AudioUtil.getAudioFileReaderByFilePath(file1.getPath()).read(file1).getDuration();
                    // Fall back to MediaPlayer when the reader cannot determine the duration
                    if (duration==0){
                        MediaPlayer  mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setDataSource(file1.getPath());
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            Logger.info(TAG, "initPlayer: 播放异常"+e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        // The player is released right after the duration is read, so nothing is
                        // left open per file.
                        duration=mediaPlayer.getDuration();
                        mediaPlayer.release();
                    }
                    syncBean.setFileLongTime(Tool.toPlayTime(duration));
                    String filename=file1.getName();
                    if(infoStr!=null){
                        // The loop does not stop at a match, so a later matching line overrides an
                        // earlier city.
                        for (String info:infoStr) {
                            // A line matches when its name before '=' is this file's whole name,
                            // so "a.wav" does not take the line of "ba.wav"; the city is the text
                            // after the last '=', e.g. "a.wav=X" gives "X".
                            if(info.startsWith(filename+"=")){
                                Logger.info(TAG, "doInBackground: 文件定位信息地址"+info);
                                if(info.contains("=")){
                                    String[] adds=info.split("=");
                                    syncBean.setCity(adds[adds.length-1]);
                                    Logger.info(TAG, "doInBackground: 添加位置信息");
                                }
                            }
                        }
                    }
                    // Only the text after the last dot is cut, e.g. "rec.01.wav" becomes "rec.01".
                    filename=filename.substring(0,filename.lastIndexOf("."));
                    syncBean.setFileName(filename);
                    // The directory constant is joined to the name directly, so it must end with a
                    // separator; the same holds for the JSON path.
                    File resultfile=new File(PlusConstant.mResultPath+filename+".txt");
                    if(resultfile.exists()){
                        // A bean is marked transferred only when its result file exists, and the
                        // file's text becomes its content.
                        syncBean.setTransfer(true);
                        syncBean.setResultPath(resultfile.getPath());
                        syncBean.setContent(FileUtils.readTxtContent(resultfile.getPath()));
                    }
                    syncBean.setCheck(false);
                    File jsonfile=new File(PlusConstant.mJsonPath+filename+".txt");
                    if(jsonfile.exists()){
                        syncBean.setJsonPath(jsonfile.getPath());
                        String jsontext=FileUtils.readTxtContent(jsonfile.getPath());
                        Logger.info(TAG, "doInBackground--> text:"+jsontext);
                        // The JSON text is parsed into a list of Lyrics entries through a
                        // TypeToken, which keeps the generic element type.
                        syncBean.setLyricsList(new Gson().fromJson(jsontext,new TypeToken<List<Lyrics>>(){}.getType()));
                    }
                    list.add(syncBean);
                }
            }

            if(list.size()>0){
                // Newest first
                Collections.sort(list, new Comparator<SyncBean>() {
                    @Override
                    public int compare(SyncBean o1, SyncBean o2) {
                        // Arguments are swapped, so later times come first.
                        return o2.getFileCreateTime().compareTo(o1.getFileCreateTime());
                    }
                });
            }
        }
        Logger.info("alen","获取完成...."+list.size());
        Message msg=new Message();
        msg.what=what;
        // The list object goes to the receiver as is; this task keeps no reference after sending.
        msg.obj=list;
        mHandler.sendMessage(msg);
        // The return value only reaches onPostExecute, which does not use it.
        return "";
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
