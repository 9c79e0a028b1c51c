/*
 * Hands each chat message to background threads. putMsg adds the message to a shared MsgQueue, one
 * store thread saves every message through ChatDBStore, and a group send thread and a single send
 * thread pass outgoing messages to ChatSender. The queue and threads are created on first use and
 * share the isRunning flag, which stop clears.
 */
package com.selvolor.chat;

import android.text.TextUtils;

import java.util.LinkedList;

class ChatAction {
    private MsgQueue mQueue;
    private final ChatDBStore mDBStore;
    private final ChatSender mSender;

    private SendThread mGroupThread;
    private SendThread mSingleThread;
    /**
     * Read by every worker loop. A loop sees stop's change only after its current take and its
     * save or send return.
     */
    private boolean isRunning;

    ChatAction(ChatDBStore db, ChatSender sender) {
        mDBStore = db;
        mSender = sender;
    }

    void stop() {
        isRunning = false;
    }

    /**
     * Synchronized so concurrent first calls create one queue, one store thread and at most one
     * send thread of each kind. The send thread for a kind starts with the first isSend message of
     * that kind, even one that MsgQueue does not put on a send list.
     */
    synchronized void putMsg(ChatMsg record) {
        if (mQueue == null) {
            isRunning = true;
            mQueue = new MsgQueue();
            StoreThread thread = new StoreThread(mQueue);
            thread.start();
        }

        if (record.isSend) {
            if (record.isGroup) {
                if (mGroupThread == null) {
                    mGroupThread = new SendThread(mQueue, true);
                    mGroupThread.start();
                }
            } else {
                if (mSingleThread == null) {
                    mSingleThread = new SendThread(mQueue, false);
                    mSingleThread.start();
                }
            }
        }

        mQueue.put(record);
    }

    private class StoreThread extends MsgThread {

        StoreThread(MsgQueue queue) {
            super(queue);
        }

        public void run() {
            // Exceptions, including interrupts and save failures, are swallowed, so one bad
            // message does not stop the loop (a failed send is reported as such).
            while (isRunning) {
                try {
                    ChatMsg record = mQueue.takeStoreMsg();
                    mDBStore.save(record);
                } catch (Exception e) {
                }

            }
        }
    }

    private class SendThread extends MsgThread {
        private final boolean isGroup;

        SendThread(MsgQueue queue, boolean isGroup) {
            super(queue);
            this.isGroup = isGroup;
        }

        public void run() {
            while (isRunning) {
                ChatMsg record = null;
                try {
                    record = isGroup ? mQueue.takeGroupSendMsg() : mQueue.takeSingleSendMsg();
                    mSender.send(record);
                } catch (Exception e) {
                    if (record != null) mSender.onSendResult(isGroup, record.id, IChatKey.SEND_STATUS_FAIL); // not sent: failed
                }

            }
        }
    }

    private class MsgThread extends Thread {
        /**
         * Same queue object as ChatAction.mQueue; the run methods resolve mQueue to this inherited
         * field.
         */
        MsgQueue mQueue;

        MsgThread(MsgQueue queue) {
            mQueue = queue;
        }
    }

    /**
     * Three FIFO lists guarded by this object's monitor. Every message joins the store list, and
     * some also join a send list.
     */
    private class MsgQueue {
        private final LinkedList<ChatMsg> gMsgSendList = new LinkedList();
        private final LinkedList<ChatMsg> sMsgSendList = new LinkedList();
        private final LinkedList<ChatMsg> mMsgStoreList = new LinkedList();

        public synchronized void put(ChatMsg record) {

            mMsgStoreList.add(record);
            // Example: an isSend group record with null updateCol goes to the store and group
            // lists. The same record with updateCol set to anything other than resend is only
            // stored.
            if (record.isSend && (TextUtils.isEmpty(record.updateCol)
                    || "resend".equals(record.updateCol))) {
                if (record.isGroup) {
                    gMsgSendList.add(record);
                } else {
                    sMsgSendList.add(record);
                }
            }
            // notifyAll wakes every waiting taker. Each one rechecks its own list in its while
            // loop and waits again if that list is still empty.
            notifyAll();
        }

        synchronized ChatMsg takeGroupSendMsg() throws InterruptedException {
            while (gMsgSendList.size() <= 0) {
                wait();
            }

            return gMsgSendList.removeFirst();
        }

        synchronized ChatMsg takeSingleSendMsg() throws InterruptedException {
            while (sMsgSendList.size() <= 0) {
                wait();
            }

            return sMsgSendList.removeFirst();
        }

        synchronized ChatMsg takeStoreMsg() throws InterruptedException {
            while (mMsgStoreList.size() <= 0) {
                wait();
            }

            return mMsgStoreList.removeFirst();
        }
    }
}
