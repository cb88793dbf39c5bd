/*
 * Holds one line's display values and connection settings, filled through setters, with unset
 * fields staying null. writeToParcel and the Parcel constructor carry every field except the two
 * drawables, in the same order. A copy passed between screens therefore needs img and drawable set
 * again before display. toJSONString writes a smaller set of the fields, some of them under
 * renamed keys.
 */
package cn.com.garvilor.line.view;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

/**
 * One row of the line list. It travels back to the main screen as a Parcelable; the two
 * drawables (flag and signal icon) are not parcelled.
 */
public class LineData implements Parcelable {

    private String id;
    private String name;
    /** flag drawable, from the asset named by imgStr */
    private Drawable img;
    private String imgStr;
    /** "VIP" for VIP lines, blank otherwise */
    private String sign;
    private String lineLevel;
    private String domain;
    private String port;
    private String password;
    private String encryption;
    private String node_type;
    private String uuid;
    private String stream;
    private String protocol;
    private String tls;
    /**
     * Boxed, so null stays distinct from 0; that is why it is parcelled with writeValue.
     */
    private Integer enable_choose;
    private String vless_real_port;
    private String split_http_port;
    private String ip;
    private String finger;
    private String xhttpRealPort;
    private String xhttpTlsPort;
    private String shortIds;
    private String xhttpRealServer;
    /** 1 when this is the current line */
    private Integer checked;
    /** 0 when the user's level does not allow this line */
    private Integer enable;
    /** latency level "0".."5" */
    private String tag;
    /** latency icon */
    private Drawable drawable;

    /**
     * Leaves every field null; rows are then filled through the setters.
     */
    public LineData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding, removing or moving a field in one
     * method but not the other shifts every later value. img and drawable are not read, so they
     * are null here.
     */
    protected LineData(Parcel in) {
        id = in.readString();
        name = in.readString();
        imgStr = in.readString();
        sign = in.readString();
        lineLevel = in.readString();
        domain = in.readString();
        port = in.readString();
        password = in.readString();
        encryption = in.readString();
        node_type = in.readString();
        uuid = in.readString();
        stream = in.readString();
        protocol = in.readString();
        tls = in.readString();
        // readValue with the Integer class loader returns the boxed value or null, matching
        // writeValue on the other side.
        enable_choose = (Integer) in.readValue(Integer.class.getClassLoader());
        vless_real_port = in.readString();
        split_http_port = in.readString();
        ip = in.readString();
        finger = in.readString();
        xhttpRealPort = in.readString();
        xhttpTlsPort = in.readString();
        shortIds = in.readString();
        xhttpRealServer = in.readString();
        // checked and enable come back the same way. They are null if they were never set on the
        // sender, and the adapter unboxes both.
        checked = (Integer) in.readValue(Integer.class.getClassLoader());
        enable = (Integer) in.readValue(Integer.class.getClassLoader());
        tag = in.readString();
    }

    /**
     * Strings go through writeString and the three Integers through writeValue, so null survives.
     * The drawables are left out because Drawable is not Parcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(imgStr);
        dest.writeString(sign);
        dest.writeString(lineLevel);
        dest.writeString(domain);
        dest.writeString(port);
        dest.writeString(password);
        dest.writeString(encryption);
        dest.writeString(node_type);
        dest.writeString(uuid);
        dest.writeString(stream);
        dest.writeString(protocol);
        dest.writeString(tls);
        dest.writeValue(enable_choose);
        dest.writeString(vless_real_port);
        dest.writeString(split_http_port);
        dest.writeString(ip);
        dest.writeString(finger);
        dest.writeString(xhttpRealPort);
        dest.writeString(xhttpTlsPort);
        dest.writeString(shortIds);
        dest.writeString(xhttpRealServer);
        dest.writeValue(checked);
        dest.writeValue(enable);
        dest.writeString(tag);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this public static field named CREATOR; the framework looks it up to
     * rebuild LineData objects and arrays of them.
     */
    public static final Creator<LineData> CREATOR = new Creator<LineData>() {
        @Override
        public LineData createFromParcel(Parcel in) {
            return new LineData(in);
        }

        @Override
        public LineData[] newArray(int size) {
            // Returns an array of null slots for the framework to fill.
            return new LineData[size];
        }
    };

    /**
     * The JSON stored as "currentLine": short keys d (domain), p (port) and pp (password), img is
     * the flag's asset name.
     */
    public String toJSONString() {
        // Leaves out sign, lineLevel, encryption, split_http_port, checked, enable, tag and both
        // drawables. Null fields are passed to put unchanged.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("img", imgStr);
        json.put("d", domain);
        json.put("p", port);
        json.put("pp", password);
        json.put("enable_choose", enable_choose);
        json.put("node_type", node_type);
        json.put("uuid", uuid);
        json.put("stream", stream);
        json.put("protocol", protocol);
        json.put("tls", tls);
        json.put("finger", finger);
        json.put("ip", ip);
        json.put("shortIds", shortIds);
        json.put("xhttpRealServer", xhttpRealServer);
        json.put("vless_real_port", vless_real_port);
        json.put("xhttpRealPort", xhttpRealPort);
        json.put("xhttpTlsPort", xhttpTlsPort);
        return json.toJSONString();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Not parcelled, so this is null on a copy until it is set again.
     */
    public Drawable getImg() {
        return img;
    }

    public void setImg(Drawable img) {
        this.img = img;
    }

    /**
     * The asset name survives parcelling and is written by toJSONString as img.
     */
    public String getImgStr() {
        return imgStr;
    }

    public void setImgStr(String imgStr) {
        this.imgStr = imgStr;
    }

    /**
     * A blank or null value hides the sign in the row.
     */
    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setLineLevel(String lineLevel) {
        this.lineLevel = lineLevel;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public String getNode_type() {
        return node_type;
    }

    public void setNode_type(String node_type) {
        this.node_type = node_type;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setTls(String tls) {
        this.tls = tls;
    }

    public Integer getEnable_choose() {
        return enable_choose;
    }

    public void setEnable_choose(Integer enable_choose) {
        this.enable_choose = enable_choose;
    }

    public String getVless_real_port() {
        return vless_real_port;
    }

    public void setVless_real_port(String vless_real_port) {
        this.vless_real_port = vless_real_port;
    }

    public void setSplit_http_port(String split_http_port) {
        this.split_http_port = split_http_port;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setFinger(String finger) {
        this.finger = finger;
    }

    public String getXhttpRealPort() {
        return xhttpRealPort;
    }

    public void setXhttpRealPort(String xhttpRealPort) {
        this.xhttpRealPort = xhttpRealPort;
    }

    public String getXhttpTlsPort() {
        return xhttpTlsPort;
    }

    public void setXhttpTlsPort(String xhttpTlsPort) {
        this.xhttpTlsPort = xhttpTlsPort;
    }

    public void setShortIds(String shortIds) {
        this.shortIds = shortIds;
    }

    public void setXhttpRealServer(String xhttpRealServer) {
        this.xhttpRealServer = xhttpRealServer;
    }

    /**
     * Boxed and null when unset; the adapter shows the mark only for 1.
     */
    public Integer getChecked() {
        return checked;
    }

    public void setChecked(Integer checked) {
        this.checked = checked;
    }

    /**
     * Also boxed; the adapter treats any non-zero value as allowed.
     */
    public Integer getEnable() {
        return enable;
    }

    public void setEnable(Integer enable) {
        this.enable = enable;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Not parcelled, so it is null after a parcel round trip until set again.
     */
    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
