/*
 * Four static lists buffer events by kind; each add tags the event's type and then appends it
 * under that list's lock. submitOcr and submitManual move a list's events into one batch. They
 * hand the batch to a single daemon thread, which posts its JSON through the network client. That
 * executor has one thread, so batches are sent in the order they were submitted.
 */
package com.lorritor.ulog;

import com.google.gson.Gson;
import com.lorritor.LivenessNetworkClient;
import com.lorritor.module.LogBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the log events of the steps until they are sent.
 */
public class LogEngine {
    static final List<LogBean.BodyBean> ocrLogs = new ArrayList<>();
    static final List<LogBean.BodyBean> manualLogs = new ArrayList<>();
    static final List<LogBean.BodyBean> liveLogs = new ArrayList<>();
    static final List<LogBean.BodyBean> confirmLogs = new ArrayList<>();
    /**
     * A daemon thread, so a pending send doesn't keep the process alive.
     */
    private static final Executor sender = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "LogEngine");
        thread.setDaemon(true);
        return thread;
    });

    private static void add(List<LogBean.BodyBean> logs, LogBean.BodyBean bean, String type) {
        bean.type = type;
        // Locks on the list itself, the same lock submit takes, so adding and draining can happen
        // on different threads.
        synchronized (logs) {
            logs.add(bean);
        }
    }

    public static void addLiveLog(LogBean.BodyBean bean, int type) {
        add(liveLogs, bean, String.valueOf(type));
    }

    public static void addOcrLog(LogBean.BodyBean bean, boolean isFront) {
        add(ocrLogs, bean, isFront ? "front" : "back");
    }

    public static void addOcrLog(LogBean.BodyBean bean, int type, boolean isFront) {
        // The type joins the side and the number; type 2 on the back gives "back2".
        add(ocrLogs, bean, (isFront ? "front" : "back") + type);
    }

    public static void addOcrLog(LogBean.BodyBean bean, boolean once, boolean isFront) {
        add(ocrLogs, bean, isFront ? "front" : "back");
    }

    public static void addManualLog(LogBean.BodyBean bean, int type) {
        add(manualLogs, bean, String.valueOf(type));
    }

    public static void addConfirmLog(LogBean.BodyBean bean, boolean finish) {
        add(confirmLogs, bean, finish ? "finish" : "init");
    }

    public static void clockOCR(HashMap<String, Object> map) {
        LogBean.BodyBean bean = LogBeanFactory.getBodyBean("clockOCR", LogEnum.LogLevel.I);
        for (String key : map.keySet()) {
            // String.valueOf turns a null value into "null" instead of failing.
            bean.params.put(key, String.valueOf(map.get(key)));
        }
        add(ocrLogs, bean, "clock");
    }

    public static void submitOcr() {
        submit(ocrLogs);
    }

    public static void submitManual() {
        submit(manualLogs);
    }

    /** Sends the kept events on a background thread and forgets them. */
    private static void submit(List<LogBean.BodyBean> logs) {
        final LogBean batch = new LogBean();
        synchronized (logs) {
            // An empty list sends nothing. The list is cleared under the same lock as the copy, so
            // events added later go into the next batch.
            if (logs.isEmpty()) {
                return;
            }
            batch.body.addAll(logs);
            logs.clear();
        }
        sender.execute(() -> LivenessNetworkClient.INSTANCE.submitLog(new Gson().toJson(batch)));
    }
}
