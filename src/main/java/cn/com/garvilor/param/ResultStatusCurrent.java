package cn.com.garvilor.param;

import cn.com.garvilor.line.view.LineData;

/**
 * Result of a background event: code 0 is success, msg the server's (or the network) message,
 * type one of the AstarConstants event types, lineData the line a line event was run for.
 */
public class ResultStatusCurrent {

    /**
     * These boxed fields stay null until set, so unboxing getCode() or getType() of a result never
     * given them throws a NullPointerException.
     */
    private Integer code;
    private String msg;
    private Integer type;
    private LineData lineData;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public LineData getLineData() {
        return lineData;
    }

    public void setLineData(LineData lineData) {
        this.lineData = lineData;
    }
}
