/*
 * Identity of the type B card in the field, filled by CardReader.getRfCardInfo: the answer to
 * request (ATQB) and the ATTRIB response.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class TypeBInfoEntity {
    byte[] atqb;
    byte[] attrResp;

    public byte[] getAtqb() {
        return atqb;
    }

    public byte[] getAttrResp() {
        return attrResp;
    }
}
