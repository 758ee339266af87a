/*
 * The EMV transaction handler: runs contact and contactless transactions on the kernel, loads its
 * terminal configuration, AIDs and CA public keys (an old and a new store), reads the card's logs
 * and electronic-cash balance, and gives access to the transaction's TLV data.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;

import java.util.List;

/**
 * The calls prefixed with new mirror the other store's set, delete, count and list calls one for
 * one, with the same parameters and result types.
 */
public interface EmvHandler {

    /**
     * emvProcess takes the whole transaction in an EmvTransDataEntity, including the interface and
     * flow, and reports through the listener; its int result is a status.
     */
    int emvProcess(EmvTransDataEntity transData, OnEmvProcessListener listener);

    void emvProcessCancel();

    void emvProcessForceCancel();

    /**
     * The terminal configuration arrives as one TLV-encoded byte array.
     */
    int initTermConfig(byte[] cfgTlv);

    <T> int setAidParaList(List<T> aidParaTlvList);

    /**
     * Both dynamic reader limit setters take the same entity type; the ExpressPay call keeps a
     * list of its own.
     */
    int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> drlEntityList);

    int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> drlEntityList);

    <T> int setCAPKList(List<T> capkTlvList);

    /**
     * The source picks between the card's own data and the kernel's data of the transaction for
     * the same tag.
     */
    byte[] getTlv(byte[] tag, EmvDataSourceEnum pathId);

    int setTlv(byte[] tag, byte[] value);

    /**
     * The log, load-log and balance reads take the interface to use and a listener rather than
     * returning the data; their int is a status.
     */
    int getEmvCardLog(EmvChannelTypeEnum channelType, OnEmvProcessListener listener);

    int getEmvCardLoadLog(EmvChannelTypeEnum channelType, OnEmvProcessListener listener);

    int clearLog();

    int emvGetEcBalance(EmvChannelTypeEnum channelType, OnEmvProcessListener listener);

    void onSetRequestAmountResponse(String amount);

    void onSetSelAppResponse(int selResult);

    void onSetConfirmEcSwitchResponse(boolean isConfirm);

    void onSetConfirmCardNoResponse(boolean isConfirm);

    void onSetCertVerifyResponse(boolean isVerify);

    void onSetRemoveCardResponse();

    /**
     * The host's answer is passed as an EmvOnlineResultEntity carrying the reply code, the
     * authorisation code and the field 55 bytes.
     */
    void onSetOnlineProcResponse(int retCode, EmvOnlineResultEntity result);

    void onSetPinInputResponse(boolean isConfirm, boolean isBypass);

    void onSetReadCardAgainResponse(boolean isSuccess);

    void onSetAfterFinalSelectedAppResponse(boolean isSuccess);

    void onSetPromptResponse(boolean isConfirm);

    void delAllAid();

    void delAllCapk();

    /**
     * This takes the AID as bytes, while AidEntity keeps it as a String.
     */
    boolean delOneAid(byte[] aid);

    /**
     * A key is identified by the same RID and index pair that CapkEntity holds.
     */
    boolean delOneCapk(byte[] rid, int capkIdx);

    /**
     * Several tags go in as Strings and come back together as one String.
     */
    String getTlvByTags(String[] tags);

    QpbocErrCodeEnum getQPBOCErrCode();

    void emvDebugLog(boolean isEnable);

    EmvModeEnum getEmvContactlessMode();

    boolean getSignNeed();

    int getAidListNum();

    int getCapkListNum();

    /**
     * The lists are built from AidEntity and CapkEntity, the same holders used elsewhere in this
     * package.
     */
    List<AidEntity> getAidList();

    List<CapkEntity> getCapkList();

    <T> int newSetAidParaList(List<T> aidParaTlvList);

    <T> int newSetCAPKList(List<T> capkTlvList);

    void newDelAllAid();

    void newDelAllCapk();

    boolean newDelOneAid(byte[] aid);

    boolean newDelOneCapk(byte[] rid, int capkIdx);

    int newGetAidListNum();

    int newGetCapkListNum();

    List<AidEntity> newGetAidList();

    List<CapkEntity> newGetCapkList();

    /**
     * The AID length is passed as its own byte next to the array, as it is in
     * contactlessAppendPureAidIntoKernel.
     */
    int selectAidFirst(boolean enable, byte length, byte[] aid);

    void setPureImplOptions(byte options);

    int setPureKernelCapab(byte[] capab);

    int setContactAAC();

    void initReader(ReaderTypeEnum readerTypeEnum);

    int contactlessAppendPureAidIntoKernel(byte length, byte[] aid);

    void setMbContactlessCheckPpseResponse(boolean isSupport);

    PayWaveResultEntity getPayWaveResult();

    void setRupayParameter(RupayParameterEntity rupayParameter);

    void setRupayTransType(RupayTransType transType);

    CardInfoEntity getEmvCardDataInfo();
}
