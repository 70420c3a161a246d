/*
 * Serializable holder for one device record with a plain getter and setter per field and a
 * toString that prints every field. Setters store whatever they receive, null included, and
 * getters hand it back unchanged; nothing here validates a value, derives one field from another
 * or keeps fields consistent.
 */
package com.briririo.cameramodule.model;

import java.io.Serializable;

public class DeviceModel implements Serializable{
    /**
     * Fixed at 1L so serialized forms keep matching across compatible changes; changing it makes
     * previously serialized objects fail to deserialize with InvalidClassException.
     */
    public static final long serialVersionUID = 1L;

    /**
     * The protected fields from here to audioChannel can be written directly by subclasses and
     * classes in this package, bypassing the setters.
     */
    protected String access_token;//设备密钥
    protected String pid;//设备PID
    protected String userId;//绑定设备的用户ID
    protected String deviceName;//设备名称
    /**
     * Stored as given; the class does not relate it to modelCodeMain, modelCodeSub or
     * modelCodeDetail.
     */
    protected String modelCode;
    protected String qrCode;//设备二维码
    /**
     * Times and dates here, like unbindTime and inviteDate, are kept as String, so no parsing or
     * format check happens in this class.
     */
    protected String bindTime;//绑定时间
    protected String deviceId;
    protected String devicePassword;
    protected String city;//城市
    protected String region;//地区
    protected String country;//国家
    /**
     * Boxed Float, null until set; getTimezone returns that null, and unboxing it into a float
     * throws NullPointerException.
     */
    protected Float timezone;//时区
    protected Integer dst;//是否进入夏令时
    /**
     * Like dst, an Integer that stays null until set, so a caller comparing it with an int must
     * check for null before unboxing.
     */
    protected Integer status;//设备状态
    protected String gatewayPid;//网关PID
    protected String gatewayDeviceId;//网关DeviceID
    protected String unbindTime;//解绑时间
    protected String deviceVersion;//设备版本
    protected Integer pushInterval;//推送间隔
    protected String modelCodeMain;//大分类
    protected String modelCodeSub;//子分类
    protected String modelCodeDetail;//详细分类
    protected String invitations;//邀请码
    /**
     * Integer, so an unset count reads as null rather than 0.
     */
    protected Integer invitationCount;
    protected String email;//邮箱
    protected String mobile;//手机号
    protected String nickname;//昵称
    protected String snapshot;//快照
    /**
     * Null until set; the class gives no meaning to particular values.
     */
    protected Integer guestFlag;
    protected String inviteDate;
    protected String invitationId;
    protected String btAddress;//蓝牙Mac地址
    protected String featureCode;//设备功能标志
    protected Integer onlineFlag;//是否在线标记
    /**
     * Null means no channel: IOTCManager.destroy skips avServStop when the audio channel it reads
     * from the connection's device is null.
     */
    protected Integer audioChannel;//音频通道

    /**
     * The private fields from here on are reachable only through their accessors, even from
     * subclasses.
     */
    private String positionResetFlag; //复位标记
    private String deviceFamilyName; //设备所属的家庭名
    /**
     * Kept apart from snapshot; the two are set and read independently.
     */
    private String deviceSnapshot;
    private String scenePid; //情景pid

    /**
     * icon, prodId, familyId and fmlName are independent strings; nothing ties familyId to fmlName
     * or to deviceFamilyName.
     */
    private String icon;//所属家庭图标
    private String prodId;//产品id
    private String familyId;//所属家庭id
    private String fmlName;// 所属家庭名称
    /**
     * The only primitive field: it reads 0 until set and can never be null, unlike notification
     * below.
     */
    private int type;//所属家庭类型
    private Integer notification;//是否接收提醒

    /**
     * Compile-time int constants, so they are copied into callers that use them; changing a value
     * needs those callers rebuilt.
     */
    public static final int NOTSHARE = 0;//未共享
    public static final int SHAREDIN = 1;//已共享
    public static final int SHAREDWAIT = 2;//待共享

    /**
     * Bean-style tools derive the property name access_token from this accessor pair, so renaming
     * it changes that name.
     */
    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getBindTime() {
        return bindTime;
    }

    public void setBindTime(String bindTime) {
        this.bindTime = bindTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Float getTimezone() {
        return timezone;
    }

    public void setTimezone(Float timezone) {
        this.timezone = timezone;
    }

    public Integer getDst() {
        return dst;
    }

    public void setDst(Integer dst) {
        this.dst = dst;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getGatewayPid() {
        return gatewayPid;
    }

    public void setGatewayPid(String gatewayPid) {
        this.gatewayPid = gatewayPid;
    }

    public String getGatewayDeviceId() {
        return gatewayDeviceId;
    }

    public void setGatewayDeviceId(String gatewayDeviceId) {
        this.gatewayDeviceId = gatewayDeviceId;
    }

    public String getUnbindTime() {
        return unbindTime;
    }

    public void setUnbindTime(String unbindTime) {
        this.unbindTime = unbindTime;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public Integer getPushInterval() {
        return pushInterval;
    }

    public void setPushInterval(Integer pushInterval) {
        this.pushInterval = pushInterval;
    }

    public String getModelCodeMain() {
        return modelCodeMain;
    }

    public void setModelCodeMain(String modelCodeMain) {
        this.modelCodeMain = modelCodeMain;
    }

    public String getModelCodeSub() {
        return modelCodeSub;
    }

    public void setModelCodeSub(String modelCodeSub) {
        this.modelCodeSub = modelCodeSub;
    }

    public String getModelCodeDetail() {
        return modelCodeDetail;
    }

    public void setModelCodeDetail(String modelCodeDetail) {
        this.modelCodeDetail = modelCodeDetail;
    }

    public String getInvitations() {
        return invitations;
    }

    public void setInvitations(String invitations) {
        this.invitations = invitations;
    }

    public Integer getInvitationCount() {
        return invitationCount;
    }

    public void setInvitationCount(Integer invitationCount) {
        this.invitationCount = invitationCount;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    public Integer getGuestFlag() {
        return guestFlag;
    }

    public void setGuestFlag(Integer guestFlag) {
        this.guestFlag = guestFlag;
    }

    public String getInviteDate() {
        return inviteDate;
    }

    public void setInviteDate(String inviteDate) {
        this.inviteDate = inviteDate;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public void setInvitationId(String invitationId) {
        this.invitationId = invitationId;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public void setBtAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    public String getFeatureCode() {
        return featureCode;
    }

    public void setFeatureCode(String featureCode) {
        this.featureCode = featureCode;
    }

    public Integer getOnlineFlag() {
        return onlineFlag;
    }

    public void setOnlineFlag(Integer onlineFlag) {
        this.onlineFlag = onlineFlag;
    }

    /**
     * Passing the result where an int is expected unboxes it and throws on null.
     */
    public Integer getAudioChannel() {
        return audioChannel;
    }

    public void setAudioChannel(Integer audioChannel) {
        this.audioChannel = audioChannel;
    }

    public String getScenePid() {
        return scenePid;
    }

    public void setScenePid(String scenePid) {
        this.scenePid = scenePid;
    }

    public String getPositionResetFlag() {
        return positionResetFlag;
    }

    public void setPositionResetFlag(String positionResetFlag) {
        this.positionResetFlag = positionResetFlag;
    }

    public String getDeviceFamilyName() {
        return deviceFamilyName;
    }

    public void setDeviceFamilyName(String deviceFamilyName) {
        this.deviceFamilyName = deviceFamilyName;
    }

    public String getDeviceSnapshot() {
        return deviceSnapshot;
    }

    public void setDeviceSnapshot(String deviceSnapshot) {
        this.deviceSnapshot = deviceSnapshot;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    /**
     * Returns 0 for a model whose type was never set.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFmlName() {
        return fmlName;
    }

    public void setFmlName(String fmlName) {
        this.fmlName = fmlName;
    }

    public Integer getNotification() {
        return notification;
    }

    public void setNotification(Integer notification) {
        this.notification = notification;
    }


    @Override
    public String toString() {
        // Strings are wrapped in single quotes and numbers are not, so deviceName "Cam" with
        // status 1 prints deviceName='Cam' and status=1, while null prints as 'null' or null.
        // Order follows the declarations except that scenePid comes right after audioChannel and
        // type comes last.
        return "DeviceModel{" +
                "access_token='" + access_token + '\'' +
                ", pid='" + pid + '\'' +
                ", userId='" + userId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", modelCode='" + modelCode + '\'' +
                ", qrCode='" + qrCode + '\'' +
                ", bindTime='" + bindTime + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", devicePassword='" + devicePassword + '\'' +
                ", city='" + city + '\'' +
                ", region='" + region + '\'' +
                ", country='" + country + '\'' +
                ", timezone=" + timezone +
                ", dst=" + dst +
                ", status=" + status +
                ", gatewayPid='" + gatewayPid + '\'' +
                ", gatewayDeviceId='" + gatewayDeviceId + '\'' +
                ", unbindTime='" + unbindTime + '\'' +
                ", deviceVersion='" + deviceVersion + '\'' +
                ", pushInterval=" + pushInterval +
                ", modelCodeMain='" + modelCodeMain + '\'' +
                ", modelCodeSub='" + modelCodeSub + '\'' +
                ", modelCodeDetail='" + modelCodeDetail + '\'' +
                ", invitations='" + invitations + '\'' +
                ", invitationCount=" + invitationCount +
                ", email='" + email + '\'' +
                ", mobile='" + mobile + '\'' +
                ", nickname='" + nickname + '\'' +
                ", snapshot='" + snapshot + '\'' +
                ", guestFlag=" + guestFlag +
                ", inviteDate='" + inviteDate + '\'' +
                ", invitationId='" + invitationId + '\'' +
                ", btAddress='" + btAddress + '\'' +
                ", featureCode='" + featureCode + '\'' +
                ", onlineFlag=" + onlineFlag +
                ", audioChannel=" + audioChannel +
                ", scenePid='" + scenePid + '\'' +
                ", positionResetFlag='" + positionResetFlag + '\'' +
                ", deviceFamilyName='" + deviceFamilyName + '\'' +
                ", deviceSnapshot='" + deviceSnapshot + '\'' +
                ", icon='" + icon + '\'' +
                ", prodId='" + prodId + '\'' +
                ", familyId='" + familyId + '\'' +
                ", fmlName='" + fmlName + '\'' +
                ", notification=" + notification +
                ", type=" + type +
                '}';
    }

}
