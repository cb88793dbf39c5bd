package cn.com.garvilor.asyncevent;

import cn.com.garvilor.param.ResultStatusCurrent;

/**
 * Receives the result of a background event, on the main thread.
 */
public interface InitDataResultListener {
    /**
     * Called once per execute(). A code of 0 is success and -1 means no answer; the message may be
     * null.
     */
    void asyncInitDataResultListener(ResultStatusCurrent resultStatusCurrent);
}
