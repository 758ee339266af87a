/*
 * Static helpers that turn API identifiers into driver values and card types. They map a logical
 * slot to a physical slot number, a SAK byte to a coarse contactless card type, and a SAK plus
 * ATQA pair to a finer card family.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.struct.StrPiccAInfo;

public class CardUtils {
    /**
     * 逻辑槽转化物理槽
     */
    public static int getFactSlotNo(CardSlotTypeEnum cardSlotType) {
        int slot = 0;
        switch (cardSlotType) {
            case ICC1:
            case ICC2:
            case ICC3:
                slot = 0;
                break;
            case PSAM1:
                slot = 1;
                break;
            case PSAM2:
                slot = 2;
                break;
            case PSAM3:
                slot = 3;
                break;
            case PSAM4:
                slot = 4;
                break;
        }
        LogUtils.debug("getFactSlotNo slotType:{}", cardSlotType);
        LogUtils.debug("getFactSlotNo slot:{}", slot);
        return slot;
    }

    /**
     * Only exact SAK values match; any other byte becomes MEMORY_OTHER. Example: 0x09 is not
     * listed, so it gives MEMORY_OTHER.
     */
    public static RfCardTypeEnum getRfCardType(byte sak) {
        RfCardTypeEnum rfCardType;
        switch (sak) {
            case 0x00:
                rfCardType = RfCardTypeEnum.ULTRALIGHT;
                break;
            case 0x08:
                rfCardType = RfCardTypeEnum.S50;
                break;
            case 0x18:
                rfCardType = RfCardTypeEnum.S70;
                break;
            case 0x20:
                rfCardType = RfCardTypeEnum.TYPE_A_CPU;
                break;
            case 0x28:
                rfCardType = RfCardTypeEnum.S50_PRO;
                break;
            case 0x38:
                rfCardType = RfCardTypeEnum.S70_PRO;
                break;
            default:
                rfCardType = RfCardTypeEnum.MEMORY_OTHER;
                break;
        }
        return rfCardType;
    }

    /**
     * NXP mifare 卡类型解析
     */

    public static RfCardNxpTypeEnum getNxpCardType(StrPiccAInfo piccAInfo) {

        int sak = piccAInfo.getSak();
        // ATQA bytes are packed big-endian into one int, so {0x44, 0x03} gives 0x4403. A null ATQA
        // leaves 0, which fails every specific ATQA test. The checks below run in order and the
        // first match wins: SAK 0x08 with ATQA 0x0400 returns MifareClassic1K before the later
        // branches that also list that pair.
        int atqa = 0;
        if (piccAInfo.getAtqa() != null) {
            for (byte temp : piccAInfo.getAtqa()) {
                atqa = (atqa << 8) + (temp & 0xff);
            }
        }
        LogUtils.debug("sak:{} atqa:{}", sak, atqa);

        if (((sak == 0x24) || (sak == 0x20)) && ((atqa == 0x4403) || (atqa == 0x0403))) {
            return RfCardNxpTypeEnum.Desfire;
        }
        else if (sak == 0x00 && (atqa == 0x4400)) {
            return RfCardNxpTypeEnum.MifareUltralight;

        } else if (sak == 0x09 && ((atqa & 0xF00) == 0x400)) {
            return RfCardNxpTypeEnum.MifareMini;

        } else if (sak == 0x08 && ((atqa & 0xF00) == 0x400)) {
            return RfCardNxpTypeEnum.MifareClassic1K;

        } else if (sak == 0x18 && ((atqa & 0xF00) == 0x200)) {
            return RfCardNxpTypeEnum.MifareClassic4K;

        } else if (
                sak == 0x28
                        || sak == 0x38
                        || (sak == 0x20 && atqa == 0x4400)
                        || (sak == 0x20 && atqa == 0x0400)
                        || (sak == 0x20 && atqa == 0x4800)
                        || (sak == 0x28 && atqa == 0x0400)
                        || (sak == 0x20 && atqa == 0x0800)
                        || (sak == 0x60 && atqa == 0x0400)
                        || (sak == 0x20 && atqa == 0x0803)
                        || (sak == 0x60 && atqa == 0x0803)) {
            // SAK 0x28 or 0x38 returns PaymentCard whatever the ATQA. SAK 0x20 and 0x60 need one
            // of the listed ATQA values.
            return RfCardNxpTypeEnum.PaymentCard;

        } else if ((sak == 0x20 || sak == 0x10 || sak == 0x11 || sak == 0x08 || sak == 0x18)
                && (atqa == 0x4400 || atqa == 0x4200 || atqa == 0x0400 || atqa == 0x0200)) {
            // Reached only by pairs not caught above. Example: SAK 0x10 with ATQA 0x4400.
            return RfCardNxpTypeEnum.MifarePlus;

        } else {
            // Every unmatched pair falls back to TYPE_A_CPU, including an unlisted SAK with a null
            // ATQA.
            return RfCardNxpTypeEnum.TYPE_A_CPU;
        }
    }
}
