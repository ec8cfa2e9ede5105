/*
 * Collects the message types passed over the default EventBus, plus a helper that posts them.
 * sendMsg accepts any object, and subscribers pick up a message by its nested class, so each
 * nested class works as its own channel. Every class is a plain holder with public fields. Its
 * constructors fill only some of those fields and leave the rest at Java defaults, so a receiver
 * must know which constructor the sender used to know which fields mean anything.
 */
package com.caltadex.philips.vtr5103.bean;

import android.bluetooth.BluetoothDevice;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class Event {

    /**
     * *************************************************************************************************************
     *             通用事件
     * *************************************************************************************************************
     */
    public static void sendMsg(Object msg){
        // With the default bus settings, subscribers registered for the object's class and its
        // supertypes run before this returns, unless they declare a thread mode other than
        // posting.
        EventBus.getDefault().post(msg);
    }

    /**
     * *************************************************************************************************************
     *                                                      事件的具体呈现
     * *************************************************************************************************************
     */

    public static class EventScanBt{
        public String name;
        public String mac;

        public EventScanBt(String name, String mac) {
            this.name = name;
            this.mac = mac;
        }
    }

    public static class EventConnectBt{
        /**
         * -1 marks the status as unset; the BleDevice constructor keeps it at -1 and fills only
         * device.
         */
        public int status = -1;
        public BluetoothDevice bleDevice;
        public BleDevice device;

        public EventConnectBt(int status) {
            this.status = status;
        }

        public EventConnectBt(int status, BluetoothDevice bleDevice) {
            this.bleDevice = bleDevice;
            this.status = status;
        }

        public EventConnectBt(BleDevice device) {
            this.device = device;
        }
    }

    /**
     * Three payload shapes share this class: text alone, text with an ascii form and a type, or
     * raw bytes with a type. Any field the chosen constructor does not set stays null or 0.
     */
    public static class EventSendMsg{
        public String ascii;
        public String msg;
        public int type;
        public byte[] data;


        public EventSendMsg(String msg) {
            this.msg = msg;
        }

        public EventSendMsg(int type, String ascii, String msg) {
            this.type = type;
            this.ascii = ascii;
            this.msg = msg;
        }

        public EventSendMsg(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    public static class EventSyncUiMsg{
        public boolean isEnd;
        public long point;

        public EventSyncUiMsg(long point, boolean isEnd) {
            this.point = point;
            this.isEnd = isEnd;
        }
    }

    /**
     * what selects the meaning. The text constructor leaves pro at 0, the progress constructor
     * leaves msg null, and neither constructor sets fileName.
     */
    public static class RecSendMsg{
        public int what;
        public String msg;
        public float pro;
        public String fileName;

        public RecSendMsg(int what, String msg) {
            this.what = what;
            this.msg = msg;
        }

        public RecSendMsg(int what, float pro) {
            this.what = what;
            this.pro = pro;
        }
    }

    public static class SendBtMsg{
        /**
         * -1 means unset; the device and text constructors leave it at -1.
         */
        public int status = -1;
        public String msg;
        public BluetoothDevice device = null;

        public SendBtMsg(int status) {
            this.status = status;
        }

        public SendBtMsg(BluetoothDevice device) {
            this.device = device;
        }

        public SendBtMsg(String msg) {
            this.msg = msg;
        }
    }

    public static class RecordEvent{
        public String recMsg;
        public String info;

        public RecordEvent(String recMsg) {
            this.recMsg = recMsg;
        }

        public RecordEvent(String recMsg, String info) {
            this.recMsg = recMsg;
            this.info = info;
        }
    }

    /**
     * status names the recorder action, and the constructor used decides which payload is filled.
     * The payload is raw audio bytes, a result string, a piece number with a translation file and
     * a language, a list of timed Lyrics, or an integer progress.
     */
    public static class RecTranEvent{
        public RecorderActions status;
        public String result;
        public String tranFile;
        public int lang;
        public ArrayList<Lyrics> mList;
        public byte[] data;
        public int pro;
        public int pNum;

        public RecTranEvent(RecorderActions status) {
            this.status = status;
        }

        public RecTranEvent(RecorderActions status, byte[] data) {
            this.status = status;
            this.data = data;
        }

        public RecTranEvent(RecorderActions status, String result) {
            this.status = status;
            this.result = result;
        }

        /**
         * This constructor fills pNum; only the two-argument int constructor below sets pro.
         */
        public RecTranEvent(RecorderActions status, int pNum, String tranFile, int lang) {
            this.status = status;
            this.pNum = pNum;
            this.tranFile = tranFile;
            this.lang = lang;
        }

        public RecTranEvent(RecorderActions status, ArrayList<Lyrics> mList) {
            this.status = status;
            this.mList = mList;
        }

        public RecTranEvent(RecorderActions status, int pro) {
            this.status = status;
            this.pro = pro;
        }
    }

    /**
     * The array is stored, not copied, so later changes by the sender are seen by receivers.
     */
    public static class upRecData{
        public byte[] data;

        public upRecData(byte[] data) {
            this.data = data;
        }
    }
}
