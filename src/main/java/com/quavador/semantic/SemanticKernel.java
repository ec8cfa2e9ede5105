/*
 * Runs a local semantic engine on the kernel's message-loop thread and reports its results to a
 * SemanticKernelListener. Message type 1 creates the engine from a LocalSemanticConfig and reports
 * onInit. Type 2 passes text to the engine, type 8 forwards an AIError to onError, and type 7
 * destroys the engine and ends the loop. An init message must come before text, because text is
 * dropped while the engine is null. Engine output comes back through ResultCallback, which turns
 * type-0 byte payloads into AIResult objects for onResults.
 */
package com.quavador.semantic;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.Log;
import com.quavador.config.LocalSemanticConfig;
import com.quavador.kernel.Semantic;
import com.quavador.lite.BaseKernel;
import com.quavador.listener.SemanticKernelListener;
import com.quavador.message.KernelMessage;

import org.json.JSONObject;

/**
 * 语义类
 *
 */
public final class SemanticKernel extends BaseKernel {

    private Semantic semantic;
    private ResultCallback semanticCallback;
    private SemanticKernelListener listener;

    /**
     * 构造函数
     *
     * @param listener 语义结果监听器
     */
    public SemanticKernel(SemanticKernelListener listener) {
        super("SemanticKernel", listener);
        this.listener = listener;
    }

    /**
     * Needs the engine already created by a type-1 message. A negative start code is not thrown;
     * it is queued as a type-8 message with code 70902, so the loop delivers it to onError.
     */
    protected final int initEngine(String config) {
        int ret = semantic.start(config);
        Log.d("SemanticKernel", "ret:" + ret);
        if (ret < 0) {
            AIError error = new AIError(70902,
                    "\u65e0\u6cd5\u542f\u52a8\u5f15\u64ce!");
            queue.put(new KernelMessage(8,
                    error));
        }
        return ret;
    }

    @Override
    public final void run() {
        super.run();
        while (true) {
            KernelMessage message = takeMessage();
            // A null message returns straight away, without destroying the engine or calling
            // releaseThread.
            if (message == null) {
                return;
            }
            boolean quit = false;
            // 1: 初始化, 2: 输入文本, 7: 释放, 8: 错误
            switch (message.type) {
                case 1:
                    semantic = new Semantic();
                    LocalSemanticConfig semanticConfig = (LocalSemanticConfig) message.payload;
                    // Stays -1 for a null config or a failed init, so onInit gets -1 in both
                    // failure cases and 0 only on success.
                    int ret = -1;
                    if (semanticConfig != null) {
                        String config = semanticConfig.toJson().toString();
                        Log.d("SemanticKernel", "config: " + config);
                        semanticCallback = new ResultCallback();
                        // The engine returns a long handle, and 0L counts as failure.
                        if (semantic.init(config, semanticCallback) == 0L) {
                            Log.e("SemanticKernel", "\u5f15\u64ce\u521d\u59cb\u5316\u5931\u8d25,\u8bf7\u68c0\u67e5\u8d44\u6e90\u6587\u4ef6\u662f\u5426\u5728\u6307\u5b9a\u8def\u5f84\u4e0b\uff01");
                        } else {
                            Log.d("SemanticKernel", "\u5f15\u64ce\u521d\u59cb\u5316\u6210\u529f");
                            ret = 0;
                        }
                    } else {
                        Log.e("SemanticKernel", "config == null");
                    }
                    Log.d("SemanticKernel", "initSemantic: " + ret);
                    listener.onInit(ret);
                    break;
                case 8:
                    listener.onError((AIError) message.payload);
                    break;
                case 2:
                    if (semantic != null) {
                        // The return code of start is ignored here, so failures on text input are
                        // not reported.
                        semantic.start((String) message.payload);
                    }
                    break;
                case 7:
                    if (semantic != null) {
                        semantic.destroy();
                        semantic = null;
                    }
                    if (semanticCallback != null) {
                        semanticCallback = null;
                    }
                    // The flag makes the loop break only after the switch, so releaseThread runs
                    // once, after the engine is destroyed.
                    quit = true;
                    break;
                default:
                    break;
            }
            if (quit) {
                releaseThread();
                break;
            }
        }
    }

    final class ResultCallback implements Semantic.semantic_callback {

        ResultCallback() {
        }

        @Override
        public final int run(int type, byte[] data, int length) {
            // Copies only the first length bytes; a length larger than data would make arraycopy
            // throw.
            byte[] resultData = new byte[length];
            System.arraycopy(data, 0, resultData, 0, length);
            if (type == 0) {
                // Decodes the bytes with the platform default charset.
                String jsonResult = new String(resultData);
                Log.d("SemanticKernel", "LOCAL.SEMANTIC.RESULT: " + jsonResult);
                AIResult r = new AIResult();
                r.setResultType(0);
                r.setTimestamp(System.currentTimeMillis());
                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);
                    r.setResultObject(jsonResult);
                    // For example, {"eof":1} marks the result as last and {"eof":0} does not;
                    // without an eof key, setLast is not called.
                    if (jsonObject.has("eof")) {
                        r.setLast(jsonObject.optInt("eof", 1) == 1);
                    }
                    if (listener != null) {
                        listener.onResults(r);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    r.setResultObject("{}");
                    if (listener != null) {
                        listener.onResults(r);
                    }
                }
            }
            return 0;
        }
    }

}
