package com.caltadex.philips.vtr5103.utils.ble;

import java.nio.charset.Charset;

/**
 * 录音笔蓝牙协议：指令是纯 ASCII 文本 "APP&命令[&参数]"，不加帧头帧尾，
 * 和设备回复 "MCU&..." 的格式一致。
 */
public class AppProtocol {

    private static final Charset ASCII = Charset.forName("US-ASCII");

    /**
     * 指令文本转成写入特征值的字节
     */
    public static byte[] sendBtMsg(String cmd) {
        return cmd.getBytes(ASCII);
    }
}
