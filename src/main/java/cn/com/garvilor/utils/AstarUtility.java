/*
 * Static helpers that keep app settings in the shared CacheObject store and, for routing, DNS,
 * direct-connect lists and geo data, pass them on to NUtil.INSTANCE. The route and DNS getters
 * treat a stored -1 as "never set", and on that first read they store a default through their
 * setters. getRootUrl and setLocalDirectData build the same host list: two built-in hosts, then
 * the cached comma-separated "rootUrl" entries from rootUrl2List. In that list an "ips" or "ip"
 * prefix marks a host to be reached over HTTPS or plain HTTP. The rest covers logging setup,
 * locale lookup, input checks, dialogs and window bar styling.
 */
package cn.com.garvilor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import cn.com.garvilor.param.CacheObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garvilor.R;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.belvetec.ang.NUtil;
import com.belvetec.ang.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 工具类
 */
public class AstarUtility {

	/**
	 * Only a JSON object counts. A JSON array or a plain value makes parseObject fail, and an
	 * empty or null string parses to null, so the result is false.
	 */
	public static boolean isJson(String str) {
		try {
			return JSONObject.parseObject(str) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * If the asset cannot be opened, the exception is only printed and decoding still goes ahead
	 * with a null stream.
	 */
	public static Drawable getResBankDrawable(Context ctx, String fileName) {
		InputStream stream = null;
		try {
			stream = ctx.getAssets().open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bm = BitmapFactory.decodeStream(stream);
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new BitmapDrawable(ctx.getResources(), bm);
	}

	/**
	 * The id is made once and stored under "clientUUID", so later calls return the same value; a
	 * blank stored value makes a new one.
	 */
	public static String getUUID() {
		String clientUUID = CacheObject.getInstance().getString("clientUUID", "");
		if (StringUtils.isBlank(clientUUID)) {
			clientUUID = UUID.randomUUID().toString();
			CacheObject.getInstance().putString("clientUUID", clientUUID);
		}
		return clientUUID;
	}

	public static void setStopRunning() {
		CacheObject.getInstance().putBoolean("isRunning", false);
	}

	/**
	 * Each call adds two more adapters. The logcat adapter's isLoggable always returns false, so
	 * only the CSV disk adapter writes anything.
	 */
	public static void startLogHelper() {
		PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder().showThreadInfo(true).methodCount(2).methodOffset(5).tag("Fst").build();

		Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
			@Override
			public boolean isLoggable(int priority, String tag) {
				return false;
			}
		});

		CsvFormatStrategy csvFormatStrategy = CsvFormatStrategy.newBuilder().tag("Fst").build();

		Logger.addLogAdapter(new DiskLogAdapter(csvFormatStrategy));
	}

	/**
	 * 路由状态
	 * @param context
	 * @return
	 */
	public static Integer getRouteStatus(Context context) {
		// -1 is the "never stored" marker. The first read stores 0 and also passes it to NUtil
		// through setRouteStatus.
		Integer state = CacheObject.getInstance().getInt("routeState", -1);
		if (state == -1) {
			state = 0;
			setRouteStatus(context, state);
		}

		return state;
	}

	/**
	 * 路由
	 *  @param context
	 * @param state 状态
	 */
	public static void setRouteStatus(Context context, Integer state) {
		// The value goes to the cache first and is then applied through NUtil, so the cache and
		// NUtil stay in step.
		CacheObject.getInstance().putInt("routeState", state);
		NUtil.INSTANCE.setRouteServer(context, state);
	}

	/**
	 * dns 状态
	 *
	 * @return
	 */
	public static Integer getDNSStatus() {
		// The default here is 1, which setDNSStatus treats as the custom-server mode.
		Integer state = CacheObject.getInstance().getInt("dnsState", -1);
		if (state == -1) {
			state = 1;
			setDNSStatus(state);
		}
		return state;
	}

	/**
	 * dns 状态设置
	 *
	 * @param state
	 */
	public static void setDNSStatus(Integer state) {
		CacheObject.getInstance().putInt("dnsState", state);

		// States 1 and 3 pass false to setDNSServer and every other state passes true. For
		// example, state 3 gives setDNSServer(false) and then clears the custom server below.
		if (state == 1 || state == 3) {
			NUtil.INSTANCE.setDNSServer(false);
		}else {
			NUtil.INSTANCE.setDNSServer(true);
		}

		// Only state 1 applies again the custom server NUtil already holds; every other state
		// clears it with an empty string.
		if (state == 1) {
			// 设置自定义dns
			String selfDNSServer = NUtil.INSTANCE.getSelfDNSServer();
			NUtil.INSTANCE.setSelfDNSServer(selfDNSServer);
		} else {
			setSelfDNSServer("");
		}
	}

	/**
	 * 重置为自定义模式
	 */
	public static void setDefaultToSelf() {
		// This reads with default 1, not -1, so with nothing stored it acts as state 1 and stores
		// nothing. Unlike setDNSStatus, state 3 here keeps the custom server.
		Integer state = CacheObject.getInstance().getInt("dnsState", 1);
		if (state == 1 || state == 3) {
			// 设置自定义dns
			String selfDNSServer = NUtil.INSTANCE.getSelfDNSServer();
			NUtil.INSTANCE.setSelfDNSServer(selfDNSServer);
		}
	}

	/**
	 * dns自定义设置
	 *
	 * @param value
	 */
	public static void setSelfDNSServer(String value) {
		NUtil.INSTANCE.setSelfDNSServer(value);
	}

	/**
	 * dns自定义获取
	 *
	 * @return
	 */
	public static String getSelfDNSServer() {
		return NUtil.INSTANCE.getSelfDNSServer();
	}

	/**
	 * 获取缓存的语言
	 *
	 * @return
	 */
	public static String getLangCache() {
		return CacheObject.getInstance().getString("manyLang", "");
	}

	/**
	 * 获取语言
	 *
	 * @param ctx
	 * @return
	 */
	public static String getParamLocal(Context ctx) {
		// The app locale wins when set, else the system locale. The result is folded to two
		// values, for example "fr" becomes "en".
		Locale sysLocale = MultiLanguageUtils.getSysPreferredLocale();
		Locale curLocal = MultiLanguageUtils.getAppLocale(ctx);
		String lang;
		if (null != curLocal) {
			lang = curLocal.getLanguage();
		} else {
			lang = sysLocale.getLanguage();
		}

		if (lang.equals("zh")) {
			lang = "zh";
		} else {
			lang = "en";
		}

		return lang;
	}

	/**
	 * 验证线路是否正确
	 *
	 * @return
	 */
	public static boolean validateLine() {
		// The line list is a JSON array in the "line" entry. An entry matches when its "i" field
		// equals the "id" of the JSON object in "currentLine".
		String lines = CacheObject.getInstance().getString("line", "");
		if (StringUtils.isBlank(lines)) {
			return false;
		}
		String currentLine = CacheObject.getInstance().getString("currentLine", "");
		// With no current line stored there is nothing to check, and the result is false.
		if (StringUtils.isBlank(currentLine)) {
			return false;
		}
		// Malformed JSON in either entry makes the fastjson parse calls throw, and this method
		// does not catch that.
		JSONObject currentLineObj = JSONObject.parseObject(currentLine);
		int currentLineId = currentLineObj.getIntValue("id");
		JSONArray ja = JSON.parseArray(lines);
		boolean valid = false;
		// The loop does not stop at a match, and the result is true if any entry matches.
		for (int i = 0; i < ja.size(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			int id = jo.getIntValue("i");
			if (id == currentLineId) {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * 验证邮箱
	 *
	 * @param email
	 * @return
	 */
	public static boolean validateEmail(String email) {
		String check = "^([a-zA-Z0-9_-])+(.[a-zA-Z0-9_-]{1,}){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(email);
		return matcher.matches();

	}

	/**
	 * 返回当前线路的域名
	 *
	 * @return
	 */
	public static String getServerDomain() {
		String currentLine = CacheObject.getInstance().getString("domain", "");
		if (StringUtils.isBlank(currentLine)) {
			return "";
		}
		return "";
	}

	/**
	 * 获取当前语言
	 *
	 * @return
	 */
	public static String getLocal(Context ctx) {
		// Unlike getParamLocal, this returns the raw language code without folding it to "zh" or
		// "en".
		Locale sysPreLocal = MultiLanguageUtils.getSysPreferredLocale();
		Locale appLangLocal = MultiLanguageUtils.getAppLocale(ctx);
		if (null == appLangLocal) {
			return sysPreLocal.getLanguage();
		}
		return appLangLocal.getLanguage();
	}

	public static boolean isRestartLogin() {
		// The "uXXX" entry holds a JSON object whose "t" is a time in milliseconds. A missing "t"
		// reads as 0, so it counts as expired and the method returns true.
		String userData = CacheObject.getInstance().getString("uXXX", "");
		if (StringUtils.isBlank(userData)) {
			return true;
		}
		JSONObject jo = JSONObject.parseObject(userData);
		long timer = jo.getLongValue("t");
		long curr = System.currentTimeMillis();
		return curr > timer;
	}

	/**
	 * 根据线路和根域名设置直连的域名和IP
	 */
	public static void setLocalDirectData() {
		String lines = CacheObject.getInstance().getString("line", "");
		if (StringUtils.isBlank(lines)) {
			return;
		}

		JSONArray lineArr = JSONArray.parseArray(lines);
		Set<String> lineAddress = new HashSet<>();
		String localDomain = "";
		for (int i = 0; i < lineArr.size(); i++) {
			JSONObject obj = lineArr.getJSONObject(i);
			String address = obj.getString("address");
			// Everything after the first '.' is kept, so "node1.example.net" gives "example.net".
			// With no '.', indexOf gives -1 and the whole address is kept.
			localDomain = address.substring(address.indexOf(".") + 1);
			// The set removes duplicates when several lines share a parent domain. Its order is
			// not defined, so the order of the appended entries can vary.
			lineAddress.add(localDomain);
		}

		// Fixed direct-connect domains come first; the line domains and root hosts are added after
		// them.
		StringBuffer sb = new StringBuffer("domain:zerossl.ocsp.sectigo.com,domain:ocsp.usertrust.com,domain:api.paymentwall.com,domain:payssion.com,domain:95516.com" +
				"," +
				"domain:alipay.com,domain:alicdn.com,domain:alipayobjects.com");
		for (String domain : lineAddress) {
			sb.append(",domain:").append(domain);
		}
		StringBuffer sbIp = new StringBuffer();
		List<String> rootList = rootUrl2List();

		String[] bak = {"primary.vpn-root.example", "secondary.vpn-root.example"};
		List<String> bakList = new ArrayList<>();
		for (String host : bak) {
			bakList.add(host);
		}

		// The built-in hosts come before the cached ones, the same order getRootUrl uses.
		for (String localbak : rootList) {
			bakList.add(localbak);
		}


		// Entries with the "ip" or "ips" prefix (as in getRootUrl) lose it and any ":port" part. A
		// pure IP goes to the comma-separated IP list, and anything else is added as a "domain:"
		// entry.
		for (String dm : bakList) {
			if (dm.startsWith("ip")) {
				String front = dm.replace(dm.startsWith("ips") ? "ips" : "ip", "");
				String[] hostAndPort = front.split(":");
				String host = hostAndPort[0];
				if (Utils.INSTANCE.isPureIpAddress(host)) {
					// The first IP is added without a leading comma, so the IP list has no empty
					// first item.
					if (StringUtils.isBlank(sbIp.toString())) {
						sbIp.append(host);
					} else {
						sbIp.append(",").append(host);
					}
				} else {
					sb.append(",").append("domain:").append(host);
				}
			} else {
				sb.append(",").append("domain:").append(dm);
			}
		}

		// Both lists are sent together as comma-separated strings; the IP string may be empty.
		NUtil.INSTANCE.setDefaultDirectDomain(sb.toString(), sbIp.toString());
	}

	/**
	 * 缓存的根域名列表
	 *
	 * @return
	 */
	public static List<String> rootUrl2List() {
		// Entries are split on commas and not trimmed. A blank stored value gives an empty list.
		List<String> bakList = new ArrayList<>();

		String localBakRoot = CacheObject.getInstance().getString("rootUrl", "");

		if (StringUtils.isNotBlank(localBakRoot)) {
			String[] arr = localBakRoot.split(",");
			for (String str : arr) {
				bakList.add(str);
			}
		}

		return bakList;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		// The result is false when there is no connectivity service or no active network;
		// otherwise it is the active network's isAvailable().
		boolean flag = true;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
				if (networkInfo != null) {
					flag = networkInfo.isAvailable();
				} else {
					flag = false;
				}
			} else {
				flag = false;
			}

		} catch (Exception e) {
			// Any exception while querying reports the network as available.
			flag = true;
			e.printStackTrace();
		}
		return flag;
	}


	/**
	 * 获取系统的根域名
	 *
	 * @return
	 */
	public static String getRootUrl() {
		// "lineIndex" selects one entry from the combined list of built-in and cached hosts.
		int index = CacheObject.getInstance().getInt("lineIndex", 0);

		List<String> bakList = rootUrl2List();
		String[] bak = {"primary.vpn-root.example", "secondary.vpn-root.example"};

		List<String> rootList = new ArrayList<>();
		for (String host : bak) {
			rootList.add(host);
		}

		for (String tempStr : bakList) {
			rootList.add(tempStr);
		}

		// An index past the end is reset to 0 and stored. For example, with 2 built-in hosts and 1
		// cached host the list has 3 entries, so index 5 becomes 0.
		if (index > rootList.size() - 1) {
			index = 0;
			CacheObject.getInstance().putInt("lineIndex", 0);
		}

		String host = rootList.get(index);

		if (host.startsWith("ip")) {
			if (host.startsWith("ips")) {
				return "https://" + host.replace("ips", "") + "/";
			} else {
				return "http://" + host.replace("ip", "") + "/";
			}

		} else {
			return "https://" + host + "/";
		}

	}

	/**
	 * 随机生成一个域名
	 *
	 * @return
	 */
	public static String getRandomDomain(String rootDomain) {
		// The name is built from the current hour, so every call within the same hour returns the
		// same URL. There is no separator after "d", so rootDomain is joined to it directly.
		Date date = new Date();
		String dFormat = DateFormatUtils.format(date, "yyyyMMddHH");
		return "https://n" + dFormat + "d" + rootDomain + "/";
	}

	/**
	 * 每周更新Geo
	 *
	 * @param context
	 */
	public static void refreshGeo(Context context) {
		// The download runs when no date is stored or the stored day plus one week is before now.
		// Only the day is stored, so the week counts from that day's start.
		Date currDate = new Date();

		String lastDate = CacheObject.getInstance().getString("geoRefreshTime", "");

		boolean shouldDownload = true;

		if (StringUtils.isNotBlank(lastDate)) {
			try {
				Date lcDate = DateUtils.parseDate(lastDate, "yyyy-MM-dd");
				Date after1Week = DateUtils.addWeeks(lcDate, 1);
				shouldDownload = after1Week.before(currDate);
			} catch (Exception e) {
				e.printStackTrace();
				// If the stored date cannot be parsed, nothing downloads and the bad value is left
				// in place, so later calls skip too.
				shouldDownload = false;
			}
		}

		if (shouldDownload) {
			NUtil.INSTANCE.downloadGeoFiles(context);

			// The new date is stored only after downloadGeoFiles returns.
			String refreshDay = DateFormatUtils.format(currDate, "yyyy-MM-dd");

			CacheObject.getInstance().putString("geoRefreshTime", refreshDay);
		}
	}

	/**
	 * message is a string resource id. The dialog cannot be cancelled, so only the close button
	 * dismisses it.
	 */
	public static void showMessageDialog(Context context, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.message_title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.message_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * This is the same non-cancellable dialog as above, but it takes literal text and uses the
	 * exception title.
	 */
	public static void showExMessageDialog(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.ex_message_title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.message_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	public static String getEmail() {
		// This reads the "userData" entry, not the "uXXX" entry used by isRestartLogin. fastjson's
		// getString returns null when "email" is absent.
		String userInfo = CacheObject.getInstance().getString("userData", "");
		if (StringUtils.isBlank(userInfo)) {
			return "";
		}
		JSONObject userObject = JSONObject.parseObject(userInfo);
		return userObject.getString("email");
	}

	public static void refreshShowState(String state) {
		CacheObject.getInstance().putString("refreshDialogNoShow", state);
	}

	public static boolean refreshShowFlag() {
		// Only the stored value "1" hides the dialog; the default "0" or any other value returns
		// true.
		String state = CacheObject.getInstance().getString("refreshDialogNoShow", "0");
		return !"1".equals(state);
	}

	public static Boolean getPreAppState() {
		return NUtil.INSTANCE.getPreAppState();
	}

	public static void forceDisableEdgeToEdge(Window window, AppCompatActivity activity) {

		// 强制禁用 edge-to-edge
		WindowCompat.setDecorFitsSystemWindows(window, true);
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for the status bar and navigation bar
		// colours set next to take effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(Color.parseColor("#0999FF"));
		window.setNavigationBarColor(Color.parseColor("#0999FF"));

		// 处理深色模式下的状态栏和导航栏图标
		WindowInsetsControllerCompat insetsController =
				new WindowInsetsControllerCompat(window, window.getDecorView());
		// Passing false asks for light bar icons, which show against the dark blue bars.
		insetsController.setAppearanceLightStatusBars(false);
		insetsController.setAppearanceLightNavigationBars(false);

		// 确保根视图不会绘制到系统栏下面
		View rootView = activity.findViewById(android.R.id.content);
		rootView.setBackgroundColor(Color.parseColor("#0999FF"));


		// Only the top padding is replaced with the system bar top inset, and the left, right and
		// bottom padding stay as they were.
		ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			// Apply the insets as padding to the view
			v.setPadding(v.getPaddingLeft(), systemBars.top,
					v.getPaddingRight(), v.getPaddingBottom());
			return insets;
		});
		// This asks for the insets to be dispatched, so the listener runs without waiting for the
		// next layout change.
		ViewCompat.requestApplyInsets(rootView);
	}
}
