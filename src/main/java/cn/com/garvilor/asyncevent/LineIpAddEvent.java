package cn.com.garvilor.asyncevent;

import android.content.Context;

import cn.com.garvilor.line.view.LineData;
import cn.com.garvilor.param.AstarConstants;
import cn.com.garvilor.param.ResultStatusCurrent;

/**
 * Asks the server to allow the caller's IP on the nodes at a domain. The result carries the line
 * it was run for (may be null), whether it succeeded or not.
 */
public class LineIpAddEvent extends BaseAsyncEvent {

    /**
     * This is kept per event object. A second execute() before the first answer replaces it, so
     * both results carry the later line.
     */
    private LineData line;

    public LineIpAddEvent(Context ctx) {
        super(ctx, AstarConstants.LINE_IP_EVENT);
    }

    public void execute(String domain, LineData line) {
        this.line = line;
        post("api/lineIpAdd", params("domain", domain));
    }

    @Override
    protected void deliver(ResultStatusCurrent result) {
        // This is set on failures too, so the caller can tell which row the answer belongs to.
        result.setLineData(line);
        super.deliver(result);
    }
}
