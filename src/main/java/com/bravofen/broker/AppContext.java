/*
 * Application subclass that lives for the whole process. onCreate sets up the shared image loader,
 * and a private preferences file keeps string settings. A long run of thin methods turns each
 * server call into ApiClient.request: a method name followed by name/value pairs. Every server
 * method returns the raw response text unchanged and lets AppException pass through, so parsing
 * and error display stay with the caller. The server methods hold no state and block on network
 * I/O, so they must be called off the main thread, as Android rejects network I/O there.
 */
package com.bravofen.broker;

import android.app.Application;
import android.content.SharedPreferences;

import com.bravofen.broker.api.ApiClient;
import com.bravofen.broker.utils.KJConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 全局应用程序类：保存设置，调用服务器接口
 */
public class AppContext extends Application {

	/**
	 * Runs before any Activity is created, so the default ImageLoader configuration is in place
	 * before any screen asks the loader to display an image; the loader refuses to work until init
	 * has been called.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * Opens the settings file on each call instead of caching it; MODE_PRIVATE keeps it readable
	 * by this app only. The platform caches the SharedPreferences object per file name, so
	 * repeated calls stay cheap.
	 */
	private SharedPreferences settings() {
		return getSharedPreferences(KJConfig.SETTING_FILE, MODE_PRIVATE);
	}

	/** 读取设置，未设置时为null */
	public String getProperty(String key) {
		return settings().getString(key, null);
	}

	/**
	 * commit writes synchronously, so a getProperty right after sees the new value. A null value
	 * removes the key, which makes the next getProperty return null.
	 */
	public void setProperty(String key, String value) {
		settings().edit().putString(key, value).commit();
	}

	/**
	 * Removes any number of keys through one editor and a single commit. Keys that are absent are
	 * ignored, and a call with no keys commits nothing.
	 */
	public void removeProperty(String... keys) {
		SharedPreferences.Editor editor = settings().edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}

	/** 登录 */
	public String login(String tel, String pwd, String areacode) throws AppException {
		// Every server call has this shape: the first string becomes the method parameter and the
		// rest pair up as name, value. For example, login with tel 123 sends
		// method=Agent.Login&tel=123&pwd=…&areacode=…. A null argument is sent as an empty value,
		// not left out.
		return ApiClient.request("Agent.Login", "tel", tel, "pwd", pwd, "areacode", areacode);
	}

	/** 注册 */
	public String register(String realname, String tel, String pwd, String validatecode, String code, String areacode) throws AppException {
		// The quoted strings are the names sent on the wire, so renaming a Java parameter changes
		// nothing in the request, but changing a string does.
		return ApiClient.request("Agent.Register", "realname", realname, "tel", tel, "pwd", pwd, "validatecode", validatecode, "code", code, "areacode", areacode);
	}

	/** 新手机号的短信验证码 */
	public String getRegisterCode(String tel) throws AppException {
		return ApiClient.request("Agent.GetRegisterCode", "tel", tel);
	}

	/** 找回密码的短信验证码 */
	public String getFindPwdCode(String tel) throws AppException {
		return ApiClient.request("Agent.GetFindPwdCode", "tel", tel);
	}

	/** 重置密码 */
	public String findPwd(String tel, String validatecode, String pwd) throws AppException {
		return ApiClient.request("Agent.FindPwd", "tel", tel, "validatecode", validatecode, "pwd", pwd);
	}

	/** 修改手机号 */
	public String updateTel(String key, String tel, String validatecode) throws AppException {
		return ApiClient.request("Agent.UpdateTel", "key", key, "tel", tel, "validatecode", validatecode);
	}

	/** 绑定推送clientId */
	public String setClientId(String key, String clientId) throws AppException {
		return ApiClient.request("Agent.SetClientId", "key", key, "clientId", clientId);
	}

	/** 经纪人信息 */
	public String getAgentInfo(String key) throws AppException {
		return ApiClient.request("Agent.GetAgentInfo", "key", key);
	}

	/** 修改城市和区域 */
	public String changeArea(String key, String areacode, String area) throws AppException {
		return ApiClient.request("Agent.ChangeArea", "key", key, "areacode", areacode, "area", area);
	}

	/** 修改密码 */
	public String updatePwd(String key, String oldpwd, String newpwd) throws AppException {
		return ApiClient.request("Agent.UpdatePwd", "key", key, "oldpwd", oldpwd, "newpwd", newpwd);
	}

	/** 绑定门店 */
	public String bindStore(String key, String storekey) throws AppException {
		return ApiClient.request("Agent.BindStore", "key", key, "storekey", storekey);
	}

	/** 意见反馈 */
	public String feedback(String key, String content) throws AppException {
		return ApiClient.request("Agent.Feedback", "key", key, "content", content);
	}

	/** 城市列表 */
	public String getCityList() throws AppException {
		return ApiClient.request("Area.GetCityList");
	}

	/** 城市的区域列表 */
	public String getAreaList(String areacode) throws AppException {
		return ApiClient.request("Area.GetAreaList", "areacode", areacode);
	}

	/** 城市的轮播图 */
	public String getSlideShowList(String areacode) throws AppException {
		return ApiClient.request("Area.GetSlideShowList", "areacode", areacode);
	}

	/** 楼盘列表 */
	public String getHouseList(String areacode, String area, int pageIndex, int pageSize) throws AppException {
		// The int paging values go out as their decimal text through toString; for example,
		// pageIndex 2 becomes pageIndex=2.
		return ApiClient.request("House.GetHouseList", "areacode", areacode, "area", area, "pageIndex", pageIndex, "pageSize", pageSize);
	}

	/** 楼盘详情 */
	public String getHouseDetails(int fid) throws AppException {
		return ApiClient.request("House.GetHouseDetails", "fid", fid);
	}

	/** 楼盘匹配的客户数 */
	public String HouseSmartMatchCustomerPurposeCount(String key, int fid) throws AppException {
		return ApiClient.request("House.SmartMatchCustomerPurposeCount", "key", key, "fid", fid);
	}

	/** 关注：1查询 2关注 3取消 */
	public String HouseAttention(int type, String key, int fid) throws AppException {
		return ApiClient.request("House.Attention", "type", type, "key", key, "fid", fid);
	}

	/** 楼盘相册 */
	public String getHouseAlbumList(int fid) throws AppException {
		return ApiClient.request("House.GetHouseAlbumList", "fid", fid);
	}

	/** 楼盘户型图 */
	public String getHouseTypeList(int fid) throws AppException {
		return ApiClient.request("House.GetHouseTypeList", "fid", fid);
	}

	/** 楼盘匹配的客户 */
	public String houseSmartMatchCustomerPurpose(String key, int fid) throws AppException {
		return ApiClient.request("House.SmartMatchCustomerPurpose", "key", key, "fid", fid);
	}

	/** 楼盘的其他客户 */
	public String houseReportCustomer(String key, int fid, int index, int pagesize) throws AppException {
		// This paged call uses the wire names index and pagesize, unlike the pageIndex and
		// pageSize of the list calls. Names are sent exactly as written, so keep each string as it
		// is.
		return ApiClient.request("House.ReportCustomer", "key", key, "fid", fid, "index", index, "pagesize", pagesize);
	}

	/** 客户列表 */
	public String getCustomerList(String key, int type, int pageIndex, int pageSize, String search) throws AppException {
		return ApiClient.request("Customer.GetCustomerList", "key", key, "type", type, "pageIndex", pageIndex, "pageSize", pageSize, "search", search);
	}

	/** 客户详情 */
	public String getCustomerDetails(String key, int cid) throws AppException {
		return ApiClient.request("Customer.GetCustomerDetails", "key", key, "cid", cid);
	}

	/** 客户报备的楼盘 */
	public String getCustomerReportHouseList(String key, int cid) throws AppException {
		return ApiClient.request("Customer.GetReportHouseList", "key", key, "cid", cid);
	}

	/** 客户匹配的楼盘数 */
	public String customerPurposeSmartMatchHouseCount(String key, String areacode, int cid) throws AppException {
		// The argument order here is key, areacode, cid, but customerPurposeSmartMatchHouse takes
		// key, cid, areacode; each call sends its pairs in its own Java order.
		return ApiClient.request("Customer.SmartMatchHouseCount", "key", key, "areacode", areacode, "cid", cid);
	}

	/** 客户匹配的楼盘 */
	public String customerPurposeSmartMatchHouse(String key, int cid, String areacode) throws AppException {
		return ApiClient.request("Customer.SmartMatchHouse", "key", key, "cid", cid, "areacode", areacode);
	}

	/** 客户的其他楼盘 */
	public String reportCustomerHouse(String key, int cid, String areacode, int index, int size) throws AppException {
		// Paged with the wire names index and size, which differ again from houseReportCustomer's
		// pagesize.
		return ApiClient.request("Customer.ReportHouse", "key", key, "cid", cid, "areacode", areacode, "index", index, "size", size);
	}

	/** 报备客户（姓名、电话以逗号连接） */
	public String report(String key, String tel, String name, String areacode, int fid, String price, String area, String houseType) throws AppException {
		return ApiClient.request("Customer.Report", "key", key, "tel", tel, "name", name, "areacode", areacode, "fid", fid, "price", price, "area", area, "houseType", houseType);
	}

	/** 修改客户 */
	public String updateCustomer(String key, int cid, String tel, String name, String areacode, String price, String area, String houseType) throws AppException {
		return ApiClient.request("Customer.UpdateCustomer", "key", key, "cid", cid, "tel", tel, "name", name, "areacode", areacode, "price", price, "area", area, "houseType", houseType);
	}

	/** 报备进度日志 */
	public String getCustomerReportHouseLogList(String key, int cid, int fid) throws AppException {
		return ApiClient.request("Customer.GetReportHouseLogList", "key", key, "cid", cid, "fid", fid);
	}

	/** 重新报备 */
	public String redoReport(String key, int cid, String areacode, int fid) throws AppException {
		return ApiClient.request("Customer.RedoReport", "key", key, "cid", cid, "areacode", areacode, "fid", fid);
	}

	/** 消息列表 */
	public String getMessageList(String key, int type, int pageIndex, int pageSize) throws AppException {
		return ApiClient.request("Message.GetMessageList", "key", key, "type", type, "pageIndex", pageIndex, "pageSize", pageSize);
	}

	/** 消息详情，读后标记已读 */
	public String getMessageDetails(String key, int id) throws AppException {
		return ApiClient.request("Message.GetMessageDetails", "key", key, "id", id);
	}
}
