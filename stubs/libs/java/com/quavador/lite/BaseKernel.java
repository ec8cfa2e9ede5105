package com.quavador.lite;

import com.quavador.message.KernelMessage;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Replacement for the speech SDK's kernel thread base (the SDK is not served): a named thread with
 * a message queue that the kernel's run loop takes from. Nothing in the app starts a kernel.
 */
public class BaseKernel extends Thread {

    protected final MessageQueue queue = new MessageQueue();

    public BaseKernel(String name, Object listener) {
        super(name);
    }

    /** Blocks for the next message; null if the thread is interrupted. */
    protected final KernelMessage takeMessage() {
        try {
            return queue.messages.take();
        } catch (InterruptedException e) {
            return null;
        }
    }

    protected final void releaseThread() {
        queue.messages.clear();
    }

    public static final class MessageQueue {
        private final LinkedBlockingQueue<KernelMessage> messages = new LinkedBlockingQueue<>();

        public void put(KernelMessage message) {
            messages.offer(message);
        }
    }
}
