/*
 * Runs one background thread, started by the first getInstance call, that blocks on a priority
 * queue of pooled Message objects and passes each one to the receivers registered for its type.
 * Senders on any thread call post or one of its aliases, which only enqueue. For each live
 * receiver, the pump schedules a Task on the application's main handler, and that Task calls
 * onReceiveMessage. Receivers are held weakly in one list per Message.Type ordinal, and these
 * lists are changed and walked only under the pump's monitor.
 */
package cn.brivovia.gamemanagerhd.message;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.handler.CallbackHandler;
import cn.brivovia.gamemanagerhd.handler.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 消息泵，在独立线程上按优先级取出消息，并分发给以弱引用保存的接收器。
 * T only names the data type a caller casts the pump to (DownloadTaskHelper); the pump ignores it.
 */
public class MessagePump<T> extends Thread {
    /**
     * Created lazily by getInstance; building it also starts the thread.
     */
    private static MessagePump instance = null;
    
    /**
     * Receiver callbacks run through this handler, not on the pump thread.
     */
    private CallbackHandler taskRunner = BrivoViaClientApplication.getInstance().getMainHandler();
    /**
     * 100 is only the initial capacity; the queue grows, so put never blocks.
     */
    private PriorityBlockingQueue<Message> queue = new PriorityBlockingQueue<Message>(100, new Comparator<Message>() {
        @Override
        public int compare(Message lhs, Message rhs) {
            int ret;
            // Smaller values come out first, so a message posted with priority 0 is taken before
            // one with the default 1.
            if (lhs.priority < rhs.priority)
                ret = -1;
            else if (lhs.priority > rhs.priority)
                ret = 1;
            else
                ret = 1;
            return ret;
        }
    });
    /**
     * One slot per Message.Type, indexed by ordinal, starting as null until the first addListener
     * for that type creates its list; nCopies fixes the size so set(ordinal) stays in range.
     */
    private List<List<WeakReference<MessageReceiver>>> listenersByType = new ArrayList<List<WeakReference<MessageReceiver>>>(Collections.nCopies(Message.Type.values().length, (List<WeakReference<MessageReceiver>>)null));

    private MessagePump() {
        this.start();
    }
    
    public static MessagePump getInstance() {
        if (instance == null) {
            synchronized (MessagePump.class) {
                if (instance == null) {
                    instance = new MessagePump();
                }
            }
        }
        return instance;
    }
    
    @Override
    public void run() {
        // The dispatch loop runs at the lowest thread priority and returns only when
        // DESTROY_MESSAGE_PUMP is taken.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        dispatchMessages();
    }

    public synchronized void addListener(Message.Type type, MessageReceiver receiver) {
        List<WeakReference<MessageReceiver>> listeners = listenersByType.get(type.ordinal());
        if (listeners == null) {
            listeners = new ArrayList<WeakReference<MessageReceiver>>();
            listenersByType.set(type.ordinal(), listeners);
        }
        // Adding the same receiver twice for one type has no effect, because matching is by
        // identity.
        int index = indexOfListener(receiver, listeners);
        if (index == -1) {
            listeners.add(new WeakReference<MessageReceiver>(receiver));
        }
    }

    /**
     * Returns the index of the reference whose referent is this exact object, or -1 when nothing
     * matches or the scan throws.
     */
    private int indexOfListener(MessageReceiver receiver, List<WeakReference<MessageReceiver>> listeners) {
        int ret = -1;
        try {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i).get() == receiver) {
                    ret = i;
                    break;
                }
            }
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Does nothing if the type has no list or the receiver is not in it.
     */
    public synchronized void removeListener(Message.Type type, MessageReceiver receiver) {
        List<WeakReference<MessageReceiver>> listeners = listenersByType.get(type.ordinal());
        if (listeners != null) {
            int index = indexOfListener(receiver, listeners);
            if (index != -1) {
                listeners.remove(index);
            }
        }
    }
    
    /**
     * Default priority 1 matches the value Message.reset gives pooled messages.
     */
    public void post(Message.Type type, Object data) {
        queue.put(Message.obtain(type, data, 1, null));
    }

    public void post(Message.Type type, Object data, int priority) {
        queue.put(Message.obtain(type, data, priority, null));
    }

    public void post(Message.Type type, Object data, int priority, Object extra) {
        queue.put(Message.obtain(type, data, priority, extra));
    }

    /**
     * sendMessage, postMessage, broadcast and sendWebViewMessage all just enqueue through post;
     * none of them delivers synchronously.
     */
    public void sendMessage(Message.Type type, Object data, int priority) {
        post(type, data, priority);
    }

    /**
     * The WebView (or any sender) travels as the message's extra.
     */
    public void sendMessage(Message.Type type, Object data, int priority, Object extra) {
        post(type, data, priority, extra);
    }

    public void sendWebViewMessage(Message.Type type, Object data, int priority, Object webView) {
        post(type, data, priority, webView);
    }

    public void postMessage(Message.Type type, Object data, int priority) {
        post(type, data, priority);
    }

    public void broadcast(Message.Type type, Object data, int priority) {
        post(type, data, priority);
    }

    public void registerReceiver(Message.Type type, MessageReceiver receiver) {
        addListener(type, receiver);
    }
    
    private void dispatchMessages() {
        while (true) {
            try {
                final Message message = queue.take();
                // This type stops the loop and ends the thread, and it is never delivered to
                // receivers.
                if (message.type == Message.Type.DESTROY_MESSAGE_PUMP) {
                    break;
                }
                // Receivers are added and removed on other threads under the same lock.
                synchronized (this) {
                    List<WeakReference<MessageReceiver>> listeners = listenersByType.get(message.type.ordinal());
                    if (listeners != null && listeners.size() > 0) {
                        // The count is set before any task is scheduled, so a fast task cannot
                        // reach zero early. Example: three entries with one cleared gives 3, then
                        // 2 after the cleared one; the second of the two tasks to finish recycles
                        // the message.
                        message.pendingReceivers.set(listeners.size());
                        for (int i = 0; i < listeners.size(); i++) {
                            final MessageReceiver receiver = listeners.get(i).get();
                            if (receiver == null) {
                                // 接收器已被回收，移除其弱引用
                                listeners.remove(i);
                                // Stepping back keeps the element that shifted into slot i from
                                // being skipped.
                                i--;
                                if (message.pendingReceivers.decrementAndGet() == 0) {
                                    message.recycle();
                                }
                                continue;
                            }
                            // All receivers share this message object, which is reset and reused
                            // after the last one finishes, so none may keep it after returning.
                            taskRunner.schedule(new Task() {
                                @Override
                                public void execute() {
                                    try {
                                        // A receiver's exception is printed and swallowed, so the
                                        // count still drops.
                                        receiver.onReceiveMessage(message);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (message.pendingReceivers.decrementAndGet() == 0) {
                                        message.recycle();
                                    }
                                }
                            });
                        }
                    } else {
                        // With no receivers, the message goes straight back to the pool.
                        message.recycle();
                    }
                }
            } catch (Exception e) {
                // Failures are printed and the loop goes on with the next message.
                e.printStackTrace();
            }
        }
    }
}
