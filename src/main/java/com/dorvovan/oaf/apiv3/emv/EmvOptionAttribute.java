/*
 * Builds the TLV byte block that describes one EMV transaction's options: processing and
 * transaction types, amounts, trace number, date and time, merchant and terminal identifiers, and
 * capability flags. init() puts every field back to its default, and the constructor calls it.
 * Fields can be set one at a time through the setters, or all together by
 * getTransTlv(EmvTransDataEntity), which derives them from the entity and then calls
 * getTransTlv(). getTransTlv() encodes the current fields in a fixed order into one reused buffer.
 * Field values stay between calls until init() or a new assignment replaces them.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.TlvUtils;

/**
 * Holds option state for one transaction at a time and is not synchronized, because every encode
 * writes into the shared mBuffer.
 */
class EmvOptionAttribute {
    /**
     * These are the TLV tags, each passed to TlvUtils.getTLVData together with the value of its
     * matching field in getTransTlv().
     */
    private static final String TAG_AMOUNT = "";
    private static final String TAG_OTHER_AMOUNT = "";
    private static final String TAG_TRANS_TYPE = "";
    private static final String TAG_9C = "";
    private static final String TAG_PROCESS_TYPE = "";
    private static final String TAG_FORCE_ONLINE = "";
    private static final String TAG_TRACE_NO = "";
    private static final String TAG_TRANS_DATE = "";
    private static final String TAG_TRANS_TIME = "";
    private static final String TAG_MER_NAME = "";
    private static final String TAG_MER_ID = "";
    private static final String TAG_TERM_ID = "";
    private static final String TAG_SUPPORT_GM = "";
    private static final String TAG_DEFAULT_EC = "";
    private static final String TAG_SUPPORT_Q = "";
    private static final String TAG_SUPPORT_CDCVM = "";
    private static final String TAG_SUPPORT_QPASS_FREE_PWD = "";

    private static final String TAG_QPASS_SUPPORT = "";

    /**
     * A null amount leaves its TLV out completely; otherwise it is a digit string packed two
     * digits per byte, so 12 digits give 6 bytes.
     */
    private String amount;
    private String otherAmount;
    private byte transType;
    private byte transCategory;
    private byte processType;
    private boolean isForceOnline;
    private String traceNo;
    private String transDate;
    private String transTime;
    private byte[] merName;
    private String merId;
    private String termId;
    private boolean isSupportGM;
    private boolean isDefaultEC;
    private boolean isSupportQ;
    private boolean isSupportCDCVM;
    /**
     * This is a one-byte bitmask of contactless schemes; init() sets it to 0xFF, and the entity
     * path rebuilds it only when the entity supplies a scheme list.
     */
    private int qpassSupport;
    private boolean isSupportQpassFreePwd;

    /**
     * The buffer is reused for every encode, starts at 256 bytes and grows as needed;
     * getTransTlv() resets it before writing.
     */
    private AutoIncreaseBuffer mBuffer = new AutoIncreaseBuffer(256);

    EmvOptionAttribute() {
        init();
    }

    /**
     * The default digit strings already have the widths that getTransTlv() enforces: 8 for the
     * trace number, 6 for date and time, 15 for the merchant id and 8 for the terminal id.
     */
    void init() {
        amount = null;
        otherAmount = null;
        transType = 0x01;
        transCategory = 0;
        processType = 1;
        isForceOnline = false;
        traceNo = "00000000";
        transDate = "000000";
        transTime = "000000";
        merName = new byte[0];
        merId = "000000000000000";
        termId = "00000000";
        isSupportGM = false;
        isDefaultEC = false;
        isSupportQ = false;
        isSupportCDCVM = false;
        isSupportQpassFreePwd = false;
        qpassSupport = 0xFF;
        mBuffer.reset();
    }

    public void setDefaultEC(boolean defaultEC) {
        isDefaultEC = defaultEC;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public void setB9c(byte transCategory) {
        this.transCategory = transCategory;
    }

    public void setTransType(byte transType) {
        this.transType = transType;
    }

    public void setProcessType(byte processType) {
        this.processType = processType;
    }

    public void setForceOnline(boolean forceOnline) {
        isForceOnline = forceOnline;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public void setMerName(byte[] merName) {
        this.merName = merName;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public void setSupportGM(boolean supportGM) {
        isSupportGM = supportGM;
    }

    public void setSupportQ(boolean supportQ) {
        isSupportQ = supportQ;
    }

    public void setSupportCDCVM(boolean supportCDCVM) {
        isSupportCDCVM = supportCDCVM;
    }

    /**
     * Returns null for a null entity; otherwise it overwrites the fields from the entity and
     * returns the same bytes that getTransTlv() would give.
     */
    byte[] getTransTlv(EmvTransDataEntity transData) {
        if (transData == null) {
            return null;
        }

        EmvChannelTypeEnum channelType = transData.getChannelType();
        boolean isRf = (channelType == EmvChannelTypeEnum.FROM_PICC);
        // The processing type is 0x06 for every flow except SIMPLE, which gets 0x01.
        processType = 0x06;
        if (transData.getProcType() == EmvTransFlowEnum.SIMPLE) {
            processType = 0x01;
        }
        isForceOnline = transData.isForceOnline();
        // The base transaction type is 0x01, and becomes 0x0B only for an EC-capable FULL flow
        // over a channel other than FROM_PICC.
        transType = 0x01;
        if (transData.isSupportEC() && (transData.getProcType() == EmvTransFlowEnum.FULL) && !isRf) {
            transType = 0x0B;
        }
        // This only ever sets isSupportQ to true and never clears it, so the flag keeps whatever
        // value it had before unless this is a QPASS flow over FROM_PICC.
        if ((transData.getProcType() == EmvTransFlowEnum.QPASS) && isRf) {
            isSupportQ = true;
        }
        transCategory = transData.getB9C();
        // The 9C category overrides the type chosen above: 0x60 gives 0x21, 0x62 gives 0x22 and
        // 0x63 gives 0x23, while 0x17 gives 0x26 only in the FULL flow; any other category keeps
        // the earlier value.
        switch (transCategory) {
            case 0x60:
                this.transType = 0x21;
                break;
            case 0x62:
                this.transType = 0x22;
                break;
            case 0x63:
                this.transType = 0x23;
                break;
            case 0x17:
                if (transData.getProcType() == EmvTransFlowEnum.FULL) {
                    this.transType = 0x26;
                }
                break;
        }
        // Shorter values are left-padded with zeros, so "123" becomes "00000123"; longer values
        // pass through unchanged and are cut down later in getTransTlv().
        traceNo = EmvOptionAttribute.leftPad(transData.getTraceNo(), 8, '0');
        amount = transData.getTransAmt();
        // Null or empty amounts are kept exactly as they are; any other amount is padded to 12
        // digits, so "1000" becomes "000000001000".
        if (!TextUtils.isEmpty(amount)) {
            amount = leftPad(transData.getTransAmt(), 12, '0');
        }
        otherAmount = transData.getCashbackAmt();
        if (!TextUtils.isEmpty(otherAmount)) {
            otherAmount = leftPad(transData.getCashbackAmt(), 12, '0');
        }
        transDate = leftPad(transData.getTransDate(), 6, '0');
        transTime = leftPad(transData.getTransTime(), 6, '0');
        merName = transData.getMerName();
        merId = leftPad(transData.getMerId(), 15, '0');
        termId = EmvOptionAttribute.leftPad(transData.getTermId(), 8, '0');
        isSupportGM = (transData.getAlgType() == EmvAlgorithmTypeEnum.SM2);
        isDefaultEC = transData.isDefaultEC();
        isSupportCDCVM = transData.isSupportCDCVM();
        QpassEnum[] qpassSupports = transData.getQpassSupport();
        // A null list keeps the previous mask (0xFF after init). Otherwise the mask starts at 0
        // and gains one bit per listed scheme, so QPBOC plus PAYPASS gives 0x01 | 0x04 = 0x05, and
        // a scheme with no case adds nothing.
        if (qpassSupports != null) {
            qpassSupport = 0x00;
            for (QpassEnum qpass : qpassSupports) {
                switch (qpass) {
                    case QPBOC:
                        qpassSupport |= 0x01;
                        break;
                    case PAYWAVE:
                        qpassSupport |= 0x02;
                        break;
                    case PAYPASS:
                        qpassSupport |= 0x04;
                        break;
                    case AMEX:
                        qpassSupport |= 0x08;
                        break;
                    case DISCOVER:
                        qpassSupport |= 0x10;
                        break;
                    case JCB:
                        qpassSupport |= 0x20;
                        break;
                    default:
                }
            }
        }
        isSupportQpassFreePwd = transData.isSupportQpassFreePwd();
        return getTransTlv();
    }

    /**
     * Encodes the fields in a fixed order. Digit fields go through hexString2ByteArray, the
     * merchant and terminal ids are written as ASCII, and merName is written as raw bytes.
     * Truncation writes the shortened value back into its field.
     */
    byte[] getTransTlv() {
        mBuffer.reset();
        TlvUtils.getTLVData(mBuffer, TAG_PROCESS_TYPE, new byte[]{processType});
        TlvUtils.getTLVData(mBuffer, TAG_FORCE_ONLINE, new byte[]{(byte) (isForceOnline ? 1 : 0)});
        TlvUtils.getTLVData(mBuffer, TAG_TRANS_TYPE, new byte[]{transType});
        TlvUtils.getTLVData(mBuffer, TAG_9C, new byte[]{transCategory});
        // An overlong trace number keeps only its first 8 characters, so the encoded value is at
        // most 4 bytes.
        if (traceNo.length() > 8)
            traceNo = traceNo.substring(0, Math.min(8, traceNo.length()));
        TlvUtils.getTLVData(mBuffer, TAG_TRACE_NO, ByteUtils.hexString2ByteArray(traceNo));
        if (amount != null) {
            if (amount.length() > 12)
                amount = amount.substring(0, Math.min(12, amount.length()));
            TlvUtils.getTLVData(mBuffer, TAG_AMOUNT, ByteUtils.hexString2ByteArray(amount));
        }
        if (otherAmount != null) {
            if (otherAmount.length() > 12)
                otherAmount = otherAmount.substring(0, Math.min(12, otherAmount.length()));
            TlvUtils.getTLVData(mBuffer, TAG_OTHER_AMOUNT, ByteUtils.hexString2ByteArray(otherAmount));
        }
        // Date and time keep their last six characters, not their first, so an 8-character value
        // loses its two leading characters.
        if (transDate.length() > 6)
            transDate = transDate.substring(transDate.length() - 6, transDate.length());
        TlvUtils.getTLVData(mBuffer, TAG_TRANS_DATE, ByteUtils.hexString2ByteArray(transDate));
        if (transTime.length() > 6)
            transTime = transTime.substring(transTime.length() - 6, transTime.length());
        TlvUtils.getTLVData(mBuffer, TAG_TRANS_TIME, ByteUtils.hexString2ByteArray(transTime));
        TlvUtils.getTLVData(mBuffer, TAG_MER_NAME, merName);
        if (merId.length() > 15)
            merId = merId.substring(0, Math.min(15, merId.length()));
        // After padding and truncation, the merchant id is 15 ASCII bytes and the terminal id is
        // 8, as long as the inputs were at least that long.
        TlvUtils.getTLVData(mBuffer, TAG_MER_ID, ByteUtils.string2ASCIIByteArray(merId));
        if (termId.length() > 8)
            termId = termId.substring(0, Math.min(8, termId.length()));
        TlvUtils.getTLVData(mBuffer, TAG_TERM_ID, ByteUtils.string2ASCIIByteArray(termId));
        TlvUtils.getTLVData(mBuffer, TAG_SUPPORT_GM, new byte[]{(byte) (isSupportGM ? 1 : 0)});
        TlvUtils.getTLVData(mBuffer, TAG_DEFAULT_EC, new byte[]{(byte) (isDefaultEC ? 1 : 0)});
        TlvUtils.getTLVData(mBuffer, TAG_SUPPORT_Q, new byte[]{(byte) (isSupportQ ? 1 : 0)});
        TlvUtils.getTLVData(mBuffer, TAG_SUPPORT_CDCVM, new byte[]{(byte) (isSupportCDCVM ? 1 : 0)});
        // The cast keeps the low byte, so the 0xFF default is encoded as an all-ones byte.
        TlvUtils.getTLVData(mBuffer, TAG_QPASS_SUPPORT, new byte[]{(byte) qpassSupport});
        TlvUtils.getTLVData(mBuffer, TAG_SUPPORT_QPASS_FREE_PWD, new byte[]{(byte) (isSupportQpassFreePwd ? 1 : 0)});
        return mBuffer.toByteArray();
    }

    /**
     * Appends ch until the string reaches len and treats null as ""; input that is already at
     * least len long is returned unchanged.
     */
    private static String rightPad(String src, int len, char ch) {
        if (src != null && src.length() >= len) {
            return src;
        }
        StringBuilder sb = new StringBuilder();
        if (src == null) {
            src = "";
        }
        sb.append(src);
        while (sb.length() < len) {
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Inserts ch at the front until the string reaches len, so leftPad(null, 6, '0') gives
     * "000000"; input that is already at least len long is returned unchanged.
     */
    private static String leftPad(String src, int len, char ch) {
        if (src != null && src.length() >= len) {
            return src;
        }
        StringBuilder sb = new StringBuilder();
        if (src == null) {
            src = "";
        }
        sb.append(src);
        while (sb.length() < len) {
            sb.insert(0, ch);
        }
        return sb.toString();
    }
}
